/*
 * Stand-in for Puree's output settings (not served), with the fields the app sets.
 */
package com.cookpad.puree.outputs;

public class OutputConfiguration {
    /** Flush interval in milliseconds. */
    public int flushIntervalMillis = 2 * 60 * 1000;
    /** Logs per emitted batch. */
    public int logsPerRequest = 100;
    /** Retries of a failed batch. */
    public int maxRetryCount = 5;
}
