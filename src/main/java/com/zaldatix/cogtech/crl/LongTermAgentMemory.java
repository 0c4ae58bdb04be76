package com.zaldatix.cogtech.crl;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Long term memory of an agent: holds the perception roots, the known condition
 * conjunctions and the operator contexts.
 */
class LongTermAgentMemory implements Serializable {

	protected Agent agent;

	protected EpisodicMemory epmem;

	protected Map<String, PerceptionObject> perceptionRoots = new HashMap<String, PerceptionObject>(3);
	
	protected Map<Integer, ConditionConjunction> knownCondConjMap = new HashMap<Integer, ConditionConjunction>(200);
	protected Map<String, OperatorContext> knownOpContextMap = new HashMap<String, OperatorContext>(50);

	public LongTermAgentMemory(Agent agent) {
		this.agent = agent;
		this.epmem = new EpisodicMemory(this, 0L);
	}

	/**
	 * agent.wm is read once per known conjunction, so a null agent throws as soon as any
	 * conjunction exists.
	 */
	public void setAgent(Agent agent) {
		this.agent = agent;
		for (final OperatorContext opContext : knownOpContextMap.values())
			opContext.setAgent(agent);
		for (final ConditionConjunction conj : knownCondConjMap.values())
			conj.setWM(agent.wm);
		for (final PerceptionObject root : perceptionRoots.values())
			setPerceptionAgent(root, agent);
	}

	private static void setPerceptionAgent (final PerceptionElement element, final Agent agent) {
		element.setAgent(agent);
		// Set directly: the walk reaches every element's prim, so setWM's own recursion is not needed.
		if (element.satisfiesConditionPrim != null)
			element.satisfiesConditionPrim.wm = agent.wm;
		if (element instanceof PerceptionObject) {
			for (final PerceptionElement subelement : ((PerceptionObject)element).elements.values())
				setPerceptionAgent(subelement, agent);
		} else if (element instanceof PerceptionArray) {
			for (final PerceptionElement subelement : ((PerceptionArray)element).elements)
				setPerceptionAgent(subelement, agent);
		}
	}

	/**
	 * Writes a perception tree as {"hash", "value"} for a string, or {"hash", "elements"} for an
	 * array or object, and adds the prim of each element to primMap.
	 */
	private static JsonObject serializePerception (final PerceptionElement element, final Map<Integer, ConditionPrim> primMap) {
		final JsonObject retval = new JsonObject();
		retval.addProperty("hash", element.hashCode());
		if (element.satisfiesConditionPrim != null)
			primMap.put(element.satisfiesConditionPrim.hashCode(), element.satisfiesConditionPrim);
		if (element instanceof PerceptionString) {
			retval.addProperty("value", ((PerceptionString)element).value);
		} else if (element instanceof PerceptionArray) {
			final JsonArray elements = new JsonArray();
			for (final PerceptionPrimitive subelement : ((PerceptionArray)element).elements)
				elements.add(serializePerception(subelement, primMap));
			retval.add("elements", elements);
		} else {
			final JsonObject elements = new JsonObject();
			for (final Map.Entry<String, PerceptionElement> entry : ((PerceptionObject)element).elements.entrySet())
				elements.add(entry.getKey(), serializePerception(entry.getValue(), primMap));
			retval.add("elements", elements);
		}
		return retval;
	}

	/**
	 * Rebuilds a perception tree written by serializePerception, without an agent, and indexes
	 * each element by its serialized hash in elementMap. A string's parent is the object that
	 * holds its array.
	 */
	private static PerceptionElement deserializePerception (final JsonObject json, final PerceptionObject parent, final String attribute, final Map<String, PerceptionElement> elementMap) {
		final PerceptionElement retval;
		if (json.has("value")) {
			retval = new PerceptionString(null, json.get("value").getAsString(), parent, attribute);
		} else if (json.get("elements").isJsonArray()) {
			final PerceptionArray array = new PerceptionArray(null, parent, attribute);
			for (final JsonElement subelement : json.get("elements").getAsJsonArray())
				array.elements.add((PerceptionPrimitive) deserializePerception(subelement.getAsJsonObject(), parent, attribute, elementMap));
			retval = array;
		} else {
			final PerceptionObject object = new PerceptionObject(null, parent, attribute);
			for (final Map.Entry<String, JsonElement> entry : json.get("elements").getAsJsonObject().entrySet())
				object.elements.put(entry.getKey(), deserializePerception(entry.getValue().getAsJsonObject(), object, entry.getKey(), elementMap));
			retval = object;
		}
		elementMap.put(json.get("hash").getAsString(), retval);
		return retval;
	}

