package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulation of the core state and processing logic 
 * for the context recognition and action planning algorithm.
 */
public class Engine {
	/**
	 * The agent supplies the logger, input manager and LTM that every processing step reaches
	 * through.
	 */
	Agent agent;
	protected WorkingMemory wm;
	protected long lastQueryTime = 0;
	/**
	 * Only ever set to null here, at the start of each reset.
	 */
	protected Operator selectedOperator = null;
	protected JsonObject currentOutputs = new JsonObject();
	protected String currentDecisionType;
	/**
	 * Perception root handed to LTM when the previous cycle's perception activation is cleared.
	 */
	protected String currentPerceptionRoot = "default";
	
	public Engine(Agent agent, WorkingMemory wm) {
		this.agent = agent;
		this.wm = wm;
	}
	
	/**
	 * This is the core method that applies *all* the Operators that the 
	 * current input triggers
	 * @param maxOpCycles maximum number of operator cycles to run, or negative for no limit
	 * @return boolean -- success (true) vs. fail (false)
	 */
	boolean processInput(final int maxOpCycles) {
		boolean retval = false; // default to fail
		// Outputs are rebuilt on every call, so a caller reading them after a run sees only that
		// run's operator outputs.
		currentOutputs = new JsonObject();
		
		// reset operator selection, unpartial condition primitives, etc.
		agent.logger.logCycleMessage("Resetting Operators");
		// Reset must come before activation so that activation left over from the previous cycle
		// does not satisfy conditions in this one.
		resetOperators();
		
		// activate the input perceptions, for each attentional focus
		int iLim = agent.input.inputObjects.size();
		// Inputs are activated in list order. With no inputs the loop is skipped and only existing
		// state can propose operators.
		for(int i=0; i<iLim; i++) {
			agent.logger.logCycleMessage("Processing input "+(i+1));
			activatePerception(i);
		}

		agent.logger.logCycleMessage("Triggering Operators");
		// The result is true only if at least one operator cycle ran.
		if(selectAndApplyOperators(maxOpCycles)) {
			retval = true; // success based on return value and a non-null op application
		}
	    
	    return retval;
	}
	
	/**
	 * Reset state for working memory and operators. 
	 * Usually safe to call at start of a processing cycle.
	 */
	private void resetOperators() {
		// Timing is measured only when timing logs are on, so nanoTime is skipped in the normal
		// path.
		long resetStartTime = 0;
		if(agent.logger.getEnabledLogTimings()) {
			resetStartTime = System.nanoTime();
		}
		
		selectedOperator = null; // last selected operator
		agent.ltm.deactivatePerception(currentPerceptionRoot); // reset activation for last prim-level perception
		wm.deactivateConditions(); // reset activation for context conditions
		wm.deactivateTopDownActivatedConditionPrims();
		wm.unproposeUnsatisfiedOperators();
		
		if(agent.logger.getEnabledLogTimings()) {
			long resetEndTime = System.nanoTime();
			// Nanoseconds are divided by 1e6 to give milliseconds, e.g. 2,500,000 ns logs as 2.5.
			agent.logger.log("--Reset Operators time (ms): "+String.valueOf((resetEndTime-resetStartTime)/1000000.0));
		}
	}
	
	/**
	 * Activate an individual element for a single input perception.
	 * @param attentionIndex
	 */
	void activatePerception(int attentionIndex) {
		long percStartTime = 0;
		if(agent.logger.getEnabledLogTimings()) {
			percStartTime = System.nanoTime();
		}
		
		agent.input.activatePerception(attentionIndex);
		
		if(agent.logger.getEnabledLogTimings()) {
			long percEndTime = System.nanoTime();
			agent.logger.log("--Update Perception time (ms): "+String.valueOf((percEndTime-percStartTime)/1000000.0));
		}
	}
	
	/**
	 * Utility method to select into the update-ordered set any operators, 
	 * based on most recent updates to the satisfied condition conjunctions
	 */
	private void selectSatisfiedOperators() {
		// update proposed set based on most recently satisfied conditions set
		for(ConditionConjunction conj : wm.recentSatisfiedCondConjs) {
			// Each conjunction satisfied since the last pass proposes its operators.
			wm.proposeOperators(conj);
		}
		// Clearing the list keeps the same conjunction from proposing operators again on the next
		// call unless it is satisfied anew.
		wm.recentSatisfiedCondConjs.clear();
	}

