package com.zaldatix.cogtech.crl;

public class ActionPrint extends Action {

    /**
     * The message is stored as output when the action is built; apply adds nothing.
     */
    public ActionPrint(String message) {
        super();
        setOutputProperty("message", message);
    }

    @Override
    public void apply(Operator caller, ConditionConjunction instanceConditions) {
        return;
    }

}