	String getNewContextName (final String contextNamePrefix) {
		// The suffix is the count plus one: with 2 contexts known, the result is "prefix-3".
		return contextNamePrefix + "-" + String.valueOf(knownOpContextMap.size() + 1);
	}

	String getNewOpName (final String decisionTypeId) {
		// Calling this creates the context if it is missing. If the context holds 3 operators, the
		// result is "id:op-4".
		return decisionTypeId + ":op-" + String.valueOf(getOrInitOpContext(decisionTypeId).size() + 1);
	}

	String getNewOpName (final String decisionTypeId, final String opNamePrefix) {
		return decisionTypeId + ":" + opNamePrefix + "-" + String.valueOf(getOrInitOpContext(decisionTypeId).size() + 1);
	}
	
	/**
	 * Adds the given conjunction to the known conjunctions, keyed by the hash of its set of prims,
	 * as the lookups expect. A conjunction without prims (a context's own) is keyed by its own
	 * hash code, so that each one stays known.
	 * @param conj
	 */
	void registerConditionConjunction (final ConditionConjunction conj) {
		knownCondConjMap.put(conj.satisfiedBy.isEmpty() ? conj.hashCode() : conj.satisfiedBy.hashCode(), conj);
	}

	boolean isConceptKnown (final Concept concept) {
		final ConditionConjunction conj = getConjunction(Arrays.asList(concept), false);
		// This only looks up the conjunction and never creates one.
		if (conj != null)
			return true;
		return false;
	}
	
	/**
	 * Note: this doesn't filter out ConditionPrim instances that haven't yet been "used" by anything.
	 * @param internalCondPrimsForOp
	 */
	public ConditionConjunction getConjunction (final Set<ConditionPrim> internalCondPrimsForOp, final boolean createIfNew) {
		// A null or empty set yields null even when createIfNew is true.
		if (internalCondPrimsForOp != null && internalCondPrimsForOp.size() != 0) {
			// the hash is a hash of the set of ConditionPrim instances - NOT a hash of the parent object instance:
			final int conjHash = internalCondPrimsForOp.hashCode();
			ConditionConjunction retval = knownCondConjMap.get(conjHash);
			// if the given set is a newly created one, here we automatically store the GLOBAL immutable version:
			if (retval == null && createIfNew)
				retval = new ConditionConjunction(agent.wm, internalCondPrimsForOp, true);
			return retval; 
		}
		return null;
	}

	/**
	 * This implementation re-adds the Condition Prim instances found inside the Concept
	 * instances to make a new conjunction. The conjunction is not wrapped in any parent 
	 * and therefore does not allow means for validating that any inner conjunction prims 
	 * are valid or perceived. 
	 * @param concepts
	 */
	public ConditionConjunction getConjunction (final Collection<Concept> concepts, final boolean createIfNew) {
		if (concepts != null && concepts.size() != 0) {
			final Set<ConditionPrim> prims = new HashSet<ConditionPrim>();
			for (final Concept concept : concepts) {
				// A single concept without a node aborts the whole lookup, and no partial
				// conjunction is returned.
				if (concept.conceptNode == null) {
					agent.logger.log("ERROR: getConjunction() given a Concept with an empty conjunction.");
					return null; // !!! 
				}
				// The prims of all concepts merge into one set, so the order of the concepts and
				// any repeated prims do not change the key.
				prims.addAll(concept.conceptNode.satisfiedBy);
			}
			// the hash is a hash of the set of ConditionPrim instances - NOT a hash of the parent object instance:
			final int conjHash = prims.hashCode();
			ConditionConjunction retval = knownCondConjMap.get(conjHash);
			// if the given set is a newly created one, here we automatically store the GLOBAL immutable version:
			if (retval == null && createIfNew)
				retval = new ConditionConjunction(agent.wm, prims, true);
			return retval; 
		}
		return null;
	}

