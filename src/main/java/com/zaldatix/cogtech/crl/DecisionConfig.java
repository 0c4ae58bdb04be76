/*
 * Holds a decision type id and a flag choosing all operators or one; selectAll and selectOne
 * return this for chaining.
 */
package com.zaldatix.cogtech.crl;

public class DecisionConfig {
	protected String decisionTypeId;
	protected boolean selectAllOperators = false;
	
	public DecisionConfig(String decisionTypeId) {
		this.decisionTypeId = decisionTypeId;
	}
	
	public DecisionConfig selectAll() {
		this.selectAllOperators = true;
		return this;
	}
	
	public DecisionConfig selectOne() {
		this.selectAllOperators = false;
		return this;
	}
}
