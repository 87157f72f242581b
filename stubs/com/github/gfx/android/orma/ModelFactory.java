/*
 * Stand-in for the Orma ORM: makes the model that OrmaConnection.createModel stores.
 */
package com.github.gfx.android.orma;

public interface ModelFactory<M> {
    M call();
}