	/**
	 * Same as getConjunction but doesn't attempt to actively link any new entry.
	 * @param internalCondPrimsForOp
	 */
	protected ConditionConjunction getUnlinkedConjunction (final Set<ConditionPrim> internalCondPrimsForOp) {
		if (internalCondPrimsForOp != null && internalCondPrimsForOp.size() != 0) {
			// the hash is a hash of the set of ConditionPrim instances - NOT a hash of the parent object instance:
			final int conjHash = internalCondPrimsForOp.hashCode();
			ConditionConjunction retval = knownCondConjMap.get(conjHash);
			// unknown sets get a new, unlinked conjunction:
			if (retval == null)
				retval = new ConditionConjunction(agent.wm, internalCondPrimsForOp, false);
			return retval; 
		}
		return null;
	}
	
	public OperatorContext getOrInitOpContext (final String decisionTypeId) {
		OperatorContext retval = knownOpContextMap.get(decisionTypeId);
		if (retval == null) {
			retval = new OperatorContext(agent, decisionTypeId);
			knownOpContextMap.put(decisionTypeId, retval);
		}
		return retval;
	}

	public PerceptionObject getOrInitPerceptionRoot (final String percTypeId) {
		PerceptionObject retval = perceptionRoots.get(percTypeId);
		if (retval == null) {
			// A root has no parent and no attribute.
			retval = new PerceptionObject(agent, null, null);
			perceptionRoots.put(percTypeId, retval);
		}
		return retval;
	}

	/**
	 * Activates the perception elements matching the given input.
	 * 
	 * WARNING: this method is recursive but it uses the 3rd argument (mirrorNode) to  
	 * improve performance, so pass null for it. Usage pattern:
	 * input = gson.fromJson(jsonObj, type.getType());
     * for (Entry<String, JsonElement> entry : input.entrySet()) {
     * 	  agent.ltm.activatePerceptionElements(entry.getKey(), entry.getValue(), null);
     * }
	 * @param attribute
	 * @param inputElement
	 */
	protected boolean activatePerceptionElements (final String attribute, final JsonElement inputElement, final PerceptionObject mirrorNode) {
		PerceptionObject mirrorObject = mirrorNode;
		if (mirrorObject == null) {
			// These asserts run only with assertions enabled. Without them, an unset or unknown
			// root fails later with a NullPointerException.
			assert (agent.engine.currentPerceptionRoot != null) : "Perception context is not set";
			mirrorObject = perceptionRoots.get(agent.engine.currentPerceptionRoot);
			assert (mirrorObject != null) : "No perception context found with name: " + attribute;
		}
		// get the matching at the corresponding address in the mirror:
		final PerceptionElement mirrorTarget = mirrorObject.getElement(attribute);
		if (inputElement.isJsonPrimitive()) {
			// This tests mirrorNode, not mirrorObject, because mirrorObject has already been
			// replaced by the root. A primitive is accepted only below some object.
			if (mirrorNode == null) {
				agent.logger.log("WARNING: Attempted to input a primitive type directly on the input root. This is ignored.");
				return false;
			}
			if (mirrorTarget == null)
				return false; // ignore - no matching Conditions to satisfy
			if (mirrorTarget instanceof PerceptionArray) {
				final PerceptionArray percArray = mirrorTarget.getAsPerceptionArray();
				// Only the first equal primitive is activated. If none matches, control falls to
				// the final return false.
				for (final PerceptionPrimitive percPrim : percArray.elements) {
					if (percPrim.equalsInputElement(inputElement)) {
						percPrim.activate();
						return true;
					}
				}
			} else {
				agent.logger.log("WARNING: Input contained a primitive type, '" + attribute + ":" + inputElement.getAsString() +
						"', but that attribute at that level is already mapped to a non-primitive type. Ignoring.");
				return false;
			}
		} else if (inputElement.isJsonObject()) {
			if (mirrorTarget == null)
				return false; // ignore - no matching Conditions to satisfy
			if (mirrorTarget instanceof PerceptionObject) {
				// recurse:
				boolean childrenAllTrue = true;
				// Every child is visited even after one fails, so all matching leaves still get
				// activated. An empty object returns true.
				for (final Map.Entry<String, JsonElement> entry : inputElement.getAsJsonObject().entrySet()) {
					if (!activatePerceptionElements(entry.getKey(), entry.getValue(), mirrorTarget.getAsPerceptionObject()))
						childrenAllTrue = false;
				}
				return childrenAllTrue;
			} else {
				// internal error: this code block should not be possible:
	        	final String message = "ERROR in activatePerceptionElements(): input under '" + attribute + 
	        			"' was a JsonObject but the internal mirrorTarget was not an Object type.";
	        	System.err.println(message);
	        	agent.logger.log(message);
	        	// Without assertions enabled this falls through to return false.
	        	assert(false);
			}
		} else {
        	// Arrays and nulls end up here during activation, unlike in addPerceptionElements.
        	final String message = "WARNING: Unsupported Gson object type given to activatePerceptionElements: " + inputElement.getClass().getName() +
        			"\nIgnoring. JSON is: " + inputElement.toString();
        	System.err.println(message);
        	agent.logger.log(message);
		}
		return false;
	}

