/*
 * Stand-in for the Orma ORM: where generated schemas are made.
 */
package com.github.gfx.android.orma.internal;

import com.github.gfx.android.orma.Schema;

public final class Schemas {
    private Schemas() {
    }

    /** Hands the schema back, ready for use. */
    public static <S extends Schema<?>> S register(S schema) {
        return schema;
    }
}
