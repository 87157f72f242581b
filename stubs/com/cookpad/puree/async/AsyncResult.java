/*
 * Stand-in for Puree's result of an asynchronous emit (not served).
 */
package com.cookpad.puree.async;

public interface AsyncResult {
    /** The batch was delivered. */
    void success();

    /** The batch failed; it is tried again later. */
    void fail();
}
