/*
 * Stand-in for the Orma ORM: updates columns of a schema's rows.
 */
package com.github.gfx.android.orma;

import android.content.ContentValues;

public abstract class Updater<M, U extends Updater<M, ?>> extends OrmaConditionBase<M, U> {
    /** The new values, keyed by escaped column names. */
    protected final ContentValues contents;

    public Updater(OrmaConnection conn) {
        super(conn);
        contents = new ContentValues();
    }

    public Updater(Updater<M, ?> another) {
        super(another);
        contents = new ContentValues(another.contents);
    }

    public Updater(Relation<M, ?> relation) {
        super(relation);
        contents = new ContentValues();
    }

    @SuppressWarnings("unchecked")
    public U putAll(ContentValues values) {
        contents.putAll(values);
        return (U) this;
    }

    /** The number of rows updated. */
    public int execute() {
        return conn.getWritableDatabase().update(getSchema().getEscapedTableName(), contents, whereClause(), whereArguments());
    }
}
