/*
 * Stand-in for the Orma ORM: a set of a schema's rows (conditions and order) that selectors,
 * updaters and deleters start from.
 */
package com.github.gfx.android.orma;

public abstract class Relation<M, R extends Relation<M, ?>> extends OrmaConditionBase<M, R> {
    public Relation(OrmaConnection conn) {
        super(conn);
    }

    public Relation(Relation<M, ?> another) {
        super(another);
    }

    /** Updates the model's row, or inserts it; gives the stored model. */
    public abstract M upsertWithoutTransaction(M model);

    public abstract Selector<M, ?> selector();

    public abstract Updater<M, ?> updater();

    public abstract Deleter<M, ?> deleter();
}
