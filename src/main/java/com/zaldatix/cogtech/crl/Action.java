/*
 * Base for actions that operators run. A subclass's apply writes key/value pairs into the action's
 * output object, and applyAndGetJson hands that object back and swaps in an empty one, so the
 * output of each application stays separate. The static Gson adapters write an action as its class
 * name plus a few subclass fields, and read it back by loading that class by name and filling it
 * reflectively.
 */
package com.zaldatix.cogtech.crl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public abstract class Action implements Serializable {
	
	// Transient, so that Gson reads an action back without walking into the agent.
	transient Agent agent;
    /**
     * Collects output during apply. It is replaced rather than cleared, so an object already
     * returned is not touched by later writes.
     */
    JsonObject actionOutputObj = new JsonObject();

    /**
     * Implementations report results only through the output methods below;
     * ActionReportActiveConcept reads the caller's agent and the conjunction's perception trace.
     */
    protected abstract void apply(Operator caller, ConditionConjunction instanceConditions);

    protected void setEngine(Agent agent) {
        this.agent = agent;
    }

    /**
     * Writing an attribute that is already present replaces its earlier value.
     */
    public void setOutputProperty(String attribute, String value) {
        actionOutputObj.addProperty(attribute, value);
    }

    public void setOutputProperty(String attribute, Number value) {
        actionOutputObj.addProperty(attribute, value);
    }

    public void setOutputProperty(String attribute, Boolean value) {
        actionOutputObj.addProperty(attribute, value);
    }

    public void setOutputProperty(String attribute, Character value) {
        actionOutputObj.addProperty(attribute, value);
    }

    public void addOutputElement(String attribute, JsonElement value) {
        actionOutputObj.add(attribute, value);
    }

    public void resetOutput() {
        actionOutputObj = new JsonObject();
    }

    // Applies the action, returns the collected output and starts a fresh output object
    protected JsonObject applyAndGetJson(Operator caller, ConditionConjunction instanceConditions) {
        apply(caller, instanceConditions);
        // The reference is taken before the swap, so the caller owns the filled object and the
        // action keeps no link to it.
        JsonObject retval = actionOutputObj;
        actionOutputObj = new JsonObject();
        return retval;
    }

    public static JsonSerializer<Action> getGsonSerializer() {
        return new JsonSerializer<Action>() {
            @Override
            public JsonElement serialize(Action src, Type typeOfSrc, JsonSerializationContext context) {
                // Written shape is {"class": <name>, "action": {"actionOutputObj": ..., <fields>}}.
                // The agent is not written. An ActionActivate's target is written beside "class"
                // as a hash, which the memory's loader resolves.
                JsonObject retval = new JsonObject();
                JsonObject subObj = new JsonObject();
                subObj.add("actionOutputObj", context.serialize(src.actionOutputObj));
                // Only these three subclasses add fields; any other action, such as ActionEmpty,
                // is written with just its output object.
                if(src instanceof ActionPrint) {
                    subObj.addProperty("message", ((ActionPrint) src).message);
                } else if(src instanceof ActionReportActiveConcept) {
                    subObj.addProperty("outAttribute", ((ActionReportActiveConcept) src).outAttribute);
                    subObj.addProperty("attributeForReportValue", ((ActionReportActiveConcept) src).attributeForReportValue);
                } else if(src instanceof ActionActivate) {
                    retval.addProperty("target", ((ActionActivate) src).target.hashCode());
                }
                retval.addProperty("class", src.getClass().getName());
                retval.add("action", subObj);
                return retval;
            }
        };
    }

    public static <T> JsonDeserializer<T> getGsonDeserializer() {
        return new JsonDeserializer<T>() {
            @Override
            public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                JsonObject outerObj = json.getAsJsonObject();
                String className = outerObj.get("class").getAsString();
                try {
                    // Loading with initialize set to false runs no static initializers, and the
                    // following check rejects a named class that is not an Action before any
                    // instance is built.
                    Class<?> clazz = Class.forName(className, false, Action.class.getClassLoader());
                    if(!Action.class.isAssignableFrom(clazz)) {
                        System.err.println("ERROR: Class " + className + " is not an Action type.");
                        return null;
                    }
                    // Gson fills the concrete class from the inner object by field name; the
                    // transient agent stays null until setEngine sets it.
                    return context.deserialize(outerObj.get("action"), clazz);
                } catch(ClassNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch(SecurityException e) {
                    e.printStackTrace();
                    return null;
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }
}
