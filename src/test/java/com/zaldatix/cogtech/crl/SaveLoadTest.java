/*
 * Round-trips a trained agent through saveAgent and loadAgent in a temporary folder and compares
 * how the agents behave, not the files. trainedAgent builds one agent holding a two-action
 * operator, a conjunction, an object-key condition, the linked chain from AgentJobsTest and two
 * episodes that share a cat concept. answers replays INPUTS and records each decision and
 * completion as canonical text, so equal lists mean equal behaviour on those inputs. Further tests
 * train after loading, save again, and check that failed loads leave the memory object in place.
 */
package com.zaldatix.cogtech.crl;

import static com.zaldatix.cogtech.crl.TestSupport.canonical;
import static com.zaldatix.cogtech.crl.TestSupport.logOf;
import static com.zaldatix.cogtech.crl.TestSupport.quietAgent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** saveAgent / loadAgent: a loaded agent answers as the saved one did, and learns on. */
class SaveLoadTest {

    /**
     * Each input aims at part of the training: both grey-sky operators, the chain, each episode,
     * and the sky-and-sea condition.
     */
    private static final List<String> INPUTS = List.of(
            "{\"sky\":{\"color\":\"grey\",\"wind\":\"strong\"}}",
            "{\"sky\":{\"cloud\":\"dark\"}}",
            "{\"sound\":{\"says\":\"meow\"}}",
            "{\"sound\":{\"says\":\"woof\"}}",
            "{\"sea\":{\"wave\":\"high\"},\"sky\":{\"cloud\":\"dark\"}}");

    @TempDir
    Path dir;

    private static Agent trainedAgent() {
        Agent agent = quietAgent();
        DecisionConfig zoo = new DecisionConfig("zoo").selectAll();
        agent.addSettings(zoo);
        agent.trainAction(zoo, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("umbrella"), new ActionEmpty()));
        agent.trainAction(zoo, agent.getConcept("{\"sky\":{\"color\":\"grey\",\"wind\":\"strong\"}}"),
                new ActionReportActiveConcept("storm", "wind"));
        // The sea concept is made before the condition that names only the object keys sky and
        // sea.
        agent.getConcept("{\"sea\":{\"wave\":\"high\"}}");
        agent.trainAction(zoo, agent.getConcept("{\"sky\":null,\"sea\":null}"), List.of(new ActionReportActiveConcept("both", "")));
        AgentJobsTest.trainChain(agent, zoo);
        Concept cat = agent.getConcept("{\"animal\":{\"kind\":\"cat\"}}");
        agent.trainEpisode(List.of(cat, agent.getConcept("{\"sound\":{\"says\":\"meow\"}}")));
        // The second episode puts cat with fish and woof, so woof and meow recall different
        // episodes.
        agent.trainEpisode(List.of(cat, agent.getConcept("{\"food\":{\"likes\":\"fish\"}}"),
                agent.getConcept("{\"sound\":{\"says\":\"woof\"}}")));
        return agent;
    }

    private static List<String> answers(Agent agent) {
        List<String> answers = new ArrayList<>();
        for (String input : INPUTS) {
            agent.clearInput();
            agent.addInput(input);
            // canonical turns a null completion into the text "null", so inputs that recall
            // nothing still compare.
            answers.add(canonical(agent.queryDecision("zoo", 3)));
            answers.add(canonical(agent.queryPatternCompletion()));
        }
        return answers;
    }

    /**
     * Every save is loaded into a new quiet agent, and the load must report success.
     */
    private Agent saveAndLoad(Agent agent, String name) {
        String path = dir.resolve(name).toString();
        agent.saveAgent(path);
        Agent loaded = quietAgent();
        assertTrue(loaded.loadAgent(path));
        return loaded;
    }

    @Test
    void loadedAgentAnswersAsTheSavedOne() {
        Agent saved = trainedAgent();
        Agent loaded = saveAndLoad(saved, "agent.json");

        // The saved agent's answers are taken after saving, so saving must not change them.
        List<String> expected = answers(saved);
        assertEquals(expected, answers(loaded));
        String all = String.join("\n", expected);
        // The "both" output shows that the object-key condition reports values from both objects.
        assertTrue(all.contains("umbrella") && all.contains("storm") && all.contains("boots")
                && all.contains("\"both\":{\"cloud\":\"dark\",\"wave\":\"high\"}") && all.contains("meow") && all.contains("fish"));
        // The association operators of the chain and the episodes stay silent.
        assertFalse(all.contains("link-") || all.contains("recall-"));
    }

    @Test
    void loadedAgentLearnsOnAndSavesAgain() {
        Agent loaded = saveAndLoad(trainedAgent(), "agent.json");
        // A new config with the same id is enough to train more operators into the loaded
        // decision.
        DecisionConfig zoo = new DecisionConfig("zoo");
        Concept cat = loaded.getConcept("{\"animal\":{\"kind\":\"cat\"}}");
        Concept bark = loaded.getConcept("{\"sound\":{\"says\":\"bark\"}}");
        // The loaded cat concept is known to the loaded agent, so no unknown-concept warning is
        // logged.
        assertFalse(logOf(loaded, () -> loaded.trainEpisode(List.of(cat, bark))).contains("unknown concept"));
        loaded.trainAction(zoo, "{\"sky\":{\"color\":\"white\",\"wind\":\"strong\"}}", List.of(new ActionPrint("snow")));
        // A second operator on grey adds "coat" beside the existing "umbrella"; the first answer,
        // the decision on the first input, must contain it.
        loaded.trainAction(zoo, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("coat")));

        Agent reloaded = saveAndLoad(loaded, "again.json");
        List<String> expected = answers(loaded);
        assertEquals(expected, answers(reloaded));
        assertTrue(expected.get(0).contains("coat"));
        reloaded.clearInput();
        reloaded.addInput("{\"sky\":{\"color\":\"white\",\"wind\":\"strong\"}}");
        assertTrue(reloaded.queryDecision("zoo").toString().contains("snow"));
        for (Agent each : List.of(loaded, reloaded)) {
            each.clearInput();
            each.addInput("{\"sound\":{\"says\":\"bark\"}}");
        }
        assertEquals(canonical(loaded.queryPatternCompletion()), canonical(reloaded.queryPatternCompletion()));
        // The completion's result is what the output getter holds afterwards, and bark recalls
        // cat.
        assertTrue(reloaded.getOutputAsJsonString().contains("cat"));
    }

    @Test
    void failedLoadKeepsTheAgentAsItWas() throws Exception {
        Agent agent = trainedAgent();
        List<String> expected = answers(agent);
        // The memory object is held so the test can check that it is never replaced.
        LongTermAgentMemory memory = agent.ltm;
        Files.writeString(dir.resolve("empty.json"), "");
        Files.writeString(dir.resolve("cut.json"), "{\"perceptionRoots\":");
        // A missing file, an empty file and truncated JSON each make loadAgent return false.
        for (String name : List.of("missing.json", "empty.json", "cut.json")) {
            assertFalse(agent.loadAgent(dir.resolve(name).toString()));
            assertSame(memory, agent.ltm);
        }
        // After the failed loads, the agent still answers as it did before them.
        assertEquals(expected, answers(agent));
    }
}
