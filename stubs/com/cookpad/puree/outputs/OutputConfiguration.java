/*
 * Stand-in for Puree's output settings (not served), with the fields the app sets.
 */
package com.cookpad.puree.outputs;

public class OutputConfiguration {
    /** Flush interval in milliseconds. */
    public int a = 2 * 60 * 1000;
    /** Logs per emitted batch. */
    public int b = 100;
    /** Retries of a failed batch. */
    public int c = 5;
}
