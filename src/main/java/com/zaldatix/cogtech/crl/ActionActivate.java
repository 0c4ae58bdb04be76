/*
 * Action that, when applied, drives its target conjunction top-down from the stored source
 * operator; setSourceOp must run before apply.
 */
package com.zaldatix.cogtech.crl;

class ActionActivate extends Action {
	
	ConditionConjunction target;
    Operator sourceOp;

    public ActionActivate(ConditionConjunction target) {
        this.target = target;
    }

    public void setSourceOp(Operator op) {
        sourceOp = op;
    }

    @Override
    public void apply(Operator caller, ConditionConjunction instanceConditions) {
        assert sourceOp != null : "ActivateAction applied w/o sourceOp.";
        target.satisfyTopDown(sourceOp);
    }

}
