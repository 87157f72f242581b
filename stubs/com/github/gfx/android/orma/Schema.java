/*
 * Stand-in for the Orma ORM (its generated code here calls members under other names than the
 * published library's): a schema describes one model's table and converts rows and models.
 */
package com.github.gfx.android.orma;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public interface Schema<M> {
    Class<M> getModelClass();

    String getTableName();

    String getEscapedTableName();

    String getEscapedTableAlias();

    String getSelectFromTableClause();

    ColumnDef<M, ?> getPrimaryKey();

    String[] getDefaultResultColumns();

    String getCreateTableStatement();

    List<String> getCreateIndexStatements();

    String getInsertStatement(int onConflict, boolean allColumns);

    Object[] convertToArgs(OrmaConnection conn, M model, boolean allColumns);

    void bindArgs(OrmaConnection conn, SQLiteStatement statement, M model, boolean allColumns);

    M newModelFromCursor(OrmaConnection conn, Cursor cursor, int offset);
}
