/*
 * A prim driven by a conjunction's satisfaction changes rather than by perception: the conjunction
 * calls activateBottomUp or deactivate on it, and ConditionPrim passes that on to the conditions
 * it feeds. It reports no input sources and prints as an empty string. Its serializer writes only
 * the hash codes of the conditions it satisfies.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Set;

class ConditionDelta extends ConditionPrim {
	
	/**
	 * The conjunction whose satisfaction drives this delta.
	 */
	ConditionConjunction satisfiedBy;
	
	public ConditionDelta(WorkingMemory wm, ConditionConjunction source) {
		super(wm);
		satisfiedBy = source;
	}
	
	@Override
	public Set<JsonObject> getInputActivationSources() {
		return null;
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public static JsonSerializer<ConditionDelta> getGsonSerializer() {
		
		return new JsonSerializer<ConditionDelta>() {
		    @Override
		    public JsonElement serialize(final ConditionDelta src, final Type typeOfSrc, final JsonSerializationContext context) {
		    	JsonObject retval = new JsonObject();
		    	
		    	JsonArray satisfiesConditionsArray = new JsonArray(src.satisfiesConditions.size());
		    	for(Condition cond : src.satisfiesConditions) {
		    		satisfiesConditionsArray.add(cond.hashCode());
		    	}
		    	retval.add("satisfiesConditions", satisfiesConditionsArray);
		    	
		    	return retval;
		    }
		};
	}
	
}
