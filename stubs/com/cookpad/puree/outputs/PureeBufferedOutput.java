/*
 * Stand-in for Puree's buffered output (not served): logs wait in the storage; every flush
 * interval up to the configured number of them is emitted as one batch, removed once delivered
 * and kept for a retry when the batch fails, until the retries are used up.
 */
package com.cookpad.puree.outputs;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.storage.PureeStorage;
import com.cookpad.puree.storage.Records;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PureeBufferedOutput extends PureeOutput {
    private int retries = 0;
    private boolean emitting = false;

    public abstract void emit(JsonArray jsonLogs, AsyncResult result);

    @Override
    public void initialize(PureeStorage storage, ScheduledExecutorService executor) {
        super.initialize(storage, executor);
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, conf.flushIntervalMillis, conf.flushIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void receive(JsonObject jsonLog) {
        storage.insert(type(), jsonLog.toString());
    }

    @Override
    public synchronized void flush() {
        if (emitting) {
            return;
        }
        final Records records = storage.select(type(), conf.logsPerRequest);
        if (records.isEmpty()) {
            return;
        }
        emitting = true;
        emit(records.getJsonLogs(), new AsyncResult() {
            @Override
            public void success() {
                synchronized (PureeBufferedOutput.this) {
                    storage.delete(records);
                    retries = 0;
                    emitting = false;
                }
            }

            @Override
            public void fail() {
                synchronized (PureeBufferedOutput.this) {
                    if (++retries > conf.maxRetryCount) {
                        storage.delete(records);
                        retries = 0;
                    }
                    emitting = false;
                }
            }
        });
    }
}
