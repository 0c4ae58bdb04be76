/*
 * Pins down the rules that matching rests on: how conjunctions and object-key conditions are met,
 * that queries don't leak into each other, how concepts are found again, and when episodes recall.
 * query clears input, adds each given input in turn and asks for the weather decision, so each
 * call answers only the inputs it names; firstOutput reads the first output of op-1's first
 * result. Results are compared against a second fresh agent, against later queries on the same
 * agent, or against warnings captured with logOf. The last test calls the static merge helper
 * directly.
 */
package com.zaldatix.cogtech.crl;

import static com.zaldatix.cogtech.crl.TestSupport.json;
import static com.zaldatix.cogtech.crl.TestSupport.logOf;
import static com.zaldatix.cogtech.crl.TestSupport.quietAgent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that decisions, concepts and episodes rest on. */
class ConditionRulesTest {

    private final Agent agent = quietAgent();
    private final DecisionConfig weather = new DecisionConfig("weather");

    /**
     * Taking the agent as a parameter lets the same helper drive the untouched second agent in the
     * conjunction test.
     */
    private JsonObject query(Agent agent, String... inputs) {
        // Clearing first keeps earlier calls' input from meeting this call's conditions.
        agent.clearInput();
        for (String input : inputs) {
            agent.addInput(input);
        }
        return agent.queryDecision("weather", 3);
    }

    private static JsonElement firstOutput(JsonObject decision) {
        // Gson gives null for a missing key, so this throws unless op-1 fired; callers use it only
        // where op-1 is expected.
        return decision.getAsJsonArray("weather:op-1").get(0).getAsJsonObject().getAsJsonArray("output").get(0);
    }

    @Test
    void conjunctionNeedsEachOfItsConditionsOnce() {
        Agent fresh = quietAgent();
        for (Agent each : List.of(agent, fresh)) {
            each.trainAction(weather, "{\"sky\":{\"color\":\"blue\",\"clouds\":\"none\"}}",
                    List.of(new ActionReportActiveConcept("seen", "")));
        }
        String blue = "{\"sky\":{\"color\":\"blue\"}}";

        // The same single feature given twice does not stand in for the missing clouds feature:
        // each condition of the conjunction must be met by its own feature.
        assertEquals(new JsonObject(), query(agent, blue, blue));
        assertEquals(json("{\"seen\":{\"color\":\"blue\",\"clouds\":\"none\"}}"),
                firstOutput(query(agent, "{\"sky\":{\"color\":\"blue\",\"clouds\":\"none\"}}")));
        // After a full match, a half match on this agent answers just as on an agent that never
        // matched, so the earlier match leaves nothing behind.
        assertEquals(query(fresh, blue), query(agent, blue));
    }

    @Test
    void objectConditionsNeedEachObject() {
        agent.getConcept("{\"sky\":{\"color\":\"blue\"},\"sea\":{\"wave\":\"high\"}}");
        // The condition names only the object keys sky and sea, with null values, and the combined
        // concept was built first.
        agent.trainAction(weather, "{\"sky\":null,\"sea\":null}", List.of(new ActionPrint("sail")));

        // Sky alone does not meet a condition that needs both objects.
        assertEquals(new JsonObject(), query(agent, "{\"sky\":{\"color\":\"blue\"}}"));
        JsonObject out = query(agent, "{\"sky\":{\"color\":\"blue\"},\"sea\":{\"wave\":\"high\"}}");
        // The explanation reaches the values under the tested objects.
        assertEquals(json("{\"tested-features\":{\"sky\":{\"color\":[\"blue\"]},\"sea\":{\"wave\":[\"high\"]}}}"),
                out.getAsJsonArray("weather:op-1").get(0).getAsJsonObject().get("explanation"));
    }

    @Test
    void eachQueryAnswersOnlyItsOwnInput() {
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella")));
        agent.trainAction(weather, "{\"sky\":{\"color\":\"blue\"}}", List.of(new ActionPrint("sunglasses")));
        agent.trainEpisode(List.of(agent.getConcept("{\"animal\":{\"kind\":\"cat\"}}"),
                agent.getConcept("{\"sound\":{\"says\":\"meow\"}}")));

        assertEquals(List.of("weather:op-1"), List.copyOf(query(agent, "{\"sky\":{\"color\":\"grey\"}}").keySet()));
        assertEquals(List.of("weather:op-2"), List.copyOf(query(agent, "{\"sky\":{\"color\":\"blue\"}}").keySet()));
        assertEquals(new JsonObject(), query(agent, "{\"sky\":{\"color\":\"green\"}}"));
        // query at 242 left only green; cat is added and a pattern completion runs before the next
        // decision.
        agent.addInput("{\"animal\":{\"kind\":\"cat\"}}");
        agent.queryPatternCompletion();
        // The completion in between does not change the decision: grey still gives op-1 alone.
        assertEquals(List.of("weather:op-1"), List.copyOf(query(agent, "{\"sky\":{\"color\":\"grey\"}}").keySet()));
    }

