/*
 * Stand-in for the Orma ORM: inserts models with the schema's INSERT statement.
 */
package com.github.gfx.android.orma;

import android.database.sqlite.SQLiteStatement;

public class Inserter<M> {
    private final OrmaConnection conn;
    private final Schema<M> schema;
    private final int onConflict;
    private final boolean allColumns;

    public Inserter(OrmaConnection conn, Schema<M> schema, int onConflict, boolean allColumns) {
        this.conn = conn;
        this.schema = schema;
        this.onConflict = onConflict;
        this.allColumns = allColumns;
    }

    /** Inserts the model; gives its row id (-1 when a conflict clause left it out). */
    public long execute(M model) {
        try (SQLiteStatement statement = conn.getWritableDatabase().compileStatement(schema.getInsertStatement(onConflict, allColumns))) {
            schema.bindArgs(conn, statement, model, allColumns);
            return statement.executeInsert();
        }
    }
}
