/*
 * Stand-in for the Orma ORM: deletes a schema's rows.
 */
package com.github.gfx.android.orma;

public abstract class Deleter<M, D extends Deleter<M, ?>> extends OrmaConditionBase<M, D> {
    public Deleter(OrmaConnection conn) {
        super(conn);
    }

    public Deleter(Deleter<M, ?> another) {
        super(another);
    }

    public Deleter(Relation<M, ?> relation) {
        super(relation);
    }

    /** The number of rows deleted. */
    public int execute() {
        return conn.getWritableDatabase().delete(getSchema().getEscapedTableName(), whereClause(), whereArguments());
    }
}
