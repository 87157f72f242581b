/*
 * Stand-in for Puree (a log collector, not served): logs sent here are serialised with the
 * configured Gson and handed to every output registered for their class.
 */
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonObject;

import java.util.List;

public class Puree {
    private static PureeConfiguration configuration;

    /** Initialises Puree with the configuration; its outputs start flushing on its executor. */
    public static synchronized void initialize(PureeConfiguration config) {
        configuration = config;
        for (List<PureeOutput> outputs : config.outputs.values()) {
            for (PureeOutput output : outputs) {
                output.initialize(config.storage, config.executor);
            }
        }
    }

    public static void send(Object log) {
        PureeConfiguration config = configuration;
        if (config == null) {
            throw new IllegalStateException("Puree is not initialized");
        }
        List<PureeOutput> outputs = config.outputs.get(log.getClass());
        if (outputs == null) {
            return;
        }
        JsonObject json = config.gson.toJsonTree(log).getAsJsonObject();
        for (PureeOutput output : outputs) {
            output.receive(json.deepCopy());
        }
    }

    /** Emits what the outputs hold now, without waiting for their intervals. */
    public static void flush() {
        PureeConfiguration config = configuration;
        if (config == null) {
            return;
        }
        for (List<PureeOutput> outputs : config.outputs.values()) {
            for (PureeOutput output : outputs) {
                output.flush();
            }
        }
    }
}