	/**
	 * Function for comparator that sorts Map.Entry (Context, Integer) pairs based on the Integer value (= activation count),
	 * highest first.
	 */
	private static final Comparator<Map.Entry<OperatorContext,Integer>> ContextActivationComparator = new Comparator<Map.Entry<OperatorContext,Integer>>(){
	    @Override
		public int compare(Map.Entry<OperatorContext,Integer> o1, Map.Entry<OperatorContext,Integer> o2){
	        // The arguments are swapped so the sort is descending. Counts are Integer objects, so
	        // a null count throws.
	        return (o2.getValue().compareTo( o1.getValue() ));
	    }
	};
	
	/**
	 * Function for sorting a map of contexts based on highest-to-lowest activation counts
	 * 
	 * @param contextsToSort
	 * @return the context entries, sorted
	 */
	 protected static List<Map.Entry<OperatorContext, Integer>> sortOpContextsByActivation(Map<OperatorContext, Integer> contextsToSort)
	{
         List<Map.Entry<OperatorContext,Integer> > retval = new ArrayList<Map.Entry<OperatorContext, Integer>>( contextsToSort.entrySet() );
         // Collections.sort is stable, so contexts with equal counts keep the map's iteration
         // order.
         Collections.sort( retval, ContextActivationComparator);
         return retval;
	}

 	/**
 	 * Method for getting any context selected by a user (or by a user's API-driven call) 
 	 * @return the selected OperatorContext -- which may be null if there is no user-selected context
 	 */
 	protected OperatorContext getUserSelectedOpContext() {
 		// With no decision type there is no user context, and null is what gets registered.
 		if(currentDecisionType == null) {
 			return null;
 		}
 		// Looks up the user context by the decision type name, or has LTM create it if it does not
 		// exist.
 		return agent.ltm.getOrInitOpContext(currentDecisionType);
 	}
	
