/*
 * Drives the library from outside its package, using public calls only: it trains two weather
 * operators and queries a grey sky and then a sunny one, links dark clouds to rain and gives rain
 * a printing operator, then trains a cat and meow episode and completes it from meow. Input is
 * cleared before each new query so the answers stay separate.
 */
package example;

import com.zaldatix.cogtech.crl.ActionPrint;
import com.zaldatix.cogtech.crl.ActionReportActiveConcept;
import com.zaldatix.cogtech.crl.Agent;
import com.zaldatix.cogtech.crl.Concept;
import com.zaldatix.cogtech.crl.DecisionConfig;

import java.util.List;

/**
 * A caller of the library, through its public calls only: decisions, a link between concepts and
 * an episode. The agent's own log ("RUN: ...") prints beside the results.
 */
public class Example {

    public static void main(String[] args) {
        Agent agent = new Agent();
        DecisionConfig weather = new DecisionConfig("weather");
        agent.addSettings(weather);
        agent.trainAction(weather, "{\"sky\":{\"color\":\"grey\"}}", List.of(new ActionPrint("take an umbrella")));
        agent.trainAction(weather, "{\"sky\":{\"color\":\"blue\",\"sun\":\"bright\"}}",
                List.of(new ActionReportActiveConcept("seen", "sun")));

        agent.addInput("{\"sky\":{\"color\":\"grey\"}}");
        System.out.println("Decision on a grey sky: " + agent.queryDecision("weather"));
        agent.clearInput();
        agent.addInput("{\"sky\":{\"color\":\"blue\",\"sun\":\"bright\"}}");
        System.out.println("Decision on a sunny sky: " + agent.queryDecision("weather"));

        Concept dark = agent.getConcept("{\"sky\":{\"cloud\":\"dark\"}}");
        Concept rain = agent.getConcept("{\"forecast\":{\"rain\":\"likely\"}}");
        // This call takes the decision id as a plain string, not the config.
        agent.linkConcepts("weather", "link", dark, rain);
        agent.trainAction(weather, rain, new ActionPrint("rain is likely"));
        agent.clearInput();
        agent.addInput("{\"sky\":{\"cloud\":\"dark\"}}");
        // The dark-cloud input reaches the rain operator only through the link.
        System.out.println("Decision through a link: " + agent.queryDecision("weather"));

        Concept cat = agent.getConcept("{\"animal\":{\"kind\":\"cat\"}}");
        Concept meow = agent.getConcept("{\"sound\":{\"says\":\"meow\"}}");
        agent.trainEpisode(List.of(cat, meow));
        agent.clearInput();
        agent.addInput("{\"sound\":{\"says\":\"meow\"}}");
        System.out.println("Completed pattern: " + agent.queryPatternCompletion());
    }
}
