package com.zaldatix.cogtech.crl;

public class ActionPrint extends Action {

    String message;

    /**
     * The message is kept in the action and output on every apply.
     */
    public ActionPrint(String message) {
        super();
        this.message = message;
    }

    @Override
    public void apply(Operator caller, ConditionConjunction instanceConditions) {
        setOutputProperty("message", message);
    }

}