	/**
	 * Method to update the selected contexts in working memory.
	 * This uses the default implementation with the following rules:
	 * 1) if any user-selected context referred to by currentDecisionType -- register that context
	 * 2) then sort all the activated Contexts by activation count, order the Set 
	 * 		based on that sort and load into the selected context set. 
	 *  	Then iterate over this in order of highest-to-lowest activation count.
	 * 			For each context, **iff**that context is not already included in a 
	 * 			satisfied condition conjunction for some previously loaded Context, 
	 * 			then add this Context to selected contexts
	 * Note that operator and context activation could be consolidated into a 
	 * less-than-optimal but fully-connected lattice.  
	 * The hand-rule above allows the algorithm to avoid duplicate effort. 
	 * 		OTW, a fully-connected topology might permit more flexible selection among competing 
	 * 		contexts and start of perceptual classification at some specified level
	 */
	private void updateSelectedContexts() {
		// Selection is recomputed from scratch on every call, including the calls made inside the
		// operator loop.
		wm.clearSelectedContexts();
		agent.logger.logContextMessage("Clearing Contexts");
		
		// 1) force consideration of the user-selected context
		wm.registerSelectedContext(getUserSelectedOpContext());
		agent.logger.logContextMessage("Selecting User Context: "+currentDecisionType);
		
		// 2) do the "specific first" selection described above
		// set up sorted lists
		List<Map.Entry<OperatorContext,Integer>> sortedContexts = sortOpContextsByActivation(wm.activatedContexts);
		// Holds contexts already covered by a more highly activated selected context, so they are
		// skipped.
		Set<OperatorContext> inhibitedContexts = new HashSet<OperatorContext>(sortedContexts.size());
		
		// iterate over the set of highest-to-lowest activation counts
		for(Map.Entry<OperatorContext, Integer> entry : sortedContexts) {
			OperatorContext x = entry.getKey();
			if(inhibitedContexts.contains(x)) {
				continue;
			} else {
				agent.logger.logContextMessage("Selecting Context: "+x.name);
				wm.registerSelectedContext(x);
				
				// register this context's activations as inhibitions
				x.satisfyConjunction();
				
				// Assumes every selected context has an entry in contextConjSetMap; a missing key
				// would make the loop throw.
				for(ConditionConjunction conj : wm.contextConjSetMap.get(x) ) {
					inhibitedContexts.addAll(conj.activatedContexts);
				}
			}// selected
		} // loop over activations highest to lowest, inhibiting activated contexts as you go
	}

	
	/**
	 * A method to apply (potentially) multiple operators recursively, repeating 
	 * the operator-proposal and operator-application steps until no more 
	 * operators are proposed for the current conditional context.
	 * @return flag indicating if any operators were applied (true) or not (false)
	 */
	private boolean selectAndApplyOperators(final int maxOpCycles) {
		long startTime = 0;
		int runOpCycles = 0;
		boolean retval = false;
		if(agent.logger.getEnabledLogTimings()) {
			startTime = System.nanoTime();
		}
		
		// select contexts/conditions/operators; continue until convergence
		updateSelectedContexts();
	    selectSatisfiedOperators();
	    
	    // maxOpCycles counts passes of this loop, not single operators. The counter only
	    // increments when a limit applies. For example, maxOpCycles=2 allows at most 2 passes.
	    while(wm.proposedOpSet.size()>0 && (maxOpCycles<0 || runOpCycles++ < maxOpCycles)) { 
		    retval = true;
		    // apply each proposed operator in order
		    // NOTE -- if the proposedOpSet just emptied itself and has now been re-accumulated via the calls to selectSatisfiedOperators(), 
		    // it was a rare edge condition, probably pathological.  
		    // One with a context conditions that hasn't really changed (though it should have) 
		    // but with more ops now satisfied (for not-yet-executed ops) than it did for this context before
		    // Regardless, this will still apply all of the then-proposed operators before the loop re-selects from the update set
		    // Hence, a new snapshot is taken, so all ops are only re-executed if their conditions changed
		    ArrayList<Operator> tempSatisfiedOpList = new ArrayList<Operator>(wm.proposedOpSet);
		    for(Operator op : tempSatisfiedOpList) {
			    // Top-down activation from the previous operator is cleared so it cannot satisfy
			    // conditions for the next one.
			    wm.deactivateTopDownActivatedConditionPrims();
		    	applyOperator(op);
		    	selectSatisfiedOperators();
		    	// The applied operator is unproposed after new proposals are gathered, so it is
		    	// not reapplied in the same pass.
		    	wm.unproposeOperator(op);
		    	wm.unproposeUnsatisfiedOperators();
		    }
		    
		    // re-select any newly satisfied operators, based on any new contexts
		    updateSelectedContexts();
		    selectSatisfiedOperators();
	    }

	    if(agent.logger.getEnabledLogTimings()) {
			long endTime = System.nanoTime();
			agent.logger.log("-Select+Apply time (ms): "+String.valueOf((endTime-startTime)/1000000.0));
		}
	    return retval;
	}

	
	/**
	 * Apply all the actions specified in the selected operator
	 */
	private void applyOperator(Operator operator) {
		long startTime = 0;
		if(agent.logger.getEnabledLogTimings()) {
			startTime = System.nanoTime();
		}
		
		if(operator == null) {
			agent.logger.log("WARNING: executeActions() called when no operator was selected. No effect.");
			return;
		}
		
		JsonArray opOutput = operator.apply();
		if(opOutput != null) {
			// Outputs are keyed by operator name, so a later operator with the same name replaces
			// the earlier entry.
			currentOutputs.add(operator.name, opOutput);
		}
		
	    if(agent.logger.getEnabledLogTimings()) {
			long endTime = System.nanoTime();
			agent.logger.log("-- Operator apply time (ms): "+String.valueOf((endTime-startTime)/1000000.0));
		}
	}
	
	private void addNullOutput() {
		// Marks an empty result with a fixed NONE entry.
		currentOutputs.addProperty("NONE", "NONE");
	}
}
