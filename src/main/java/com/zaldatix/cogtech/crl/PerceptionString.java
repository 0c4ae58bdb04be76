/*
 * A leaf holding one string value that prints and serializes as that string. The constructor
 * creates its condition prim only after agent and parent are set, so the prim takes this agent's
 * working memory.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

class PerceptionString extends PerceptionPrimitive {

    String value;

    public PerceptionString(Agent agent, String s, PerceptionObject parent,
            String parentAttribute) {
        this.agent = agent;
        value = s;
        parentObject = parent;
        this.parentAttribute = parentAttribute;
        makeConditionPrim();
    }

    public String getValueAsString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
    
    @Override
    public JsonElement toJsonElement() {
        return new JsonPrimitive(value);
    }
}
