package com.zaldatix.cogtech.crl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Public entry point. It owns the input manager, long-term memory, working memory and engine, each
 * of which is given this agent.
 */
public class Agent {

	Logger logger = new Logger();

    protected boolean generateExplanations = true;
    /**
     * Passed unchanged to engine.processInput on every cycle.
     */
    protected int maxOpCycles = -1;

    protected GsonBuilder gsonBuilder = new GsonBuilder();
    protected Gson gson;

    protected Random random = new Random();

    protected InputManager input;
    protected LongTermAgentMemory ltm;
    protected WorkingMemory wm;
    protected Engine engine;

    public Agent() {
        input = new InputManager(this);
        ltm = new LongTermAgentMemory(this);
        wm = new WorkingMemory(this);
        // Engine receives wm, so wm must be built first.
        engine = new Engine(this, wm);

        try {
            // A logger failure is printed but does not stop construction.
            logger.init("crl_run");
        } catch(IOException e) {
            System.err.println("ERROR: IOException when initializing logger:");
            e.printStackTrace();
        }

        // Reads engine.currentPerceptionRoot, so it must run after the engine is built.
        ltm.getOrInitPerceptionRoot(engine.currentPerceptionRoot);
 
        gsonBuilder.setPrettyPrinting();

        // Add type adapters for LongTermAgentMemory
        gsonBuilder.registerTypeAdapter(LongTermAgentMemory.class, LongTermAgentMemory.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(LongTermAgentMemory.class, LongTermAgentMemory.getGsonDeserializer());

        // Add type adapters for conditions, operators and actions
        gsonBuilder.registerTypeAdapter(ConditionPercept.class, ConditionPercept.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(ConditionConjunction.class, ConditionConjunction.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(Operator.class, Operator.getGsonSerializer());
        // registerTypeAdapter matches exact types only, so each Action subclass is registered; the
        // deserializer applies where the declared type is Action.
        gsonBuilder.registerTypeAdapter(ActionEmpty.class, Action.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(ActionPrint.class, Action.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(ActionActivate.class, Action.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(ActionReportActiveConcept.class, Action.getGsonSerializer());
        gsonBuilder.registerTypeAdapter(Action.class, Action.getGsonDeserializer());

        // Adapters must be registered before create(). Registrations made later do not affect
        // gson.
        gson = gsonBuilder.create();
    }

    public void setMaxOpCycles(int maxOpCycles) {
        this.maxOpCycles = maxOpCycles;
    }

    /*
     * setEnableExplanations() - Sets whether the agent generates explanations.
     */
    public void setEnableExplanations(boolean setting) {
        generateExplanations = setting;
    }



    /*** Training methods ***/

    /*
     * addSettings() - Adds a new DecisionConfig.
     *
     * DecisionConfig recSettings - The settings to implement.
     */
    public void addSettings(DecisionConfig recSettings) {
        // The settings go on the context named by decisionTypeId, which is created if absent.
        ltm.getOrInitOpContext(recSettings.decisionTypeId).setSettings(recSettings);
    }

    /*
     * trainEpisode() - Stores a given collection of Concepts as a new episodic memory.
     *
     * Collection<Concept> episodeConcepts - The collection of Concepts to store as an episode.
     */
    public void trainEpisode(Collection<Concept> episodeConcepts) {
        // Abort on empty concepts and warn about concepts not yet in long-term memory
        for(Concept concept : episodeConcepts) {
            if(concept.conceptNode == null) {
                logger.log("ERROR: trainEpisode() given an empty concept. Aborting.");
                return;
            } else if(!ltm.isConceptKnown(concept)) {
                // The check skips building the message when logging is off.
                if(logger.getEnabled()) {
                    logger.log( new StringBuilder("WARNING: trainEpisode() given an unknown concept: ")
                                .append(concept.toString()).append(". Learning new concept.").toString()
                    );
                }
            }
        }
        // Each episode gets a new context name, so episodes never share a context.
        String contextName = ltm.getNewContextName("episode");
        OperatorContext context = ltm.getOrInitOpContext(contextName);
        // Connect each concept to the episode's context
        for(Concept concept : episodeConcepts) {
            concept.conceptNode.connectToContext(context);
        }
        // Create the recall operator which will retrieve this episode
        ltm.addAssociationOperator(
            contextName,
            context.getSatisfiesConjunction(),
            ltm.getNewOpName(contextName, "recall"),
            ltm.getConjunction(episodeConcepts, true)
        );
    }

    /*
     * trainAction() - Stores a given JSON string (and equivalent conjunction) as the condition part of an operator.
     * Sets the given Action objects as the output part of that operator.
     *
     * String conditionsJSON - The JSON string to use as the conditions of the operator.
     * Collection<Action> actions - The objects to use as the complex decision of the operator.
     */
    public void trainAction(DecisionConfig decisionConfig, String conditionsJSON, Collection<Action> actions) {
        // Unlike getConcept, parse errors here are not caught. Invalid JSON, or a root that is not
        // an object, throws to the caller.
        ltm.addOperator(
            decisionConfig.decisionTypeId,
            JsonParser.parseString(conditionsJSON).getAsJsonObject(),
            ltm.getNewOpName(decisionConfig.decisionTypeId),
            actions
        );
    }

    /*
     * trainAction() - Stores a given concept as the condition part of an operator.
     * Sets the given Action objects as the output part of that operator.
     *
     * Concept condition - The concept to treat as the conditions of the operator.
     * Collection<Action> actions - The objects to use as the complex decision of the operator.
     */
    public void trainAction(DecisionConfig decisionConfig, Concept condition, Collection<Action> actions) {
        // An empty concept is skipped with a warning instead of throwing.
        if(condition.conceptNode == null) {
            logger.log("WARNING: Condition given to trainAction() is empty. Ignoring.");
            return;
        }
        ltm.addOperator(
            decisionConfig.decisionTypeId,
            condition.conceptNode,
            ltm.getNewOpName(decisionConfig.decisionTypeId),
            actions
        );
    }

    /*
     * trainAction() - Stores a given concept as the condition part of an operator.
     * Sets the given Action object as the output part of that operator.
     *
     * Concept condition - The concept to treat as the conditions of the operator.
     * Action action - The object to use as the complex decision of the operator.
     */
    public void trainAction(DecisionConfig decisionConfig, Concept condition, Action action) {
        if(condition.conceptNode == null) {
            logger.log("WARNING: Condition given to trainAction() is empty. Ignoring.");
            return;
        }
        ltm.addOperator(
            decisionConfig.decisionTypeId,
            condition.conceptNode,
            ltm.getNewOpName(decisionConfig.decisionTypeId),
            Arrays.asList(action)
        );
    }

    /*** Direct Data Push Methods ***/

    public Concept getConcept(String jsonInput) {
        JsonObject json;
        try {
            // getAsJsonObject throws IllegalStateException when the JSON is valid but its root is
            // not an object. That case is reported separately below.
            json = JsonParser.parseString(jsonInput).getAsJsonObject();
        } catch(JsonParseException e) {
            logger.log( new StringBuilder("WARNING: Invalid JSON given for getConcept(). Ignoring: \"")
                        .append(jsonInput).append("\".").toString()
            );
            // Invalid input returns null, not an empty Concept, so callers must check for null.
            return null;
        } catch(IllegalStateException e) {
            logger.log( new StringBuilder("WARNING: Invalid JSON given for getConcept(). Ignoring: \"")
                        .append(jsonInput).append("\". Root structure must be a single JSON Object.").toString()
            );
            return null;
        }
        return new Concept(ltm.getConjunctionForInput(json));
    }

    /*
     * linkConcepts() - Adds a new association operator which links the first concept to the second one.
     *
     * Concept from - The source concept.
     * Concept to - The target concept.
     */
    public void linkConcepts(String decisionTypeId, String linkName, Concept from, Concept to) {
        // Both ends must be non-empty; otherwise nothing is added.
        if(from.conceptNode == null) {
            logger.log("WARNING: Source concept given to linkConcepts() is empty. Ignoring.");
            return;
        }
        if(to.conceptNode == null) {
            logger.log("WARNING: Target concept given to linkConcepts() is empty. Ignoring.");
            return;
        }
        ltm.addAssociationOperator(
            decisionTypeId,
            from.conceptNode,
            ltm.getNewOpName(decisionTypeId, linkName),
            to.conceptNode
        );
    }

    /*** Save & Load Agent File Methods ***/
    public void saveAgent(String savePath) {
        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(savePath));
        } catch(IOException e) {
        	logger.log(e.toString());
            logger.flush();
            System.err.println("ERROR: IOException when making writer for saving agent:");
            return;
        }
        if(writer != null) {
            try {
                // Serialized through the LongTermAgentMemory serializer registered in the
                // constructor.
                writer.append(gson.toJson(ltm));
            } catch(IOException e) {
            	logger.log(e.toString());
                logger.flush();
                System.err.println("ERROR: IOException when writing long-term memories in file for saving agent:");
            }
            // Close is still attempted after a failed write, so the file handle is released.
            try {
                writer.close();
            } catch(IOException e) {
                logger.log(e.toString());
                logger.flush();
                System.err.println("ERROR: IOException when closing file writer when saving agent:");
            }
        }
    }

    /*
     * loadAgent() - Replaces long-term memory with the one saved in the given file.
     * Returns true if it was loaded, or false, keeping the current memory, if the file is missing, empty or invalid.
     */
    public boolean loadAgent(String loadPath) {
        try(BufferedReader reader = new BufferedReader(new FileReader(loadPath))) {
            // Replaces long-term memory wholesale. setAgent then links the loaded memory back to
            // this agent before use.
            LongTermAgentMemory loaded = gson.fromJson(reader, LongTermAgentMemory.class);
            // An empty file reads as null.
            if(loaded == null) {
                return false;
            }
            loaded.setAgent(this);
            ltm = loaded;
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /*** Information Entry/Retrieval Methods ***/

    /*
     * addInput() - Adds the given JSON object to the current input.
     *
     * JsonObject inputObject - The input to be added.
     */
    public void addInput(JsonObject inputObject) {
        input.addInputObject(inputObject);
    }

    /*
     * addInput() - Deserializes the given JSON as a data input and adds the result to the current input.
     * Returns true if no issues arise or false if there is an issue.
     *
     * String json - The input data string to deserialize.
     */
    public boolean addInput(String json) {
        JsonObject inputObject;
        try {
            // Any parse failure, including a root that is not an object, returns false and leaves
            // the input unchanged.
            inputObject = JsonParser.parseString(json).getAsJsonObject();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        addInput(inputObject);
        return true;
    }

    /*
     * clearInput() - Clears all current input data.
     */
    public void clearInput() {
        input.removeAll();
    }

    /*
     * queryDecision() - Runs the agent with the current input and returns the resulting decision output.
     *
     * String decisionTypeId - The decision-selection ID to select when running this query.
     * int maxCycles - The maximum number of cycles to allow for this query to complete. A number <= 0 allows for unlimited cycles.
     */
    public JsonObject queryDecision(String decisionTypeId, int maxCycles) {
        try {
            // Reset first so that a failed query leaves 0, not the previous query's time.
            engine.lastQueryTime = 0;
            long startTime = System.nanoTime();
            engine.currentDecisionType = decisionTypeId;
            // Drop the previous query's output, so runTilOutput runs on the current input.
            engine.currentOutputs = new JsonObject();
            logger.logRunMessage("Running until agent sends output:");
            runTilOutput(maxCycles);
            engine.lastQueryTime = (System.nanoTime() - startTime);
            // Returns the same object the engine holds.
            return engine.currentOutputs;
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(e.getMessage());
            logger.flush();
            return null;
        }
    }

    /*
     * queryDecision() - Runs the agent with the current input and returns the resulting decision output.
     * Defaults to unlimited cycles.
     *
     * String decisionTypeId - The decision-selection ID to select when running this query.
     */
    public JsonObject queryDecision(String decisionTypeId) {
        return queryDecision(decisionTypeId, -1);
    }

    /*
     * queryPatternCompletion() - Runs the agent with the current input and returns the resulting completed pattern.
     *
     * int maxCycles - The maximum number of cycles to allow for this query to complete. Values <= 0 allow for unlimited cycles.
     */
    public JsonObject queryPatternCompletion(int maxCycles) {
        try {
            engine.lastQueryTime = 0;
            long startTime = System.nanoTime();
            // The returned contexts already exclude the user-selected one.
            Set<OperatorContext> contexts = runTilContextLoaded(maxCycles);
            if(contexts == null || contexts.size() == 0) {
                engine.lastQueryTime = (System.nanoTime() - startTime);
                return null;
            }
            JsonObject retval = new JsonObject();
            List<JsonObject> roots = new ArrayList<JsonObject>();
            for(OperatorContext x : contexts) {
                roots.add(x.getSatisfiesConjunction().getPerceptionTrace());
            }
            // Each context's perception trace is merged into the initially empty retval.
            ConditionConjunction.recursiveMergeJsonTrees(retval, roots);
            // Stored so that getOutputAsJsonObject and getOutputAsJsonString return this result
            // too.
            engine.currentOutputs = retval;
            engine.lastQueryTime = (System.nanoTime() - startTime);
            return retval;
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(e.getMessage());
            logger.flush();
            return null;
        }
    }

    /*
     * queryPatternCompletion() - Runs the agent with the current input and returns the resulting completed pattern.
     * Defaults to a maximum of five cycles.
     */
    public JsonObject queryPatternCompletion() {
        return queryPatternCompletion(5);
    }

    /*
     * run() - Runs the agent using available input for the given number of cycles, returning nothing.
     *
     * int steps - The number of cycles to run. Values <= 0 do nothing.
     */
    public void run(int steps) {
        // A non-positive count returns at once, with no warning and no flush.
        if(steps <= 0) {
            return;
        }

        boolean opsFired = false;
        for(int i=0; i < steps; i++) {
            logger.logRunMessage( new StringBuilder("Cycle ")
                                    .append(i + 1)
                                    .append(" of ")
                                    .append(steps)
                                    .toString()
            );
            // All steps run even when a cycle fires nothing. The warning is logged only if no
            // cycle fired any operator.
            if(engine.processInput(maxOpCycles)) {
                opsFired = true;
            }
        }

        if(!opsFired) {
            logger.log("WARNING: No operators fired with the given input.");
        }

        logger.logRunMessage("Complete");

        logger.flush();
    }

    /*
     * runTilOutput() - Runs the agent repeatedly from the current state until an output is generated,
     * no operators fire, or the cycle limit is reached. Returns the current output.
     *
     * int maxCycles - The maximum number of cycles to run. A number <= 0 allows for unlimited cycles.
     */
    public JsonObject runTilOutput(int maxCycles) {
        boolean opsFired = false;
        long runCycles = 0;
        // No cycle runs if the engine already holds output.
        while(engine.currentOutputs.size() == 0) {
            logger.logRunMessage(new StringBuilder("Cycle ").append(++runCycles).toString());
            opsFired = engine.processInput(maxOpCycles);
            if(!opsFired) {
                logger.log("WARNING: No operators fired with the given input.");
                break;
            }
            // Checked after processing, so at least one cycle runs. With maxCycles 3, the run
            // stops after the third cycle.
            if(maxCycles > 0 && runCycles >= maxCycles) {
                logger.log("WARNING: Max cycles reached.");
                break;
            }
        }
        if(engine.currentOutputs.size() > 0) {
            logger.logRunMessage("Output received. Run complete.");
        } else {
            logger.logRunMessage("No output received. Run complete.");
        }
        logger.flush();
        return engine.currentOutputs;
    }

    /*
     * runTilOutput() - Runs the agent repeatedly from the current state until an output is generated.
     * Defaults to no limit in the number of cycles.
     */
    public JsonObject runTilOutput() {
        return runTilOutput(-1);
    }

    /*
     * runTilContextLoaded() - Runs the agent repeatedly from the current state until a context other than the
     * user-selected one is selected. Returns the selected contexts, or null if none were selected.
     *
     * long maxCycles - The maximum number of run cycles to run. Values <= 0 allow for unlimited cycles.
     */
    public Set<OperatorContext> runTilContextLoaded(long maxCycles) {
        boolean opsFired = false;
        long runCycles = 0;
        Set<OperatorContext> selectedContexts = null;
        // do-while, so at least one cycle runs. The default of 5 stops after the fifth cycle.
        do {
            logger.logRunMessage(new StringBuilder("Cycle ").append(++runCycles).toString());
            opsFired = engine.processInput(maxOpCycles);
            if(!opsFired) {
                logger.log("WARNING: No operators fired with the given input.");
                break;
            }
            // A copy is taken so that removing the user-selected context leaves working memory's
            // set untouched.
            selectedContexts = new HashSet<OperatorContext>(engine.wm.getSelectedContexts());
            selectedContexts.remove(engine.getUserSelectedOpContext());
        } while(selectedContexts.size() <= 0 && (maxCycles <= 0 || runCycles < maxCycles));
        // Still null when the first cycle fired nothing.
        if(selectedContexts != null && selectedContexts.size() > 0) {
            logger.logRunMessage("Output received. Run complete.");
        } else {
            if(maxCycles > 0 && runCycles >= maxCycles) {
                logger.logRunMessage("Max run cycles completed but no output received. Run complete.");
            } else {
                logger.logRunMessage("Quiescence achieved but no output received. Run complete.");
            }
            // An empty result becomes null, so callers see either null or a non-empty set.
            selectedContexts = null;
        }
        logger.flush();
        return selectedContexts;
    }

    /*
     * runTilContextLoaded() - Runs the agent repeatedly from the current state until a new context is selected.
     * Defaults to a maximum of five cycles.
     */
    public Set<OperatorContext> runTilContextLoaded() {
        return runTilContextLoaded(5);
    }

    /*
     * getInputAsJsonString() - Gets the current input data as a JSON string.
     */
    public String getInputAsJsonString() {
        return gson.toJson(input.getCurrentInput());
    }

    /*
     * getInputAsJsonObject() - Gets the current input data as a JSON object.
     */
    public JsonObject getInputAsJsonObject() {
        return input.getCurrentInput();
    }

    /*
     * getOutputAsJsonString() - Gets the most recent output data as a JSON string.
     */
    public String getOutputAsJsonString() {
        // Returns an empty string instead of "null" when there is no output.
        if(engine.currentOutputs == null) {
            return "";
        }
        return gson.toJson(engine.currentOutputs);
    }

    /*
     * getOutputAsJsonObject() - Gets the most recent output data as a JSON object.
     */
    public JsonObject getOutputAsJsonObject() {
        return engine.currentOutputs;
    }

    /*
     * getLastQueryTime() - Gets the time (in nanoseconds) taken to compute the most recent output in a call to queryDecision() or queryPatternCompletion().
     */
    public long getLastQueryTime() {
        return engine.lastQueryTime;
    }

}
