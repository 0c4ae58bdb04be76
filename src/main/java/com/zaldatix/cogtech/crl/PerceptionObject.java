/*
 * A perception node mapping attribute keys to child elements, rendered back to a JSON object
 * recursively. put() links each child's condition prim to this object's prim unless this is the
 * root, which has no parent attribute. remove() only drops the map entry and leaves prim links in
 * place.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class PerceptionObject extends PerceptionElement {
    
    Map<String, PerceptionElement> elements = new HashMap<>();
    
    public PerceptionObject (Agent agent, PerceptionObject parent, String parentAttribute) {
        this.agent = agent;
        parentObject = parent;
        this.parentAttribute = parentAttribute;
    }
    public void put(String key, PerceptionElement element) {
        // The root object (no parent attribute) does not link its children's ConditionPrims to itself.
        if (parentAttribute != null) {
            element.makeConditionPrim().connectToPrim(this.makeConditionPrim());
        }
        // Putting an existing key replaces the child in the map; the old child's prim link is not
        // undone here.
        elements.put(key, element);
    }
    public void remove(String key) {
        elements.remove(key);
    }
    public boolean containsKey(String key) {
        return elements.containsKey(key);
    }
    public PerceptionElement getElement(String key) {
        return elements.get(key);
    }
    @Override
    public String toString () {
        return parentAttribute + ":" + elements.toString();
    }
    @Override
    public JsonElement toJsonElement() {
        JsonObject retval = new JsonObject();
        for (Map.Entry<String, PerceptionElement> entry : elements.entrySet()) {
            retval.add(entry.getKey(), entry.getValue().toJsonElement());
        }
        return retval;
    }
    
    
}
