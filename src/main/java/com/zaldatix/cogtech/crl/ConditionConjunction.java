/*
 * Counts bottom-up activations from its condition prims and becomes satisfied once the count
 * reaches the number of prims. On satisfaction it registers itself and each context it activates
 * with working memory, and deactivate undoes this. It can also be satisfied top-down from an
 * operator or a context; that source is remembered so explanations and traces follow it instead of
 * the prims. Lazily created addition and removal deltas mirror the state: the addition delta is
 * active while the conjunction is satisfied and the removal delta while it is not. JSON
 * explanations are built by merging per-prim source trees, and a Gson serializer writes links as
 * hash codes and context names.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ConditionConjunction implements Condition {
	
	WorkingMemory wm;
	
	/**
	 * Net count of bottom-up activations minus deactivations, clamped at zero and compared with
	 * satisfiedBy.size().
	 */
	short activatesReceived;
	boolean satisfied;
	/**
	 * The prims this conjunction requires; its size is the satisfaction threshold.
	 */
	Set<ConditionPrim> satisfiedBy;
	/**
	 * Stays null unless the constructor got connectToLTM, so connectToOperator, proposeOperators,
	 * getPerceptionTrace and the serializer need a connected conjunction.
	 */
	Set<Operator> satisfiesOperators;
	Set<OperatorContext> activatesContexts;
	/**
	 * Contexts currently registered with working memory on behalf of this conjunction.
	 */
	Set<OperatorContext> activatedContexts;
	
	/**
	 * Top-down sources; bottom-up activation and deactivate clear both, and getExplanation and
	 * getContentString use them to choose their output.
	 */
	Operator satisfiedByOp;
	OperatorContext satisfiedByContext;
	
	public ConditionConjunction(WorkingMemory wm, Set<ConditionPrim> conditionPrims, boolean connectToLTM) {
		this.wm = wm;
		activatesReceived = 0;
		satisfied = false;
		if(conditionPrims != null) {
			// Copied so the caller's set can change without moving the threshold.
			satisfiedBy = new HashSet<ConditionPrim>(conditionPrims);
		}
		else {
			// With no prims the threshold is 0, so the first activateBottomUp satisfies the
			// conjunction.
			satisfiedBy = new HashSet<ConditionPrim>(0);
		}
		satisfiesOperators = null;
		activatesContexts = new HashSet<OperatorContext>(2);
		activatedContexts = new HashSet<OperatorContext>(2);
		
		// Only conjunctions connected to LTM get an operator set, are linked to their prims
		// and are registered with LTM.
		if(connectToLTM) {
			satisfiesOperators = new HashSet<Operator>(2);
			if(conditionPrims != null) {
				for(ConditionPrim prim : conditionPrims) {
					// A prim that is already satisfied deactivates and reactivates itself here, so
					// it counts toward this conjunction straight away.
					prim.connectToConjunction(this); 
				}
			}
			
			wm.agent.ltm.registerConditionConjunction(this);
		}
		
		satisfiedByOp = null;
		satisfiedByContext = null;
		// Deltas exist only after getAdditionDelta or getRemovalDelta is first called.
		addedDelta = null; removedDelta = null;
	}
	
	public Set<Operator> getLinkedOperators() {
		return satisfiesOperators;
	}
	
	public void setWM(WorkingMemory wm) {
		this.wm = wm;
		for(ConditionPrim prim: satisfiedBy) {
			prim.setWM(wm);
		}
	}
	
	public void connectToOperator(Operator op) {
		satisfiesOperators.add(op);
		// These contexts are activated whenever this conjunction next becomes satisfied.
		for(OperatorContext x : op.getContainingContexts()) {
			activatesContexts.add(x);
		}
	}
	
	/**
	 * A conjunction that is already satisfied activates the new context at once, as deactivate()
	 * will unregister it.
	 */
	public void connectToContext(OperatorContext context) {
		activatesContexts.add(context);
		if(satisfied) {
			activatedContexts.add(context);
			wm.registerActivatedContext(this, context);
		}
	}
	
	ConditionDelta addedDelta, removedDelta;
	/**
	 * The same delta instance is returned each time and is toggled by every later satisfaction
	 * change.
	 */
	public ConditionDelta getAdditionDelta() {
		if(this.addedDelta == null) {
			this.addedDelta = new ConditionDelta(wm, this);
		}
		
		return this.addedDelta;
	}
	
	public ConditionDelta getRemovalDelta() {
		if(this.removedDelta == null) {
			this.removedDelta = new ConditionDelta(wm, this);
		}
		
		return this.removedDelta;
	}
	
	@Override
	public void activateBottomUp() {
		assert wm != null: "ConditionConjunction activated before its WM was set.";
		if(wm.agent.logger.getEnabledLogActivationUpdates()) {
			wm.agent.logger.logActivationMessage("Conjunction activated: " + this.toString());
		}
		activatesReceived++;
		// Example: with 3 prims, the third activation makes the count 3, which meets the
		// threshold.
		if(activatesReceived >= satisfiedBy.size()) {
			if(wm.agent.logger.getEnabledLogActivationUpdates()) {
				wm.agent.logger.logActivationMessage("Conjunction satisfied: " + this.toString());
			}
			// Called on every activation at or above the threshold, not only on the change to
			// satisfied.
			wm.registerSatisfiedConjunction(this);
			// Contexts and deltas are only touched on the change from unsatisfied to satisfied.
			if(!satisfied) {
				for(OperatorContext x : activatesContexts) {
					activatedContexts.add(x);
					wm.registerActivatedContext(this, x);
				}
				if(this.addedDelta != null) {
					this.addedDelta.activateBottomUp();
				}
				if(this.removedDelta != null) {
					this.removedDelta.deactivate();
				}
			}
			satisfied = true;
		}
		// Bottom-up satisfaction replaces any top-down source, so explanations fall back to the
		// input activation tree.
		satisfiedByOp = null;
		satisfiedByContext = null;
	}
	
	@Override
	public void deactivate() {
		assert wm != null: "ConditionConjunction deactivated before its WM was set.";
		activatesReceived--;
		satisfiedByOp = null;
		satisfiedByContext = null;
		// Keeps the count from going negative when a prim deactivates without having activated.
		if(activatesReceived < 0) {
			activatesReceived = 0;
		}
		// A conjunction needs every prim, so losing any one ends satisfaction: with 3 prims the
		// count drops from 3 to 2 and satisfied becomes false.
		if(satisfied) {
			wm.unregisterSatisfiedConjunction(this);
			for(OperatorContext x : activatesContexts) {
				activatedContexts.remove(x );
				wm.unregisterActivatedContext(this, x );
			}
			if(this.addedDelta != null) {
				this.addedDelta.deactivate();
			}
			if(this.removedDelta != null) {
				this.removedDelta.activateBottomUp();
			}
			satisfied = false; 
		}
	}
	
	public void satisfyTopDown(Operator sourceOp) {
		satisfiedByOp = sourceOp;
		satisfyTopDown();
		// Prims are activated after the conjunction is satisfied; passing this as the source stops
		// each prim from activating this conjunction again.
		for(ConditionPrim prim : satisfiedBy) {
			prim.activateTopDown(this, sourceOp);
		}
	}
	
	public void satisfyTopDown(OperatorContext sourceContext) {
		// Only the first context is recorded; later ones are ignored until the source is cleared.
		if(satisfiedByContext == null) {
			satisfiedByContext = sourceContext;
			this.satisfyTopDown();
		}
	}
	
	private void satisfyTopDown() {
		assert wm != null: "ConditionConjunction satisfied top-down before its WM was set.";
		if(!satisfied) {
			wm.registerSatisfiedConjunction(this);
			wm.registerTopDownSatisfiedConjunction(this);
			if(wm.agent.logger.getEnabledLogActivationUpdates()) {
				wm.agent.logger.logActivationMessage("Conjunction satisfied Top-Down: " + this.toString());
			}
			for(OperatorContext x : activatesContexts) {
				// The context that caused the top-down satisfaction is not activated again by it.
				if(satisfiedByContext == x) {
					continue;
				}
				activatedContexts.add(x);
				wm.registerActivatedContext(this, x);
			}
			if(this.addedDelta != null) {
				this.addedDelta.activateBottomUp();
			}
			if(this.removedDelta != null) {
				this.removedDelta.deactivate();
			}
			satisfied = true;
		}
	}
	
	public void unsatisfyOverride() {
		assert wm != null: "ConditionConjunction unsatisfied before its WM was set.";
		// Unregisters even when no top-down source is recorded.
		wm.unregisterSatisfiedConjunction(this);
		// Contexts are removed only when the satisfaction came from an operator or a context.
		if(satisfiedByOp != null || satisfiedByContext != null) {
			satisfiedByOp = null;
			satisfiedByContext = null;
			for(OperatorContext x : activatesContexts) {
				activatedContexts.remove(x);
				wm.unregisterActivatedContext(this, x);
			}
			// Deltas flip only when the bottom-up count alone would not keep the conjunction
			// satisfied.
			if(activatesReceived < satisfiedBy.size()) {
				if(this.addedDelta != null) {
					this.addedDelta.deactivate();
				}
				if(this.removedDelta != null) {
					this.removedDelta.activateBottomUp();
				}
			}
		}
		satisfied = false;
	}
	
	public void proposeOperators() {
		assert wm != null: "ConditionConjunction's proposeOperators() called before its WM was set.";
		for(Operator operator: satisfiesOperators) {
			// Proposes each operator linked to this conjunction.
			wm.proposeOperator(operator);
		}
	}
	
	protected Set<ConditionPrim> getActivatingPrims() {
		Set<ConditionPrim> retval = new HashSet<ConditionPrim>();
		for(ConditionPrim prim : satisfiedBy) {
			getActivatingPrims(prim, retval);
		}
		return retval;
	}
	
	
	
	/**
	 * Walks the satisfiedByConditions tree, collecting satisfied prims; a percept prim counts only
	 * when its element is a PerceptionPrimitive, and the walk still descends through unsatisfied
	 * prims.
	 */
	protected void getActivatingPrims(ConditionPrim root, Set<ConditionPrim> activatingPrims) {
		if(root.isSatisfied()) {
			boolean toAdd = true;
			if(root instanceof ConditionPercept) {
				if(!(((ConditionPercept)root).satisfiedBy instanceof PerceptionPrimitive)) {
					toAdd = false;
				}	
			}
			if(toAdd) {
				activatingPrims.add(root);
			}
		}
		for(ConditionPrim prim : root.satisfiedByConditions) {
			getActivatingPrims(prim, activatingPrims);
		}
	}
	
	/**
	 * Merges the trees into newRoot by key: object values merge recursively, primitives collect
	 * into an array with duplicates kept, array elements are added only if absent, and JsonNull
	 * values are skipped; for example {"a":1} and {"a":2} give {"a":[1,2]}, and {"b":{"c":1}} with
	 * {"b":{"c":2}} gives {"b":{"c":[1,2]}}.
	 */
	protected static void recursiveMergeJsonTrees(JsonObject newRoot, List<JsonObject> rootsToMerge) {
		Map<String, List<JsonObject>> overlappingChildren = new HashMap<String, List<JsonObject>>();
		for(JsonObject root : rootsToMerge) {
			for(Map.Entry<String, JsonElement> entry : root.entrySet()) {
				if(entry.getValue() instanceof JsonObject) {
					if(newRoot.get(entry.getKey()) == null) {
						JsonObject newObject = new JsonObject();
						newRoot.add(entry.getKey(), newObject);
					}
					if(!overlappingChildren.containsKey(entry.getKey())) {
						overlappingChildren.put(entry.getKey(), new ArrayList<JsonObject>());
					}
					overlappingChildren.get(entry.getKey()).add(entry.getValue().getAsJsonObject());
				}
				else if(entry.getValue() instanceof JsonPrimitive) {
					JsonElement primArray = newRoot.get(entry.getKey());
					if(primArray == null) {
						primArray = new JsonArray();
						newRoot.add(entry.getKey(), primArray);
					}
					primArray.getAsJsonArray().add(entry.getValue().getAsJsonPrimitive());
				}
				else if(entry.getValue() instanceof JsonArray) {
					JsonElement primArrayElement = newRoot.get(entry.getKey());
					if(primArrayElement == null) {
						primArrayElement = new JsonArray();
						newRoot.add(entry.getKey(), primArrayElement);
					}
					JsonArray primArray = primArrayElement.getAsJsonArray();
					for(JsonElement element : entry.getValue().getAsJsonArray()) {
						if(!primArray.contains(element)) {
							primArray.add(element);
						}
					}
				}
			}
		}
		// Recursion runs after all roots are scanned, so each child key merges every overlapping
		// subtree in one call.
		for(Map.Entry<String, List<JsonObject>> entry : overlappingChildren.entrySet()) {
			JsonObject rootChild = newRoot.get(entry.getKey()).getAsJsonObject();
			recursiveMergeJsonTrees(rootChild, entry.getValue());
		}
	}
	
	public JsonObject getInputActivationSourceTree() {
		List<JsonObject> roots = new ArrayList<JsonObject>(satisfiedBy.size());
		for(ConditionPrim condPrim : satisfiedBy) {
			// Only prims that are currently satisfied contribute source trees.
			if(condPrim.isSatisfied()) {
				roots.addAll(condPrim.getInputActivationSources());
			}
		}
		JsonObject retval = new JsonObject();
		recursiveMergeJsonTrees(retval, roots);
		return retval;
	}
	
	public JsonObject getPerceptionTrace() {
		JsonObject retval = new JsonObject();
		for(ConditionPrim condPrim : satisfiedBy) {
			if(condPrim instanceof ConditionPercept) {
				ConditionPercept condPerc = (ConditionPercept) condPrim;
				// Elements are grouped by parent attribute: the first is stored as is, and a
				// second one turns the entry into an array holding both.
				JsonElement target = retval.get(condPerc.satisfiedBy.parentAttribute);
				if(target != null) {
					if(!(target instanceof JsonArray)) {
						JsonArray newArr = new JsonArray();
						newArr.add(target);
						retval.add(condPerc.satisfiedBy.parentAttribute, newArr);
						target = newArr;
					}
					target.getAsJsonArray().add(condPerc.satisfiedBy.toJsonElement());
				}
				else {
					retval.add(condPerc.satisfiedBy.parentAttribute, condPerc.satisfiedBy.toJsonElement());
				}
			}
			
		}
		
		// A context-satisfied conjunction also merges in the perception traces of the targets of
		// its operators' ActionActivate actions.
		if(satisfiedByContext != null && satisfiesOperators.size() > 0) {
			List<JsonObject> roots = new ArrayList<JsonObject>(1);
			for(Operator op : satisfiesOperators) {
				for(Action action : op.actions) {
					if(action instanceof ActionActivate) {
						roots.add(((ActionActivate)action).target.getPerceptionTrace());
					}
				}
			}
			recursiveMergeJsonTrees(retval, roots);
			return retval;
		}
		return retval;
	}
	
	public JsonObject getExplanation() {
		// Without an operator source the explanation is the merged input tree; otherwise it comes
		// from the satisfying operator's conditions.
		if(satisfiedByOp == null) {
			return getInputActivationSourceTree();
		}
		else {
			return satisfiedByOp.conditions.getExplanation();
		}
		
	}
	
	String getContentString() {
		
		// A context-satisfied conjunction is described by its context, and any other by its
		// perception trace.
		if(satisfiedByContext != null) {
			return satisfiedByContext.toString();
		}
		else {
			return getPerceptionTrace().toString();
		}
	}
	
	@Override
	public String toString() {
		return hashCode() + ":" + getContentString();
	}
	
	/**
	 * Prims and operators are written as hash codes and contexts as names, which the memory's
	 * loader resolves.
	 */
	public static JsonSerializer<ConditionConjunction> getGsonSerializer() {
		
		return new JsonSerializer<ConditionConjunction >() {
		    @Override
		    public JsonElement serialize(final ConditionConjunction src, final Type typeOfSrc, final JsonSerializationContext context) {
		    	JsonObject retval = new JsonObject();
		    	
		    	JsonArray satisfiedByArray = new JsonArray(src.satisfiedBy.size());
		    	for(ConditionPrim prim: src.satisfiedBy) {
		    		satisfiedByArray.add(prim.hashCode());
		    	}
		    	retval.add("satisfiedBy", satisfiedByArray);
		    	
		    	// Needs satisfiesOperators to be set, which happens only for conjunctions
		    	// connected to LTM.
		    	JsonArray satisfiesOpsArray = new JsonArray(src.satisfiesOperators.size());
		    	for(Operator op: src.satisfiesOperators) {
		    		satisfiesOpsArray.add(op.hashCode());
		    	}
		    	retval.add("satisfiesOperators", satisfiesOpsArray);
		    	
		    	JsonArray activatesContextsArray = new JsonArray(src.activatesContexts.size());
		    	for(OperatorContext x: src.activatesContexts) {
		    		activatesContextsArray.add(x.name);
		    	}
		    	retval.add("activatesContexts", activatesContextsArray);
		    	return retval;
		    }
		};
	}
}
