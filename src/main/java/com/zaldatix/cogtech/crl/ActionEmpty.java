/*
 * Action whose apply does nothing, so applying it adds no output.
 */
package com.zaldatix.cogtech.crl;

public class ActionEmpty extends Action {

    public ActionEmpty() {
    }

    @Override
    public void apply(Operator caller, ConditionConjunction instanceConditions) {
    }

}
