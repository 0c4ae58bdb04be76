/*
 * Base node of the condition network: it tracks bottom-up and top-down satisfaction and forwards
 * activation and deactivation to each condition in satisfiesConditions, while
 * satisfiedByConditions keeps reverse links to feeding prims. New links are made while the prim is
 * unsatisfied: a satisfied prim is deactivated first and then reactivated, so every linked
 * condition, including the new one, receives a matching activation. setWM spreads a new working
 * memory down the tree of feeding prims.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

class ConditionPrim implements Condition {

	WorkingMemory wm;
	
	boolean satisfiedBottomUp;
	boolean satisfiedTopDown;
	Set<ConditionPrim> satisfiedByConditions;
	Set<Condition> satisfiesConditions;
	Operator satisfyingOp;
	
	public ConditionPrim(WorkingMemory wm) {
		this.wm = wm;
		satisfiedBottomUp = false;
		satisfiedTopDown = false;
		satisfiedByConditions = new HashSet<ConditionPrim>(3);
		// Initial capacities only; the sets grow as links are added.
		satisfiesConditions = new HashSet<Condition>(50);
	}
	
	public void setWM(WorkingMemory wm) {
		this.wm = wm;
		for(ConditionPrim prim: satisfiedByConditions) {
			prim.setWM(wm);
		}
	}
	
	public boolean isSatisfied() {
		if(satisfiedBottomUp || satisfiedTopDown) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void connectToConjunction(ConditionConjunction conjunction) {
		// Existing conditions get a deactivate and then an activate, and the new condition gets
		// only the activate.
		boolean reactivate = isSatisfied();
		if(reactivate) {
			deactivate();
		}
		satisfiesConditions.add(conjunction);
		if(reactivate) {
			activateBottomUp();
		}
	}
	
	public void connectToPrim(ConditionPrim prim) {
		boolean reactivate = isSatisfied();
		if(reactivate) {
			deactivate();
		}
		satisfiesConditions.add(prim);
		// Keeps the reverse link used by setWM and explanation walks.
		prim.satisfiedByConditions.add(this);
		if(reactivate) {
			activateBottomUp();
		}
	}
	
	@Override
	public void activateBottomUp() {
		assert wm != null: "ConditionPrim activated before its WM was set.";
		// An already satisfied prim does not propagate again, so no condition counts it twice.
		if(satisfiedBottomUp) {
			return;
		}
		wm.agent.logger.logActivationMessage("Activating prim: " + this.toString());
		wm.registerActivatedPrim(this);
		satisfiedBottomUp = true;
		for(Condition condition: satisfiesConditions) {
			condition.activateBottomUp();
		}
	}
	
	/**
	 * An unsatisfied prim activates every condition it feeds except the source, which is already
	 * being satisfied top-down; the operator and the top-down flag are recorded even when the prim
	 * was already satisfied.
	 */
	public void activateTopDown(Condition source, Operator sourceOp) {
		assert wm != null : "ConditionPrim activated before its WM was set.";
		if(!this.isSatisfied()) {
			wm.agent.logger.logActivationMessage("Activating prim top-down: " + this.toString());
			wm.registerActivatedPrim(this);
			wm.registerTopDownActivatedPrim(this);
			for(Condition condition: satisfiesConditions) {
				if(condition == source) {
					continue;
				}
				condition.activateBottomUp();
			}
		}
		satisfyingOp = sourceOp;
		satisfiedTopDown = true;
	}
	
	@Override
	public void deactivate() {
		satisfiedBottomUp = false;
		satisfiedTopDown = false;
		satisfyingOp = null;
		// Propagates even when this prim was not satisfied; conjunctions clamp their count at
		// zero.
		for(Condition condition: satisfiesConditions) {
			condition.deactivate();
		}
	}
	
	/**
	 * Clears only top-down state set by an operator, and does not notify the conditions this prim
	 * feeds.
	 */
	public void removeTopDownActivationNoPropagate() {
		if(satisfyingOp != null) {
			satisfiedTopDown = false;
			satisfyingOp = null;
		}
	}
	
	/**
	 * Subclasses supply the sources.
	 */
	public Set<JsonObject> getInputActivationSources() {
		assert false: "ConditionPrim getInputActivationSources not overridden.";
		return null;
	}
}
