/*
 * Action that copies the perception trace of the conjunction passed to apply into its output under
 * one attribute. It copies either the whole trace or the first value found under a chosen key by a
 * layer-by-layer search.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionReportActiveConcept extends Action {

    String outAttribute;
    String attributeForReportValue;

    public ActionReportActiveConcept(String outputAttribute, String attributeForReportValue) {
        super();
        this.outAttribute = outputAttribute;
        // An empty string is stored as null, so both mean the whole perception trace is reported;
        // any other value, such as "color", is kept as the key to look up.
        if(attributeForReportValue == null || !attributeForReportValue.equals("")) {
            this.attributeForReportValue = attributeForReportValue;
        } else {
            this.attributeForReportValue = null;
        }
    }

    // Returns the first JsonElement in the given JsonObject with a key matching the given one, using breadth-first search.
    // Will return null if no matching key is found in the given tree.
    private static JsonElement getSubtreeAtAttribute(JsonObject mainTree, String attribute) {
        // Layers hold only JsonObjects, so keys inside arrays are never searched, and a key at
        // depth one is found before the same key nested deeper.
        List<JsonObject> currLayer = new ArrayList<JsonObject>(Arrays.asList(mainTree));
        List<JsonObject> nextLayer = new ArrayList<JsonObject>(mainTree.size());
        do {
            for(JsonObject object : currLayer) {
                for(Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if(entry.getKey().equals(attribute)) {
                        return entry.getValue();
                    } else if(entry.getValue().isJsonObject()) {
                        nextLayer.add(entry.getValue().getAsJsonObject());
                    }
                }
            }
            currLayer = nextLayer;
            nextLayer = new ArrayList<JsonObject>(currLayer.size() * 2);
        } while(currLayer.size() > 0);
        return null;
    }

    @Override
    public void apply(Operator caller, ConditionConjunction instanceConditions) {
        JsonElement printVal;
        
        if(outAttribute == null || outAttribute.equals("")) {
            caller.agent.logger.log("WARNING: ActionReportActiveConcept instance given null or empty string as output attribute. Generating default attribute to use.");
            // The generated name is stored in the field, so later applies reuse it: "default-"
            // followed by this action's decimal hash code.
            outAttribute = new StringBuilder("default-").append(String.valueOf(this.hashCode())).toString();
        }

        if(attributeForReportValue != null) {
            // If the key is absent the result is null, which Gson's JsonObject.add stores as a
            // JSON null under outAttribute.
            printVal = getSubtreeAtAttribute(instanceConditions.getPerceptionTrace(), attributeForReportValue);
        } else {
            printVal = instanceConditions.getPerceptionTrace();
        }
        addOutputElement(outAttribute, printVal);
    }

}
