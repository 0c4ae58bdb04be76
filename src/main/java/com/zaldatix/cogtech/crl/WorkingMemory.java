package com.zaldatix.cogtech.crl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tracks the agent's current activation state: active and top-down activated ConditionPrims, satisfied and unsatisfied ConditionConjunctions, proposed Operators, and activated and selected OperatorContexts. */

class WorkingMemory {
    Agent agent;
    protected Set<ConditionPrim> recentTopDownActivationPrims = new HashSet<>(30);
    protected Set<ConditionConjunction> forcedSatisfiedCondConjs = new HashSet<>(30);
    protected Set<ConditionConjunction> recentSatisfiedCondConjs = new HashSet<>(30);
    protected Set<ConditionConjunction> recentUnsatisfiedCondConjs = new HashSet<>(30);
    protected List<Operator> primedOpList = new ArrayList<>(100);
    protected Set<Operator> proposedOpSet = new HashSet<>(20);

    protected Set<ConditionPrim> activeCondPrims = new HashSet<>(30);

    // OperatorContext fields. Uses ConditionConjunction sets.
    /** The ConditionConjunctions that have activated each Context. */
    protected Map<OperatorContext, Set<ConditionConjunction>> contextConjSetMap = new HashMap<>(50);
    /** This contains the number of ConditionConjunctions that are supporting the view that this context is currently active. */
    protected Map<OperatorContext, Integer> activatedContexts = new HashMap<>(10);
    /** The Contexts selected to have their Operators proposed. */
    protected Set<OperatorContext> selectedContexts = new HashSet<>();
    
    
    public WorkingMemory(Agent agent) {
        this.agent = agent;
    }
    
    protected void registerActivatedPrim(ConditionPrim prim) {
        if (prim == null)
            return;
        activeCondPrims.add(prim);
    }

    protected void registerTopDownActivatedPrim(ConditionPrim prim) {
        if (prim == null)
            return;
        recentTopDownActivationPrims.add(prim);
    }

    protected void registerTopDownSatisfiedConjunction(ConditionConjunction conj) {
        if (conj == null)
            return;
        forcedSatisfiedCondConjs.add(conj);
    }

    protected void registerSatisfiedConjunction(ConditionConjunction conj) {
        assert conj != null : "registerSatisfiedConjunction given a null conjunction.";
        recentSatisfiedCondConjs.add(conj);
    }

    /**
     * Counts every call, even when the activator is already in the set, so the count can exceed
     * the number of distinct activators.
     */
    protected void registerActivatedContext(ConditionConjunction activator, OperatorContext context) {
        Set<ConditionConjunction> activators = contextConjSetMap.get(context);
        if (activators == null) {
            activators = new HashSet<>(10);
            contextConjSetMap.put(context, activators);
        }
        activators.add(activator);
        Integer activations = activatedContexts.get(context);
        if (activations == null) {
            activations = 0;
        }
        // Example: two calls for one context give a count of 2; it stays active until two
        // unregister calls.
        activatedContexts.put(context, activations + 1);
        agent.logger.logActivationMessage("Context (" + context.name + ") activated: " + (activations + 1));
    }
    
    protected void registerSelectedContext(OperatorContext context) {
        if (context != null) selectedContexts.add(context);
    }
    
    protected Set<OperatorContext> getSelectedContexts() {
        return selectedContexts;
    }
    protected void clearSelectedContexts() {
        selectedContexts.clear();
    }
    
    protected void proposeOperators(ConditionConjunction conj) {
        for (Operator o : conj.getLinkedOperators()) {
            proposeOperator(o);
        }
    }
    /**
     * Proposes the Operator if it belongs to a selected context. Repeated
     * calls add further instantiations; the instance number is logged.
     */
    protected void proposeOperator(Operator op) {
        // An operator is proposed only if at least one of its contexts is currently selected.
        boolean isInContext = false;
        for (OperatorContext x : op.getContainingContexts()) {
            if (selectedContexts.contains(x)) {
                isInContext = true;
                break;
            }
        }
        if (!isInContext) {
            return; // The operator is not in a selected context.
        }

        proposedOpSet.add(op);
        // Proposing again for an already proposed operator adds another instantiation; the set
        // holds it once.
        op.instantiate();
        // The logged number is the count of instantiations so far, starting at 1.
        agent.logger.logOperatorMessage("PROPOSING (" + op.name + ") instance " + op.instantiationConds.size());
    }
    
    
    protected void unregisterSatisfiedConjunction(ConditionConjunction conj) {
        assert conj != null : "unregisterSatisfiedConjunction given a null conjunction.";
        recentSatisfiedCondConjs.remove(conj);
        // The conjunction is queued so unproposeUnsatisfiedOperators() can drop its operators
        // later.
        recentUnsatisfiedCondConjs.add(conj);
    }
    
    protected void unproposeUnsatisfiedOperators() {
        for (ConditionConjunction conj : recentUnsatisfiedCondConjs) {
            for (Operator op : conj.getLinkedOperators()) {
                unproposeOperator(op);
            }
        }
        // Cleared after processing so each unsatisfied conjunction is handled only once.
        recentUnsatisfiedCondConjs.clear();
    }
    /**
     * Removes the Operator from the proposed set and clears its
     * instantiations.
     */
    protected void unproposeOperator(Operator op) {
        proposedOpSet.remove(op);
        // All instantiations go, including any from other conjunctions that still hold.
        op.clearInstantiations();
    }

    /**
     * Removes one supporting ConditionConjunction from the context and
     * decrements its activation count, dropping the context once no support
     * remains.
     */
    protected void unregisterActivatedContext(ConditionConjunction deactivator, OperatorContext context) {
        Set<ConditionConjunction> activators = contextConjSetMap.get(context);
        // Assert that something is there.
        assert activators != null : "Context unregistered when no ConditionConjunctions were supporting it.";
        // The activator set is never removed from the map, even when it becomes empty.
        activators.remove(deactivator);
        Integer activations = activatedContexts.get(context);
        assert activations != null : "Context unregistered when its activation was already null.";
        // A count of 1 or less removes the context entirely instead of leaving a zero.
        if (activations <= 1) {
            activatedContexts.remove(context);
        } else {
            activatedContexts.put(context, activations - 1);
        }
    }

    protected void deactivateConditions() {
        agent.logger.logActivationMessage("Deactivating all conditions.");
        for (ConditionPrim prim : activeCondPrims) {
            prim.deactivate();
        }
        // Cleared after the loop; clearing inside it would fail the iteration.
        activeCondPrims.clear();
        for (ConditionConjunction conj : forcedSatisfiedCondConjs) {
            // Top-down forced satisfaction is undone here together with the bottom-up prims.
            conj.unsatisfyOverride();
        }
        forcedSatisfiedCondConjs.clear();
    }

    protected void deactivateTopDownActivatedConditionPrims() {
        agent.logger.logActivationMessage("Unregistering active condition prims.");
        for (ConditionPrim prim : recentTopDownActivationPrims) {
            prim.removeTopDownActivationNoPropagate();
        }
        recentTopDownActivationPrims.clear();
    }
}
