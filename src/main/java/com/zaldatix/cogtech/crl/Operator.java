/*
 * Binds a condition conjunction to a set of actions and records one instantiation per proposal.
 * Each instantiate() call snapshots the prims currently activating the conditions as an unlinked
 * conjunction. It appends that conjunction, with an explanation or a null placeholder, to two
 * parallel lists. apply() then runs every action once per recorded instantiation and, when output
 * is enabled, pairs each instance's action JSON with its explanation. clearInstantiations()
 * empties both lists; explanations can be read per instance or merged, and the Gson serializer
 * writes conditions and actions as hash codes.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A named set of Actions guarded by a ConditionConjunction. Each time it is proposed it records one instantiation, which is later applied by running all of its Actions. */

class Operator implements Serializable {
    Agent agent;
    String name;
    /**
     * Filled through addContainingContext; WorkingMemory.proposeOperator proposes this operator
     * only if one of these contexts is selected.
     */
    Set<OperatorContext> containingContexts = new HashSet<>(1);
    ConditionConjunction conditions;
    Set<Action> actions;
    /**
     * When false, apply() still runs every action but builds no JSON and returns null.
     */
    boolean outputEnabled = true;
    // One explanation per instantiation, built automatically (null when explanations are disabled).
    List<JsonObject> explanations = new ArrayList<>(5);
    // The conjunction of activating prims for each instantiation; indices match the explanations list.
    List<ConditionConjunction> instantiationConds = new ArrayList<>(5);
    public Operator (Agent agent, ConditionConjunction conj, String opName, Collection<Action> actions) {
        this.agent = agent;
        conditions = conj;
        name = opName;
        // Copied into a HashSet, so duplicate actions collapse and apply() runs them in no set
        // order.
        this.actions = new HashSet<>(actions);
        // Registering with the conjunction comes last, once every field is set.
        conj.connectToOperator(this);
    }
    public Operator (Agent agent, ConditionConjunction conj, String opName, Action action) {
        this.agent = agent;
        conditions = conj;
        name = opName;
        actions = new HashSet<>(1);
        actions.add(action);
        conj.connectToOperator(this);
    }
    public Set<OperatorContext> getContainingContexts() {
        return containingContexts;
    }

    public void setOutputEnabled(boolean setting) {
        outputEnabled = setting;
    }
    public void addContainingContext(OperatorContext context) {
        containingContexts.add(context);
    }
    public void instantiate() {
        // The instantiation is built from the prims that are currently activating the conditions.
        ConditionConjunction activePrimsConj = agent.ltm.getUnlinkedConjunction(conditions.getActivatingPrims());
        instantiationConds.add(activePrimsConj);
        if (agent.generateExplanations) {
            explanations.add(buildExplanation(activePrimsConj));
        } else {
            // The null placeholder keeps explanations index-aligned with instantiationConds, which
            // apply() and the getters rely on.
            explanations.add(null);
        }
    }
    public void clearInstantiations() {
        instantiationConds.clear();
        explanations.clear();
    }
    private JsonObject buildExplanation(ConditionConjunction conds) {
        if (conds == null) return null;
        JsonObject condExplObj = conds.getExplanation();
        JsonObject newExpl = new JsonObject();
        newExpl.add("tested-features", condExplObj);
        return newExpl;
    }
    /**
     * Returns one object per instantiation, each holding an output array with one entry per action
     * plus that instance's explanation; two instantiations and three actions give two objects with
     * three outputs each. Instantiations remain afterwards until clearInstantiations() runs.
     */
    public JsonArray apply() {
        JsonArray retval = null;
        JsonArray actOuts = null;
        JsonObject instPrint = null;
        if (outputEnabled) retval = new JsonArray();
        int iLim = instantiationConds.size();
        for (int i = 0; i < iLim; ++i) {
            agent.logger.logOperatorMessage("APPLYING (" + name + ") instance " + (i+1));
            if (outputEnabled) {
                instPrint = new JsonObject();
                actOuts = new JsonArray();
            }
            for (Action a : actions) {
                JsonObject applyOutObj = a.applyAndGetJson(this, instantiationConds.get(i));
                // resetOutput() is called right after each action's output is taken, before the
                // next action or instantiation runs.
                a.resetOutput();
                if (outputEnabled) actOuts.add(applyOutObj);
            }
            if (outputEnabled) {
                instPrint.add("output", actOuts);
                instPrint.add("explanation", explanations.get(i));
                retval.add(instPrint);
            }
        }
        return retval;
    }
    public JsonObject getExplanationTestedFeatures(int instanceIndex) {
        // Returns null when the index is past the last instantiation, such as index 2 with two
        // instantiations, or when explanations were disabled for it.
        if (instantiationConds.size() <= instanceIndex) return null;
        if (explanations.get(instanceIndex) == null) return null;
        return explanations.get(instanceIndex).get("tested-features").getAsJsonObject();
    }
    /** Merges the tested-features explanations of all instantiations into one tree. */
    public JsonObject getExplanationTestedFeatures() {
        JsonObject retval = new JsonObject();
        List<JsonObject> testedFeaturesExplanations = new ArrayList<>(explanations.size());
        for (JsonObject exp : explanations) {
            // Skips instances recorded while explanations were disabled; if none remain, the
            // result is an empty object.
            if (exp == null) continue;
            testedFeaturesExplanations.add(exp.get("tested-features").getAsJsonObject());
        }
        ConditionConjunction.recursiveMergeJsonTrees(retval, testedFeaturesExplanations);
        return retval;
    }
    
    /**
     * Serializes the name and output setting plus hash codes of the conditions and actions, which
     * the memory's loader resolves.
     */
    public static JsonSerializer<Operator> getGsonSerializer() {
        return new JsonSerializer<Operator>() {
            @Override
            public JsonElement serialize(Operator src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject retval = new JsonObject();
                retval.addProperty("name", src.name);
                retval.addProperty("outputEnabled", src.outputEnabled);
                // Conditions and actions are written as hash codes, not as nested objects.
                retval.addProperty("conditions", src.conditions.hashCode());
                JsonArray actionsArray = new JsonArray(src.actions.size());
                for (Action act : src.actions) {
                    actionsArray.add(act.hashCode());
                }
                retval.add("actions", actionsArray);
                return retval;
            }
        };
    }
}
