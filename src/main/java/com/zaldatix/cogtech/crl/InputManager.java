package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encapsulation of an agent's perceptual modules, connecting to its sensors or other primitive inputs
 */
class InputManager {
	/**
	 * Gives access to the agent's LTM, which perceptions are activated into.
	 */
	Agent agent;
	
	// Input perceptions connect sensors or other primitive inputs into working memory
	List<JsonObject> inputObjects = new ArrayList<JsonObject>(50);
	
	
	public InputManager(Agent agent) {
		this.agent = agent;
	}
	
	
	/**
	 * Add a new perceptual input by connecting it to the inference engine
	 * @param input
	 * @return this InputManager
	 */
	public InputManager addInputObject(JsonObject input) {
		inputObjects.add(input);
		return this;
	}
	
	/**
	 * Utility method to get count
	 */
	public int getInputObjectCount() {
		return inputObjects.size();
	}
	
	/**
	 * Utility method to get an object
	 */
	public JsonObject getInputObject(int index) {
		// Throws IndexOutOfBoundsException for a bad index.
		return inputObjects.get(index);
	}
	
	public JsonObject getCurrentInput(){
		JsonObject retval = new JsonObject();
		// Produces a new merged tree of all inputs, so the stored input objects are not changed.
		ConditionConjunction.recursiveMergeJsonTrees(retval, inputObjects);
		return retval;
	}

	public InputManager removeInputObject(int index) {
		
		// Later inputs move down by one, which changes their attention indices.
		inputObjects.remove(index);
		return this;
	}
	
	public InputManager removeAll() {
		
		inputObjects.clear();
		return this;
	}
	
	/**
	 * Utility function to just activate a single input object, 
	 * as opposed to all input objects in this specialized InputManager. 
	 * Useful for the base InputManager in Agent or when implementing 
	 * an InputManager of your own design.
	 */
	public void activatePerception(int index) {
		// Each top-level key starts activation with a null parent. An empty object activates
		// nothing.
		for(Map.Entry<String,JsonElement> entry : inputObjects.get(index).entrySet()) {
			agent.ltm.activatePerceptionElements(entry.getKey(), entry.getValue(), null);
		}
	}
}
