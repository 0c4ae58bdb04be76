/*
 * A prim tied to a perception element, which gathers JSON describing what activated it. The
 * sources are the element's perception parent (or, for an array, the parent of each member whose
 * own prim was satisfied bottom-up), the sources of satisfied child prims, and the tested features
 * of any operator that satisfied it top-down. Its serializer writes the hash codes of the
 * conditions it feeds and of its element.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

class ConditionPercept extends ConditionPrim {

	PerceptionElement satisfiedBy;
	
	public ConditionPercept(WorkingMemory wm, PerceptionElement source) {
		super(wm);
		satisfiedBy = source;
	}

	@Override
	public Set<JsonObject> getInputActivationSources() {
		Set<JsonObject> retval = new HashSet<JsonObject>();
		
		if(satisfiedBy.activated) {
			// For an array, only members whose prim was satisfied bottom-up are reported, so
			// inactive members add nothing.
			if(satisfiedBy instanceof PerceptionArray) {
				for(PerceptionPrimitive prim : ((PerceptionArray)satisfiedBy).elements) {
					if(prim.satisfiesConditionPrim.satisfiedBottomUp) {
						retval.add(prim.getPerceptionParent());
					}
				}
			}
			else {
				retval.add(satisfiedBy.getPerceptionParent());
			}
		}
		// Child prims contribute only while they are satisfied.
		for(ConditionPrim condPrim : satisfiedByConditions) {
			if(condPrim.isSatisfied()) {
				retval.addAll(condPrim.getInputActivationSources());
			}
		}
		// Set only by a top-down activation, so this adds the operator's side of the explanation.
		if(satisfyingOp != null) {
			retval.add(satisfyingOp.getExplanationTestedFeatures());
		}
		return retval;
	}
	
	@Override
	public String toString() {
		return satisfiedBy.toString();
	}
	
	public static JsonSerializer<ConditionPercept> getGsonSerializer() {
		
		return new JsonSerializer<ConditionPercept>() {
		    @Override
		    public JsonElement serialize(final ConditionPercept src, final Type typeOfSrc, final JsonSerializationContext context) {
		    	JsonObject retval = new JsonObject();
		    	
		    	JsonArray satisfiesConditionsArray = new JsonArray(src.satisfiesConditions.size());
		    	for(Condition cond : src.satisfiesConditions) {
		    		satisfiesConditionsArray.add(cond.hashCode());
		    	}
		    	retval.add("satisfiesConditions", satisfiesConditionsArray);
		    	
		    	retval.addProperty("satisfiedBy", src.satisfiedBy.hashCode());
		    	
		    	return retval;
		    }
		};
	}
}
