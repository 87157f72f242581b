/*
 * Stand-in for Puree's log storage (not served).
 */
package com.cookpad.puree.storage;

public interface PureeStorage {
    void insert(String type, String jsonLog);

    Records select(String type, int logsPerRequest);

    void delete(Records records);
}
