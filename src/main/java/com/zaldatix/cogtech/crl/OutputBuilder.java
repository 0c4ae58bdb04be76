/*
 * Accumulates output/explanation pairs in insertion order, each wrapped in an object with keys
 * output and explanation. compile() returns them as one JSON array without clearing the list, so
 * later calls still include earlier pairs.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class OutputBuilder {
    
    List<JsonObject> jsonObjects = new ArrayList<>(4);
    
    public OutputBuilder() {
    }
    public void addOutput(JsonObject output, JsonObject explanation) {
        JsonObject newObj = new JsonObject();
        newObj.add("output", output);
        newObj.add("explanation", explanation);
        jsonObjects.add(newObj);
    }
    /** Collects all added output/explanation pairs into one array. */
    public JsonArray compile() {
        JsonArray outArray = new JsonArray();
        for (JsonObject jo : jsonObjects) {
            outArray.add(jo);
        }
        return outArray;
    }
    
}
