/*
 * Base for leaf perception values, carrying a JSON object set from outside as the path to this
 * leaf. equalsInputElement matches only a string leaf against a JSON primitive by string value;
 * every other case returns false.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

abstract class PerceptionPrimitive extends PerceptionElement {
    
    JsonObject jsonPathToHere;
    
    public void setJsonPath (JsonObject json) {
        jsonPathToHere = json;
    }
    public JsonObject getJsonPath () {
        return jsonPathToHere;
    }
    public boolean equalsInputElement(JsonElement jsonElement) {
        if (!(jsonElement instanceof JsonPrimitive))
            return false;

        if (this instanceof PerceptionString) {
            return getAsPerceptionString().getValueAsString()
                    .equals(jsonElement.getAsString());
        } else {
            return false;
        }
    }
    
}
