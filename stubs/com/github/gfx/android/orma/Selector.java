/*
 * Stand-in for the Orma ORM: selects a schema's rows.
 */
package com.github.gfx.android.orma;

import android.database.Cursor;

import java.util.NoSuchElementException;

public abstract class Selector<M, S extends Selector<M, ?>> extends OrmaConditionBase<M, S> {
    public Selector(OrmaConnection conn) {
        super(conn);
    }

    public Selector(Selector<M, ?> another) {
        super(another);
    }

    public Selector(Relation<M, ?> relation) {
        super(relation);
    }

    /** The first model selected; NoSuchElementException when none is. */
    public M value() {
        Schema<M> schema = getSchema();
        String where = whereClause();
        String sql = "SELECT " + String.join(", ", schema.getDefaultResultColumns()) + " FROM " + schema.getSelectFromTableClause()
                + (where != null ? " WHERE " + where : "") + (orderBy != null ? " ORDER BY " + orderBy : "") + " LIMIT 1";
        try (Cursor cursor = conn.getWritableDatabase().rawQuery(sql, whereArguments())) {
            if (!cursor.moveToFirst()) {
                throw new NoSuchElementException("no " + schema.getTableName() + " is selected");
            }
            return schema.newModelFromCursor(conn, cursor, 0);
        }
    }
}
