/*
 * Stand-in for Puree's configuration (not served): the outputs per log class, the storage that
 * buffers logs and the executor that flushes them. The builder's fields are open, as the app
 * fills them itself.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeOutput;
import com.cookpad.puree.storage.PureeStorage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PureeConfiguration {
    final Context context;
    final Gson gson;
    final Map<Class<?>, List<PureeOutput>> outputs;
    final PureeStorage storage;
    final ScheduledExecutorService executor;

    public PureeConfiguration(Context context, Gson gson, Map<Class<?>, List<PureeOutput>> outputs,
                              PureeStorage storage, ScheduledExecutorService executor) {
        this.context = context;
        this.gson = gson;
        this.outputs = outputs;
        this.storage = storage;
        this.executor = executor;
    }

    /** The default executor: one thread. */
    public static ScheduledExecutorService newExecutor() {
        return Executors.newScheduledThreadPool(1);
    }

    public static class Builder {
        /** The context. */
        public Context context;
        /** The Gson that serialises logs. */
        public Gson gson;
        /** The outputs per log class. */
        public Map<Class<?>, List<PureeOutput>> sourceOutputMap = new HashMap<>();
        /** The storage that buffers logs. */
        public PureeStorage storage;
        /** The executor that flushes. */
        public ScheduledExecutorService executor;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
