package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** A node in a Perception tree, optionally backed by a lazily created ConditionPrim. */
abstract class PerceptionElement {

    protected Agent agent;
    protected PerceptionObject parentObject;
    protected String parentAttribute;
    // The root PerceptionObject will not have either a parentObject or a parentAttribute.
    protected ConditionPrim satisfiesConditionPrim;
    protected boolean activated = false;
    public PerceptionElement() {
    }
    public abstract JsonElement toJsonElement();
    /** Sets the agent for this element. */
    public void setAgent(Agent agent) {
        this.agent = agent;
    }
    public PerceptionObject getParent() {
        return parentObject;
    }
    public String getParentAttribute() {
        return parentAttribute;
    }
    
    public PerceptionObject getAsPerceptionObject() {
        return (PerceptionObject) this;
    }
    public PerceptionArray getAsPerceptionArray() {
        return (PerceptionArray) this;
    }
    public PerceptionPrimitive getAsPerceptionPrimitive() {
        return (PerceptionPrimitive) this;
    }
    public PerceptionString getAsPerceptionString() {
        return (PerceptionString) this;
    }
    /**
     * Returns the ConditionPrim of this element, creating it on first use.
     */
    public ConditionPrim makeConditionPrim() {
        if (satisfiesConditionPrim == null) {
            // A prim built here reads agent.engine.wm; a loaded element has no agent yet, and its
            // prim gets the working memory when the memory's setAgent runs.
            satisfiesConditionPrim = new ConditionPercept(agent == null ? null : agent.engine.wm, this);
        }
        return satisfiesConditionPrim;
    }
    public ConditionPrim getConditionPrim() {
        return satisfiesConditionPrim;
    }
    /**
     * Activates this node and its ConditionPrim, then chains up the
     * PerceptionObject tree to the root.
     */
    public void activate() {
        activated = true;
        // Elements without a ConditionPrim only pass activation upwards.
        if (satisfiesConditionPrim != null) {
            satisfiesConditionPrim.activateBottomUp();
        }
        if (parentObject != null) {
            // Activation always climbs to the root, so activating one leaf marks its whole
            // ancestor chain.
            parentObject.activate();
        }
    }
    /**
     * Only clears this node's flag; neither the ConditionPrim nor the parents are touched.
     */
    public void deactivate() {
        activated = false;
    }
    
    /**
     * Builds the path from the root down to element. returnRoot carries the root object through
     * the recursion; the outermost call returns the root, inner calls return the object just added
     * so the child can be attached under it.
     */
    private static JsonObject recursiveGetPerceptionParent(PerceptionElement element, JsonObject[] returnRoot) {
        boolean firstPass = false;
        if (returnRoot == null) {
            firstPass = true;
            returnRoot = new JsonObject[1];
        }
        // The root has no parent, so recursion stops here and a fresh root object is created.
        if (element.getParent() == null) {
            returnRoot[0] = new JsonObject();
            return returnRoot[0];
        }

        JsonElement jsonForThisElement;
        if (element instanceof PerceptionObject) {
            jsonForThisElement = new JsonObject();
        } else if (element instanceof PerceptionString) {
            jsonForThisElement = new JsonPrimitive(element.getAsPerceptionString().getValueAsString());
        } else {
            // Non-string leaves, such as arrays, are shown as an empty string placeholder.
            jsonForThisElement = new JsonPrimitive("");
        }
        assert element.getParentAttribute() != null;
        recursiveGetPerceptionParent(element.getParent(), returnRoot).add(element.getParentAttribute(), jsonForThisElement);
        if (!firstPass) {
            // Inner calls are only ever for parents, which are PerceptionObjects, so this cast
            // holds on those paths.
            return jsonForThisElement.getAsJsonObject();
        } else {
            return returnRoot[0];
        }
    }
    /** Retrieves the Perception branch from the root down to this element as a JsonObject. */
    protected JsonObject getPerceptionParent() {
        return recursiveGetPerceptionParent(this, null);
    }
}
