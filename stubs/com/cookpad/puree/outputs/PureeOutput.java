/*
 * Stand-in for Puree's output (not served): receives each log of the classes it is registered
 * for.
 */
package com.cookpad.puree.outputs;

import com.cookpad.puree.storage.PureeStorage;
import com.google.gson.JsonObject;

import java.util.concurrent.ScheduledExecutorService;

public abstract class PureeOutput {
    protected OutputConfiguration conf = new OutputConfiguration();
    protected PureeStorage storage;
    protected ScheduledExecutorService executor;

    public abstract String type();

    /**
     * Returns the given settings unchanged here, whereas in Puree this method is abstract.
     */
    public OutputConfiguration configure(OutputConfiguration conf) {
        return conf;
    }

    public void initialize(PureeStorage storage, ScheduledExecutorService executor) {
        this.storage = storage;
        this.executor = executor;
        this.conf = configure(new OutputConfiguration());
    }

    public abstract void receive(JsonObject jsonLog);

    public void flush() {
    }
}
