/*
 * Stand-in for the Orma ORM: the settings a database is built with (its file, its schema hash).
 */
package com.github.gfx.android.orma;

import android.content.Context;

public abstract class OrmaDatabaseBuilderBase<B extends OrmaDatabaseBuilderBase<?>> {
    protected final Context context;
    protected String name;

    public OrmaDatabaseBuilderBase(Context context) {
        this.context = context.getApplicationContext();
    }

    protected abstract String getSchemaHash();

    /** The database file is <package>.orma.db. */
    @SuppressWarnings("unchecked")
    protected B fillDefaults() {
        if (name == null) {
            name = context.getPackageName() + ".orma.db";
        }
        return (B) this;
    }
}
