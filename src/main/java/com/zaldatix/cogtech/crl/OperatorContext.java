package com.zaldatix.cogtech.crl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A named group of Operators that share one DecisionConfig. A context can be
 * satisfied top-down through its satisfies conjunction.
 */

class OperatorContext {
    Agent agent;
    String name;
    DecisionConfig settings;
    Set<Operator> operators;
    ConditionConjunction satisfiesConjunction = null;
    public OperatorContext (Agent agent, String decisionTypeId) {
        this.agent = agent;
        name = decisionTypeId;
        settings = new DecisionConfig(name);
        operators = new HashSet<>();
    }
    /**
     * Creates a context without an Agent; the Agent is set later with
     * setAgent().
     */
    public OperatorContext(String decisionTypeId, Collection<Operator> operators) {
        // The agent stays null here; getSatisfiesConjunction() must not be called before
        // setAgent().
        name = decisionTypeId;
        settings = new DecisionConfig(name);
        this.operators = new HashSet<>(operators.size());
        // Each operator is told about this context, as in addOperator().
        for (Operator op : operators) addOperator(op);
    }
    public void setSettings(DecisionConfig recSettings) {
        settings = recSettings;
    }
    /**
     * Also pushes the agent down to every operator already in the context and its actions.
     */
    public void setAgent(Agent agent) {
        this.agent = agent;
        for (Operator op : operators) {
            op.agent = agent;
            for (Action a : op.actions) a.setEngine(agent);
        }
    }
    /**
     * Created lazily on first request and reused afterwards.
     */
    public ConditionConjunction getSatisfiesConjunction () {
        if (satisfiesConjunction != null) return satisfiesConjunction;
        satisfiesConjunction = new ConditionConjunction(agent.wm, null, true);
        return satisfiesConjunction;
    }
    public void addOperator(Operator operator) {
        operators.add(operator);
        // Keeps the link two-way so WorkingMemory can check an operator's contexts.
        operator.addContainingContext(this);
    }
    /**
     * Does nothing until the conjunction has been created through getSatisfiesConjunction().
     */
    public void satisfyConjunction() {
        if (satisfiesConjunction != null)
            satisfiesConjunction.satisfyTopDown(this);
    }
    public int size() {
        return operators.size();
    }
    @Override
    public String toString() {
        return name;
    }
}
