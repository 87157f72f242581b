/*
 * Stand-in for the Orma ORM: one column of a schema, with its escaped name and order specs.
 */
package com.github.gfx.android.orma;

import android.database.Cursor;

public abstract class ColumnDef<M, T> {
    /** The flag of the primary key column. */
    public static final int PRIMARY_KEY = 1;

    public final Schema<M> schema;
    public final String name;
    public final Class<T> type;
    public final String storageType;
    public final int flags;

    public ColumnDef(Schema<M> schema, String name, Class<T> type, String storageType, int flags) {
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.storageType = storageType;
        this.flags = flags;
    }

    /** The column's value in the cursor's current row. */
    public abstract T getFromCursor(Cursor cursor);

    /** The model's value of this column, as it is stored. */
    public abstract Object getSerialized(M model);

    /** The escaped name, qualified by the table's alias when it has one: `t`.`id`. */
    public String getQualifiedName() {
        String alias = schema.getEscapedTableAlias();
        return (alias != null ? alias + "." : "") + "`" + name + "`";
    }

    /** Ascending order by this column. */
    public String orderInAscending() {
        return getQualifiedName() + " ASC";
    }

    /** Descending order by this column. */
    public String orderInDescending() {
        return getQualifiedName() + " DESC";
    }
}
