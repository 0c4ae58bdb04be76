package com.zaldatix.cogtech.crl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Shared helpers for the tests: a quiet agent, its log as text, and JSON to compare. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Both outputs are off, so tests print nothing unless logOf turns stdout on.
     */
    static Agent quietAgent() {
        Agent agent = new Agent();
        agent.logger.setWriteToStdOut(false);
        agent.logger.setWriteToFile(false);
        return agent;
    }

    /** Runs the action with the agent's log on stdout, and returns what it logged. */
    static String logOf(Agent agent, Runnable action) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each logged line reach the buffer before it is read.
        System.setOut(new PrintStream(log, true));
        agent.logger.setWriteToStdOut(true);
        try {
            action.run();
        } finally {
            agent.logger.setWriteToStdOut(false);
            System.setOut(stdout);
        }
        return log.toString();
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** JSON text with keys and array entries sorted, since actions and prims sit in hash sets. */
    static String canonical(JsonElement element) {
        // A Java null gives "null", the same text as JSON null, so a null pattern completion
        // compares equal on both agents.
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return String.valueOf(element);
        }
        List<String> parts = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                parts.add(canonical(entry));
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Keys are quoted through JsonPrimitive, so escaping matches Gson's own output.
                parts.add(new JsonPrimitive(entry.getKey()) + ":" + canonical(entry.getValue()));
            }
        }
        // The rendered parts are sorted, so {"b":1,"a":2} and {"a":2,"b":1} give the same text.
        Collections.sort(parts);
        String joined = String.join(",", parts);
        return element.isJsonArray() ? "[" + joined + "]" : "{" + joined + "}";
    }
}
