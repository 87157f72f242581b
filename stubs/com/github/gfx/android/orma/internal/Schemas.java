/*
 * Stand-in for the Orma ORM: the schemas made so far, by model class.
 */
package com.github.gfx.android.orma.internal;

import com.github.gfx.android.orma.Schema;

import java.util.HashMap;
import java.util.Map;

public final class Schemas {
    private static final Map<Class<?>, Schema<?>> schemas = new HashMap<>();

    private Schemas() {
    }

    /** Registers the schema under its model class and hands it back. */
    public static synchronized <S extends Schema<?>> S a(S schema) {
        schemas.put(schema.getModelClass(), schema);
        return schema;
    }
}
