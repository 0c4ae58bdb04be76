/*
 * Exercises each public job of Agent, with each test on its own quiet agent: building one,
 * training decision operators, feeding JSON input, querying with and without explanations,
 * following concept links, recalling episodes and capping runs. Tests build state with
 * trainAction, linkConcepts or trainEpisode, give input with addInput, and read results from
 * queryDecision, queryPatternCompletion or the output getters. Warnings are checked by capturing
 * the agent's stdout log through logOf. SaveLoadTest reuses trainChain with a config of its own.
 */
package com.zaldatix.cogtech.crl;

import static com.zaldatix.cogtech.crl.TestSupport.canonical;
import static com.zaldatix.cogtech.crl.TestSupport.json;
import static com.zaldatix.cogtech.crl.TestSupport.logOf;
import static com.zaldatix.cogtech.crl.TestSupport.quietAgent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** One test for each job that Agent's public calls offer. */
class AgentJobsTest {

    /**
     * JUnit makes a new test instance per method by default, so every test starts from an
     * untrained agent and nothing carries over between tests.
     */
    private final Agent agent = quietAgent();
    private final DecisionConfig weather = new DecisionConfig("weather");

    /** A chain cloud -> rain -> wet, where the wet concept's operator prints "boots". */
    static void trainChain(Agent agent, DecisionConfig config) {
        Concept cloud = agent.getConcept("{\"sky\":{\"cloud\":\"dark\"}}");
        Concept rain = agent.getConcept("{\"forecast\":{\"rain\":\"likely\"}}");
        Concept wet = agent.getConcept("{\"ground\":{\"state\":\"wet\"}}");
        // Both links are trained under the config's decision type, so a query on that type can
        // pass from cloud to rain to wet; only wet carries an operator that prints, so output
        // needs the whole chain followed.
        agent.linkConcepts(config.decisionTypeId, "link", cloud, rain);
        agent.linkConcepts(config.decisionTypeId, "link", rain, wet);
        agent.trainAction(config, wet, new ActionPrint("boots"));
    }

    @Test
    void makeAgent() throws Exception {
        // A new agent already holds a perception root under the engine's current root id.
        assertNotNull(agent.ltm.perceptionRoots.get(agent.engine.currentPerceptionRoot));
        // With nothing trained and no input, a query gives an empty object, not null.
        assertEquals(new JsonObject(), agent.queryDecision("weather"));
        // A log file that cannot be made (its name is too long) leaves the log on stdout alone.
        agent.logger.init("crl_run".repeat(50));
        // quietAgent switched file output off; turning it back on after the failed init is the
        // case under test.
        agent.logger.setWriteToFile(true);
        String log = logOf(agent, () -> {
            assertEquals(new JsonObject(), agent.queryDecision("weather"));
            agent.logger.log("done", ".");
        });
        // The empty query logs the no-operators warning, and log("done", ".") shows up as "done.",
        // so stdout logging still works.
        assertTrue(log.contains("WARNING: No operators fired") && log.contains("done."));
    }

    @Test
    void trainDecisions() {
        // askForDecision trains and queries without addSettings, so registering the config here is
        // not needed for training.
        agent.addSettings(weather);
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella")));
        Concept blue = agent.getConcept("{\"sky\":{\"color\":\"blue\"}}");
        agent.trainAction(weather, blue, new ActionPrint("sunglasses"));
        // Training the same concept again adds an operator instead of merging, which is why three
        // names are expected from three trainings.
        agent.trainAction(weather, blue, List.of(new ActionEmpty()));
        // A Concept built from null has an empty condition: trainAction logs a warning and adds no
        // operator, so the count stays at three.
        String log = logOf(agent, () -> agent.trainAction(weather, new Concept(null), List.of(new ActionEmpty())));

        assertTrue(log.contains("WARNING: Condition given to trainAction() is empty. Ignoring."));
        Set<String> names = new HashSet<>();
        // Names go into a set because the order of the operators is not asserted.
        for (Operator op : agent.ltm.getOrInitOpContext("weather").operators) {
            names.add(op.name);
        }
        assertEquals(Set.of("weather:op-1", "weather:op-2", "weather:op-3"), names);
    }

    @Test
    void giveInput() {
        // Truncated JSON and a top-level array both give false; only a JSON object is accepted.
        assertFalse(agent.addInput("{\"sky\":"));
        assertFalse(agent.addInput("[\"sky\"]"));
        assertTrue(agent.addInput("{\"sky\":{\"color\":\"grey\"}}"));
        agent.addInput(json("{\"sky\":{\"wind\":\"strong\"}}"));

        // Inputs merge by key and each leaf value is wrapped in an array, so the two "sky" inputs
        // become one "sky" object holding color ["grey"] and wind ["strong"].
        JsonObject merged = json("{\"sky\":{\"color\":[\"grey\"],\"wind\":[\"strong\"]}}");
        assertEquals(merged, agent.getInputAsJsonObject());
        assertEquals(merged, JsonParser.parseString(agent.getInputAsJsonString()));
        agent.clearInput();
        assertEquals(new JsonObject(), agent.getInputAsJsonObject());
    }