    @Test
    void printedMessageComesWithEveryApplication() {
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella")));
        agent.addInput("{\"sky\":{\"color\":\"grey\"}}");
        JsonObject message = json("{\"message\":\"umbrella\"}");

        assertEquals(message, firstOutput(agent.queryDecision("weather")));
        // run(1) applies the operator again, and the message is in its output too, not only in the
        // first query's.
        agent.run(1);
        assertEquals(message, firstOutput(agent.getOutputAsJsonObject()));
    }

    @Test
    void conjunctionIsFoundAgainByItsConditions() {
        Concept cat = agent.getConcept("{\"animal\":{\"kind\":\"cat\",\"color\":\"black\"}}");
        // Key order inside the object does not matter: both spellings give the same concept node.
        assertSame(cat.conceptNode, agent.getConcept("{\"animal\":{\"color\":\"black\",\"kind\":\"cat\"}}").conceptNode);
        agent.trainAction(weather, "{\"animal\":{\"kind\":\"cat\",\"color\":\"black\"}}", List.of(new ActionEmpty()));
        // Training on the same condition string attaches the operator to that existing node
        // instead of making a new one.
        assertEquals(1, cat.conceptNode.satisfiesOperators.size());

        Concept meow = agent.getConcept("{\"sound\":{\"says\":\"meow\"}}");
        assertFalse(logOf(agent, () -> agent.trainEpisode(List.of(cat, meow))).contains("unknown concept"));
        // A concept from another agent is unknown here; trainEpisode warns, printing its features
        // without the top key, and learns it.
        Concept stranger = quietAgent().getConcept("{\"animal\":{\"kind\":\"dog\"}}");
        assertTrue(logOf(agent, () -> agent.trainEpisode(List.of(cat, stranger))).contains(
                "WARNING: trainEpisode() given an unknown concept: {\"kind\":\"dog\"}. Learning new concept."));
    }

    @Test
    void partlyMatchedConceptNeitherRecallsNorBreaksLaterQueries() {
        agent.trainEpisode(List.of(agent.getConcept("{\"animal\":{\"kind\":\"cat\",\"color\":\"black\"}}"),
                agent.getConcept("{\"sound\":{\"says\":\"meow\"}}")));

        agent.addInput("{\"animal\":{\"kind\":\"cat\"}}");
        // Half of a two-feature concept recalls nothing.
        assertNull(agent.queryPatternCompletion());
        agent.addInput("{\"animal\":{\"color\":\"black\"}}");
        // Input is not cleared, so both halves are present now; the failed query before did not
        // stop this recall.
        assertEquals(json("{\"kind\":[\"cat\"],\"color\":[\"black\"],\"says\":[\"meow\"]}"), agent.queryPatternCompletion());
    }

    @Test
    void episodeTrainedRightAfterARecallIsRecalledToo() {
        Concept cat = agent.getConcept("{\"animal\":{\"kind\":\"cat\"}}");
        agent.trainEpisode(List.of(cat, agent.getConcept("{\"sound\":{\"says\":\"meow\"}}")));
        agent.addInput("{\"animal\":{\"kind\":\"cat\"}}");
        agent.queryPatternCompletion();

        // This new episode shares cat with the one already recalled.
        agent.trainEpisode(List.of(cat, agent.getConcept("{\"food\":{\"likes\":\"fish\"}}")));
        agent.clearInput();
        agent.addInput("{\"food\":{\"likes\":\"fish\"}}");
        // Fish recalls cat but not meow: only members of the newer episode come back.
        assertEquals(json("{\"kind\":[\"cat\"],\"likes\":[\"fish\"]}"), agent.queryPatternCompletion());
    }

    @Test
    void conditionsMustBeAJsonObject() {
        // Unlike addInput and getConcept, the string form of trainAction throws instead of
        // returning: JsonParseException for truncated text and, from Gson's getAsJsonObject,
        // IllegalStateException for an array.
        assertThrows(JsonParseException.class, () -> agent.trainAction(weather, "{\"sky\":", List.of(new ActionEmpty())));
        assertThrows(IllegalStateException.class, () -> agent.trainAction(weather, "[]", List.of(new ActionEmpty())));
    }

    @Test
    void mergeJoinsObjectsCollectsPrimitivesAndJoinsArrays() {
        JsonObject merged = new JsonObject();
        // merged is the target and is filled in place.
        ConditionConjunction.recursiveMergeJsonTrees(merged, List.of(
                json("{\"a\":{\"x\":\"1\"},\"p\":\"1\",\"list\":[\"u\"]}"),
                json("{\"a\":{\"y\":\"2\"},\"p\":\"1\",\"list\":[\"u\",\"v\"]}")));
        // Objects merge by key and values under the same key collect into an array that keeps both
        // "1"s, yet the two lists come out as [u, v], not [u, u, v].
        assertEquals(json("{\"a\":{\"x\":[\"1\"],\"y\":[\"2\"]},\"p\":[\"1\",\"1\"],\"list\":[\"u\",\"v\"]}"), merged);
    }
}