	/**
	 * Resets an entire perception tree for the next round of updates by deactivating 
	 * every element in it. Note that inactive elements still exist in their previous 
	 * PerceptionArray and PerceptionObject containers. This method doesn't remove any of those
	 * elements, and therefore does not remove any of the ConditionPrim instances matching 
	 * on the perception objects. 
	 * @param element
	 */
	protected void deactivatePerceptionElements (final PerceptionElement element) {
		// The element is deactivated before its children. Primitives stop here because they have
		// no children.
		element.deactivate();
		if (element instanceof PerceptionObject) {
			for (final PerceptionElement subelement : ((PerceptionObject)element).elements.values())
				deactivatePerceptionElements(subelement);
			return;
		} else if (element instanceof PerceptionArray) {
			for (final PerceptionElement subelement : ((PerceptionArray)element).elements)
				deactivatePerceptionElements(subelement);
			return;
		}
	}

	protected void deactivatePerception (final String perceptionContextId) {
		agent.logger.logActivationMessage("Deactivating all perception.");
		// The id must name an existing root. An unknown id passes null, and element.deactivate()
		// then throws.
		deactivatePerceptionElements(perceptionRoots.get(perceptionContextId));
	}

	/**
	 * WARNING: this method is recursive but it uses the 3rd argument (mirrorNode) to  
	 * improve performance, so pass null for it. Usage pattern:
	 * input = gson.fromJson(jsonObj, type.getType());
	 * Set<ConditionPrim> perception = new HashSet<ConditionPrim>();
     * for (Entry<String, JsonElement> entry : input.entrySet()) {
     * 	  agent.ltm.addPerceptionElements(entry.getKey(), entry.getValue(), null, perception);
     * }
	 * @param attribute
	 * @param inputElement
	 */
	private void addPerceptionElements (final String attribute, final JsonElement inputElement, final PerceptionObject mirrorNode, final Set<ConditionPrim> returnPrims) {
		PerceptionObject mirrorObject = mirrorNode;
		if (mirrorObject == null) {
			assert (agent.engine.currentPerceptionRoot != null) : "Perception context is not set";
			mirrorObject = perceptionRoots.get(agent.engine.currentPerceptionRoot);
			assert (mirrorObject != null) : "No perception context found with name: " + attribute;
		}
		// get the matching at the corresponding address in the mirror:
		final PerceptionElement mirrorTarget = mirrorObject.getElement(attribute);
		if (inputElement.isJsonPrimitive()) {
			if (mirrorNode == null) {
				agent.logger.log("WARNING: Attempted to condition on a primitive type directly on the input root. This is ignored.");
				return;
			}
			if (mirrorTarget == null) {
				// primitive target does not exist, so we must create a new one. First, create the new 
				// PerceptionPrimitive element: 
				final PerceptionPrimitive newPrim = new PerceptionString(agent, inputElement.getAsString(), mirrorObject, attribute);
				// now create a PerceptionArray to hold the new string and put that new array at the given address:
				final PerceptionArray newPArray = new PerceptionArray(agent, mirrorObject, attribute);
				// A new primitive is always wrapped in a PerceptionArray. Later values at the same
				// attribute are then added as alternatives: {"c":"red"} followed by {"c":"blue"}
				// gives the array [red, blue].
				mirrorObject.put(attribute, newPArray);
				newPArray.add(newPrim);
				returnPrims.add(newPrim.makeConditionPrim());
			} else {
				if (mirrorTarget instanceof PerceptionArray) {
					// first see if that string is contained in the array, and stop if so:
					boolean anyMatch = false;
					for (final PerceptionPrimitive prim : mirrorTarget.getAsPerceptionArray().elements)
						if (prim.equalsInputElement(inputElement)) {
							returnPrims.add(prim.makeConditionPrim());
							anyMatch = true;
							// Only the first matching primitive contributes a prim.
							break;
						}
					if (!anyMatch) {
						// no match in array, add it: 
						final PerceptionPrimitive newPrim = new PerceptionString(agent, inputElement.getAsString(), mirrorObject, attribute);
						mirrorTarget.getAsPerceptionArray().add(newPrim);
						returnPrims.add(newPrim.makeConditionPrim());						
					}
				} else {
					agent.logger.log("WARNING: Attempted to condition on a primitive type using '" + attribute + ":" + inputElement.getAsString() +
							"', but that attribute at that level is already mapped to a non-primitive type. Ignoring.");
					return;
				}
			}
		} else if (inputElement.isJsonObject()) {
			if (mirrorTarget == null) {
				PerceptionObject newTarget = new PerceptionObject(agent, mirrorObject, attribute);
				mirrorObject.put(attribute, newTarget);
				final Set<Map.Entry<String,JsonElement>> entrySet = inputElement.getAsJsonObject().entrySet();
		        for (final Map.Entry<String,JsonElement> entry : entrySet) {
		        	addPerceptionElements(entry.getKey(), entry.getValue(), newTarget, returnPrims);
		        }				
			} else if (mirrorTarget instanceof PerceptionPrimitive) {
				// can't add an element to a primitive (Conjunction with a child attribute address), so we ignore it
				agent.logger.log("WARNING: Attempted to condition on a non-primitive type using '" + attribute + 
						"', but that attribute at that level is already mapped to a primitive type. Ignoring.");				
			} else if (mirrorTarget instanceof PerceptionObject) {
				// there is already a mapped PerceptionObject at the destination, so recurse into it:
				final Set<Map.Entry<String,JsonElement>> entrySet = inputElement.getAsJsonObject().entrySet();
		        for (final Map.Entry<String,JsonElement> entry : entrySet) {
		        	addPerceptionElements(entry.getKey(), entry.getValue(), mirrorTarget.getAsPerceptionObject(), returnPrims);
		        }
			} else {
				final String message = "WARNING: Input was a JSON Object but internal target at that address was not a compatible type. Ignoring. Input was: " +
						inputElement.toString();
				agent.logger.log(message);
			}
		} else if (inputElement.isJsonArray()) {
			// An existing PerceptionObject is accepted because each item is then dispatched on its
			// own type.
			if (mirrorTarget == null || mirrorTarget instanceof PerceptionArray || mirrorTarget instanceof PerceptionObject) {
				// create any union of ConditionNodes matching each inner value of the array:
				final JsonArray inputArray = inputElement.getAsJsonArray();
				for (final JsonElement element : inputArray) {
					// Each array item is handled again under the same attribute, with the original
					// mirrorNode rather than mirrorObject. At the top level this keeps primitive
					// items rejected. Nested, {"tags":["a","b"]} yields two prims in the single
					// "tags" array.
					addPerceptionElements(attribute, element, mirrorNode, returnPrims);
				}
			} else {
				// if target is a Prim, we don't handle that, so we ignore it
				agent.logger.log("WARNING: JsonArray given at a perception address that already has a non-array/non-object type. Ignoring: " +
						inputElement.toString());
			}
		} else if (inputElement.isJsonNull()) {
			// this case should only happen in combination with a Concept reference;
			// in other cases, we can't tie to a non-condition (concept) element, so we ignore it: 
			if (mirrorTarget == null) {
				agent.logger.log("WARNING: Unrecognized concept reference. Ignoring: " + inputElement.toString());
			} else {
				// A JSON null conditions on the existing element itself, whatever its kind:
				// object, array or primitive.
				returnPrims.add(mirrorTarget.makeConditionPrim());
			}
		} else {
        	final String message = "WARNING: Unsupported Gson object type given to addPerceptionElements: " + inputElement.getClass().getName() +
        			"\nIgnoring. JSON is: " + inputElement.toString();
        	System.err.println(message);
        	agent.logger.log(message);
		}
	}