    @Test
    void askForDecision() {
        // ActionEmpty adds an empty object to the output list, which shows as the "{}" beside the
        // umbrella message.
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella"), new ActionEmpty()));
        // ActionReportActiveConcept("storm", "wind") reports the input's wind value under "storm",
        // giving {"storm":"strong"}.
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\",\"wind\":\"strong\"}}",
                List.of(new ActionReportActiveConcept("storm", "wind")));
        // This input meets both conditions, so both operators fire.
        agent.addInput("{\"sky\":{\"color\":\"grey\",\"wind\":\"strong\"}}");

        JsonObject out = agent.queryDecision("weather");
        // canonical sorts keys and array entries, since their order is not fixed. Each operator's
        // explanation lists only the features its own condition tested: op-1 shows color alone.
        assertEquals(canonical(json("{"
                + "\"weather:op-1\":[{\"output\":[{\"message\":\"umbrella\"},{}],"
                + "\"explanation\":{\"tested-features\":{\"sky\":{\"color\":[\"grey\"]}}}}],"
                + "\"weather:op-2\":[{\"output\":[{\"storm\":\"strong\"}],"
                + "\"explanation\":{\"tested-features\":{\"sky\":{\"color\":[\"grey\"],\"wind\":[\"strong\"]}}}}]}")),
                canonical(out));
        // The output getter hands back the very object the query returned, not a copy.
        assertSame(out, agent.getOutputAsJsonObject());
        assertEquals(out, JsonParser.parseString(agent.getOutputAsJsonString()));
        assertTrue(agent.getLastQueryTime() > 0);

        agent.clearInput();
        agent.addInput("{\"sky\":{\"color\":\"green\"}}");
        // Green meets no condition, so the two-argument query also gives an empty object.
        assertEquals(new JsonObject(), agent.queryDecision("weather", 2));
    }

    @Test
    void explanationsOnOrOff() {
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella")));
        agent.addInput("{\"sky\":{\"color\":\"grey\"}}");

        agent.setEnableExplanations(false);
        JsonObject off = agent.queryDecision("weather").getAsJsonArray("weather:op-1").get(0).getAsJsonObject();
        // With explanations off, the key is still present but holds JSON null.
        assertTrue(off.get("explanation").isJsonNull());
        agent.setEnableExplanations(true);
        JsonObject on = agent.queryDecision("weather").getAsJsonArray("weather:op-1").get(0).getAsJsonObject();
        assertEquals(json("{\"tested-features\":{\"sky\":{\"color\":[\"grey\"]}}}"), on.get("explanation"));
    }

    @Test
    void conceptsAndLinks() {
        // getConcept gives null both for truncated JSON and for a non-object.
        assertNull(agent.getConcept("{\"sky\":"));
        assertNull(agent.getConcept("[\"sky\"]"));
        trainChain(agent, weather);
        // The input matches only the start of the chain.
        agent.addInput("{\"sky\":{\"cloud\":\"dark\"}}");

        JsonObject out = agent.queryDecision("weather");
        // Only the printing operator on wet appears; the link operators leave no entry of their
        // own.
        assertEquals(Set.of("weather:op-3"), out.keySet());
        // The explanation names the input feature sky.cloud, not the wet condition the firing
        // operator sits on.
        assertEquals(canonical(json("{\"output\":[{\"message\":\"boots\"}],"
                + "\"explanation\":{\"tested-features\":{\"sky\":{\"cloud\":[\"dark\"]}}}}")),
                canonical(out.getAsJsonArray("weather:op-3").get(0)));
    }

    @Test
    void episodesAndPatternCompletion() {
        Concept cat = agent.getConcept("{\"animal\":{\"kind\":\"cat\"}}");
        Concept meow = agent.getConcept("{\"sound\":{\"says\":\"meow\"}}");
        agent.trainEpisode(List.of(cat, meow));
        agent.addInput("{\"sound\":{\"says\":\"meow\"}}");

        // Completion returns the episode's features flattened: the top keys animal and sound are
        // dropped and each value sits in an array.
        assertEquals(json("{\"kind\":[\"cat\"],\"says\":[\"meow\"]}"), agent.queryPatternCompletion());
        assertEquals(1, agent.runTilContextLoaded().size());
        agent.clearInput();
        agent.addInput("{\"sound\":{\"says\":\"woof\"}}");
        // An unknown sound recalls nothing, and completion gives null rather than the empty object
        // that queryDecision gives.
        assertNull(agent.queryPatternCompletion(3));
    }

    @Test
    void runControl() {
        trainChain(agent, weather);
        agent.addInput("{\"sky\":{\"cloud\":\"dark\"}}");

        // With zero operator cycles the query is empty even though the chain is trained.
        agent.setMaxOpCycles(0);
        assertEquals(new JsonObject(), agent.queryDecision("weather"));
        // One operator pass applies the first link only, so no cycle reaches the printing operator.
        agent.setMaxOpCycles(1);
        String log = logOf(agent, () -> assertEquals(new JsonObject(), agent.runTilOutput(2)));
        // runTilOutput(2) logs cycle 2 but never cycle 3, then warns that it hit its cap.
        assertTrue(log.contains("RUN: Cycle 2") && !log.contains("RUN: Cycle 3"));
        assertTrue(log.contains("WARNING: Max cycles reached."));
        // With -1 the chain runs to the end and op-3 appears.
        agent.setMaxOpCycles(-1);
        assertTrue(agent.runTilOutput().has("weather:op-3"));
        // Input is still set, so run(2) also leaves op-3 in the output.
        agent.run(2);
        assertTrue(agent.getOutputAsJsonObject().has("weather:op-3"));
    }
}
