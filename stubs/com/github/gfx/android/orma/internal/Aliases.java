/*
 * Stand-in for the Orma ORM: table aliases of a query.
 */
package com.github.gfx.android.orma.internal;

public final class Aliases {
    private Aliases() {
    }

    /** A path to a table in a query, known by its alias. */
    public static final class ColumnPath {
        private final String alias;

        public ColumnPath(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    }
}
