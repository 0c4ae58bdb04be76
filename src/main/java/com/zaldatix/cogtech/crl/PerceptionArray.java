/*
 * A perception node holding a set of primitive elements under its parent's attribute. Adding an
 * element links the element's condition prim up to this array's prim, creating either prim on
 * first use. toJsonElement rebuilds a JSON array from the elements.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Set;

class PerceptionArray extends PerceptionElement {

    Set<PerceptionPrimitive> elements = new HashSet<>();

    public PerceptionArray(Agent agent, PerceptionObject parent,
            String parentAttribute) {
        this.agent = agent;
        parentObject = parent;
        this.parentAttribute = parentAttribute;
    }

    public void add(PerceptionPrimitive element) {
        // Link the element's ConditionPrim up to this array's ConditionPrim.
        ConditionPrim newCPrim = element.makeConditionPrim();
        newCPrim.connectToPrim(this.makeConditionPrim());
        elements.add(element);
    }

    public boolean contains(PerceptionPrimitive element) {
        return elements.contains(element);
    }

    @Override
    public String toString() {
        return parentAttribute + ":[...]";
    }
    
    @Override
    public JsonElement toJsonElement () {
        // Elements come from a HashSet, so the array's order is not insertion order and equal
        // elements appear only once.
        JsonArray valArray = new JsonArray(elements.size());
        for (PerceptionPrimitive prim : elements) {
            valArray.add(prim.toJsonElement());
        }
        return valArray;
    }
}