	/**
	 * Returns a ConditionConjunction reference that exactly matches the
	 * set of ConditionPrim instances input via the given JSON object.
	 * Intermediate conjunction instances that match subsets of the input are
	 * not explicitly created or stored in this method.
	 * @param conditionsObj
	 */
	protected ConditionConjunction getConjunctionForInput (final JsonObject conditionsObj) {
		// An empty conditionsObj leaves the set empty, and getConjunction then returns null.
		Set<ConditionPrim> internalCondPrimsForOp = new HashSet<ConditionPrim>();
		for (final Map.Entry<String, JsonElement> entry : conditionsObj.entrySet()) {
			addPerceptionElements(entry.getKey(), entry.getValue(), null, internalCondPrimsForOp);
		}
		return this.getConjunction(internalCondPrimsForOp, true);
	}
	
    protected Operator addOperator (final String decisionTypeId, final JsonObject conditionsObj, final String opName, final Collection<Action> actions) {
		final ConditionConjunction conj = getConjunctionForInput(conditionsObj);
		return addOperator (decisionTypeId, conj, opName, actions);
    }
    
    protected Operator addAssociationOperator (final String decisionTypeId, final ConditionConjunction condition, final String opName, final ConditionConjunction target) {
		// The action is wired to its agent and source operator after the Operator exists, because
		// the operator is needed for that. Output is disabled so this operator only activates the
		// target conjunction.
		final ActionActivate action = new ActionActivate(target);
		final Operator op = new Operator(agent, condition, opName, action);
		action.setEngine(agent);
		action.setSourceOp(op);
		op.setOutputEnabled(false);
		this.getOrInitOpContext(decisionTypeId).addOperator(op);
		return op;
    }

