/*
 * Stand-in for the Orma ORM: the WHERE conditions of a query on one schema, ANDed, their values
 * bound as parameters, and its order.
 */
package com.github.gfx.android.orma;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class OrmaConditionBase<M, C extends OrmaConditionBase<M, ?>> implements Cloneable {
    protected final OrmaConnection conn;
    protected final List<String> conditions;
    protected final List<String> arguments;
    protected String orderBy;

    public OrmaConditionBase(OrmaConnection conn) {
        this.conn = conn;
        this.conditions = new ArrayList<>();
        this.arguments = new ArrayList<>();
    }

    public OrmaConditionBase(OrmaConditionBase<M, ?> another) {
        this.conn = another.conn;
        this.conditions = new ArrayList<>(another.conditions);
        this.arguments = new ArrayList<>(another.arguments);
        this.orderBy = another.orderBy;
    }

    public abstract Schema<M> getSchema();

    @Override
    public abstract C clone();

    /** column op ?, e.g. `id` = ?. */
    @SuppressWarnings("unchecked")
    public C where(ColumnDef<M, ?> column, String op, Object value) {
        conditions.add(column.getQualifiedName() + " " + op + " ?");
        arguments.add(String.valueOf(value));
        return (C) this;
    }

    /** column IN (?, ...), or NOT IN. */
    @SuppressWarnings("unchecked")
    public C in(boolean not, ColumnDef<M, ?> column, Collection<?> values) {
        conditions.add(column.getQualifiedName() + (not ? " NOT IN (" : " IN (") + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
        for (Object value : values) {
            arguments.add(String.valueOf(value));
        }
        return (C) this;
    }

    @SuppressWarnings("unchecked")
    public C orderBy(String orderingTerm) {
        orderBy = orderBy == null ? orderingTerm : orderBy + ", " + orderingTerm;
        return (C) this;
    }

    /** The WHERE clause without its keyword, or null for every row. */
    protected String whereClause() {
        return conditions.isEmpty() ? null : "(" + String.join(") AND (", conditions) + ")";
    }

    protected String[] whereArguments() {
        return arguments.toArray(new String[0]);
    }
}