    protected Operator addOperator (final String decisionTypeId, final ConditionConjunction condition, final String opName, final Collection<Action> actions) {
		final Operator op = new Operator(agent, condition, opName, actions);
		// Every action is given the agent before the operator is registered.
		for (final Action a : actions)
			a.setEngine(agent);
		this.getOrInitOpContext(decisionTypeId).addOperator(op);
		return op;
    }
	
	public static JsonSerializer<LongTermAgentMemory> getGsonSerializer() {
		return new JsonSerializer<LongTermAgentMemory>() {
	        @Override
	        public JsonElement serialize(final LongTermAgentMemory src, final Type typeOfSrc, final JsonSerializationContext context) {
	        	final JsonObject retval = new JsonObject();
	        	// The capacities are sizing guesses derived from the number of conjunctions and do
	        	// not limit anything.
	        	final HashMap<Integer, ConditionPrim> globalConditionPrimMap = new HashMap<Integer, ConditionPrim>(src.knownCondConjMap.size() * 2);
	        	final HashMap<Integer, ConditionConjunction> globalConditionConjunctionMap = new HashMap<Integer, ConditionConjunction>(src.knownCondConjMap.size());
	        	final HashMap<Integer, Operator> globalOperatorMap = new HashMap<Integer, Operator>(src.knownCondConjMap.size());
	        	final HashMap<Integer, Action> globalOutputActionMap = new HashMap<Integer, Action>(src.knownCondConjMap.size());
	
	        	// Prims with equal hashCode are written once, and the first one seen is kept. Two
	        	// distinct prims with the same hash would therefore collapse into one.
	        	for (final ConditionConjunction inst : src.knownCondConjMap.values()) {
	        		
	        		globalConditionConjunctionMap.put(inst.hashCode(), inst);
	        		for (final ConditionPrim prim : inst.satisfiedBy) {
	        			final int hash = prim.hashCode();
	        			if (!globalConditionPrimMap.containsKey(hash))
	        				globalConditionPrimMap.put(hash, prim);
	        		}
	        	}
	        	
	        	for (final OperatorContext opContext : src.knownOpContextMap.values()) {
	        		for (final Operator op : opContext.operators) {
	        			final int hash = op.hashCode();
	        			// An operator shared by several contexts is written once. The actions of
	        			// an already-seen operator are not visited again.
	        			if (!globalOperatorMap.containsKey(hash)) {
	        				globalOperatorMap.put(hash, op);
	        				for (final Action act : op.actions) {
	        					final int hash2 = act.hashCode();
	        					if (!globalOutputActionMap.containsKey(hash2))
	        						globalOutputActionMap.put(hash2, act);
	        				}
	        			}	        			
	        		}
	        	}
	        	// The perception trees hold every prim, including those that link prims of a
	        	// conjunction to their parents.
	        	final JsonObject perceptionRootsObj = new JsonObject();
	        	for (final Map.Entry<String, PerceptionObject> entry : src.perceptionRoots.entrySet())
	        		perceptionRootsObj.add(entry.getKey(), serializePerception(entry.getValue(), globalConditionPrimMap));
	        	retval.add("perceptionRoots", perceptionRootsObj);
	        	// Gson writes the Integer map keys as JSON strings, which is why the deserializer
	        	// indexes everything by String.
	        	retval.add("globalConditionPrimMap", context.serialize(globalConditionPrimMap));
	        	retval.add("globalConditionConjunctionMap", context.serialize(globalConditionConjunctionMap));
	        	retval.add("globalOperatorMap", context.serialize(globalOperatorMap));
	        	retval.add("globalOutputActionMap", context.serialize(globalOutputActionMap));
	        	final JsonArray opContextsArray = new JsonArray();
	        	for (final Map.Entry<String, OperatorContext> entry : src.knownOpContextMap.entrySet()) {
	        		final JsonObject opContextObj = new JsonObject();
	        		opContextObj.add("config", context.serialize(entry.getValue().settings));
	        		final JsonArray opArray = new JsonArray();
	        		for (final Operator op : entry.getValue().operators)
	        			opArray.add(op.hashCode());
	        		opContextObj.add("operators", opArray);
	        		if (entry.getValue().satisfiesConjunction != null)
	        			opContextObj.addProperty("satisfiesConjunction", entry.getValue().satisfiesConjunction.hashCode());
	        		opContextsArray.add(opContextObj);
	        	}
	        	retval.add("operatorContexts", opContextsArray);
	            return retval;
	        }
		};
	}

	public static JsonDeserializer<LongTermAgentMemory> getGsonDeserializer() {
		return new JsonDeserializer<LongTermAgentMemory>() {
	        @Override
	        public LongTermAgentMemory deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
	        	
	        	// The memory is built with a null agent, and every conjunction and operator below
	        	// is created without an agent or working memory. setAgent must be called
	        	// afterwards to wire them in.
	        	final LongTermAgentMemory retval = new LongTermAgentMemory(null);
	        	final HashMap<String, ConditionPrim> hashCondPrimMap = new HashMap<String, ConditionPrim>();
	        	final HashMap<String, ConditionConjunction> hashCondConjMap = new HashMap<String, ConditionConjunction>();
	        	final HashMap<String, Action> hashOutActMap = new HashMap<String, Action>();
				final HashMap<String, Operator> hashOpMap = new HashMap<String, Operator>();

				final JsonObject jsonObj = json.getAsJsonObject();
	        	// The order of the steps matters: perception trees, then prims, then conjunctions,
	        	// then actions, then operators, then contexts. Each later step resolves references
	        	// through the maps filled by earlier steps, keyed by the serialized string key. A key
	        	// that is not present puts null into the list.
	        	final HashMap<String, PerceptionElement> hashElementMap = new HashMap<String, PerceptionElement>();
	        	final JsonObject perceptionRootsObj = jsonObj.get("perceptionRoots").getAsJsonObject();
	        	for (final String rootId : perceptionRootsObj.keySet())
	        		retval.perceptionRoots.put(rootId, (PerceptionObject) deserializePerception(perceptionRootsObj.get(rootId).getAsJsonObject(), null, null, hashElementMap));

	        	// Each prim is its element's own prim; then the prims are linked up to their parents.
	        	final JsonObject condPrimsObj = jsonObj.get("globalConditionPrimMap").getAsJsonObject();
	        	for (final String primKey : condPrimsObj.keySet())
	        		hashCondPrimMap.put(primKey, hashElementMap.get(condPrimsObj.get(primKey).getAsJsonObject().get("satisfiedBy").getAsString()).makeConditionPrim());
	        	for (final String primKey : condPrimsObj.keySet()) {
	        		for (final JsonElement condHashElement : condPrimsObj.get(primKey).getAsJsonObject().get("satisfiesConditions").getAsJsonArray()) {
	        			final ConditionPrim parentPrim = hashCondPrimMap.get(condHashElement.getAsString());
	        			if (parentPrim != null)
	        				hashCondPrimMap.get(primKey).connectToPrim(parentPrim);
	        		}
	        	}

	        	final JsonObject condConjsObj = jsonObj.get("globalConditionConjunctionMap").getAsJsonObject();
	        	
	        	for (final String conjKey : condConjsObj.keySet()) {
					final JsonObject conjObj = condConjsObj.get(conjKey).getAsJsonObject();
					final Set<ConditionPrim> prims = new HashSet<ConditionPrim>();
					final JsonArray conjPrimsArray = conjObj.get("satisfiedBy").getAsJsonArray();
					for (final JsonElement primHashElement : conjPrimsArray) {
	        			prims.add(hashCondPrimMap.get(primHashElement.getAsString()));
					}	        					
	        		// Built unlinked, since there is no working memory yet, then linked to LTM here as
	        		// the constructor would.
	        		final ConditionConjunction conj = new ConditionConjunction(null, prims, false);
	        		conj.satisfiesOperators = new HashSet<Operator>(2);
	        		for (final ConditionPrim prim : prims)
	        			prim.connectToConjunction(conj);
	        		hashCondConjMap.put(conjKey, conj);
	        		// index by the serialized key for the operators below, and as registered in the memory:
	        		retval.registerConditionConjunction(conj);
	        	}        	

	        	final JsonObject actsObj = jsonObj.get("globalOutputActionMap").getAsJsonObject();
	        	for (final String actKey : actsObj.keySet()) {	        		
	        		final Action act = context.deserialize(actsObj.get(actKey), Action.class);
	        		if (act instanceof ActionActivate)
	        			((ActionActivate) act).target = hashCondConjMap.get(actsObj.get(actKey).getAsJsonObject().get("target").getAsString());
	        		hashOutActMap.put(actKey, act);
	        	}

	        	final JsonObject opsObj = jsonObj.get("globalOperatorMap").getAsJsonObject();
	        	for (final String opKey : opsObj.keySet()) {
	        		final JsonObject opObj = opsObj.get(opKey).getAsJsonObject();
					final List<Action> acts = new ArrayList<Action>();
					final JsonArray actsArray = opObj.get("actions").getAsJsonArray();
					for (final JsonElement actHashElement : actsArray) {
	        			acts.add(hashOutActMap.get(actHashElement.getAsString()));
					}	        					
	        		// "conditions" holds the serialized key of a conjunction, not the conjunction
	        		// itself.
	        		final ConditionConjunction conj = hashCondConjMap.get(opObj.get("conditions").getAsString());
	        		final String opName = opObj.get("name").getAsString();
	        		final Operator op = new Operator(null, conj, opName, acts);
	        		op.setOutputEnabled(opObj.get("outputEnabled").getAsBoolean());
	        		for (final Action act : acts)
	        			if (act instanceof ActionActivate)
	        				((ActionActivate) act).setSourceOp(op);
	        		hashOpMap.put(opKey, op);
	        	}

	        	final JsonArray contextsArray = jsonObj.get("operatorContexts").getAsJsonArray();
	        	for (final JsonElement contextElement : contextsArray) {
	        		final JsonObject contextObj = contextElement.getAsJsonObject();
	        		final DecisionConfig config = context.deserialize(contextObj.get("config"), DecisionConfig.class);
	        		final JsonArray opArray = contextObj.get("operators").getAsJsonArray();
	        		final List<Operator> opList = new ArrayList<Operator>(opArray.size());
	        		for (final JsonElement op : opArray) {
	        			opList.add(hashOpMap.get(op.getAsString()));
	        		}
	        		// Contexts are keyed by config.decisionTypeId, not by their position in the
	        		// array.
	        		final OperatorContext opContext = new OperatorContext(config.decisionTypeId, opList);
	        		opContext.setSettings(config);
	        		if (contextObj.has("satisfiesConjunction"))
	        			opContext.satisfiesConjunction = hashCondConjMap.get(contextObj.get("satisfiesConjunction").getAsString());
	        		retval.knownOpContextMap.put(config.decisionTypeId, opContext);
	        	}

	        	// The contexts that each conjunction activates, as connectToContext set them.
	        	for (final String conjKey : condConjsObj.keySet())
	        		for (final JsonElement contextName : condConjsObj.get(conjKey).getAsJsonObject().get("activatesContexts").getAsJsonArray())
	        			hashCondConjMap.get(conjKey).connectToContext(retval.knownOpContextMap.get(contextName.getAsString()));
	            return retval;
	        }
		};
	}

}
