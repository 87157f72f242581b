/*
 * Stand-in for the Orma ORM: the database of the app's schemas, on the framework's SQLiteDatabase.
 * Tables are made on first use (migrate), and made again when the schema hash changes.
 */
package com.github.gfx.android.orma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class OrmaConnection {
    private final SQLiteDatabase db;
    private final String schemaHash;
    private final List<Schema<?>> schemas;
    private boolean migrated;

    public OrmaConnection(OrmaDatabaseBuilderBase<?> builder, List<Schema<?>> schemas) {
        this.db = builder.context.openOrCreateDatabase(builder.name, Context.MODE_PRIVATE, null);
        this.schemaHash = builder.getSchemaHash();
        this.schemas = schemas;
    }

    /** The database, its tables made. */
    public SQLiteDatabase getWritableDatabase() {
        migrate();
        return db;
    }

    /** Makes the tables of a new schema hash; the rows of an older one are dropped. */
    public synchronized void migrate() {
        if (migrated) {
            return;
        }
        migrated = true;
        db.execSQL("CREATE TABLE IF NOT EXISTS orma_schema_hash (hash TEXT NOT NULL)");
        try (Cursor cursor = db.rawQuery("SELECT hash FROM orma_schema_hash", null)) {
            if (cursor.moveToFirst() && cursor.getString(0).equals(schemaHash)) {
                return;
            }
        }
        db.beginTransaction();
        try {
            for (Schema<?> schema : schemas) {
                db.execSQL("DROP TABLE IF EXISTS " + schema.getEscapedTableName());
                db.execSQL(schema.getCreateTableStatement());
                for (String index : schema.getCreateIndexStatements()) {
                    db.execSQL(index);
                }
            }
            db.execSQL("DELETE FROM orma_schema_hash");
            db.execSQL("INSERT INTO orma_schema_hash (hash) VALUES (?)", new Object[] {schemaHash});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void transactionSync(Runnable task) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            task.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void transactionNonExclusiveSync(Runnable task) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            task.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Empties every table. */
    public void deleteAll() {
        transactionSync(() -> {
            for (Schema<?> schema : schemas) {
                db.delete(schema.getEscapedTableName(), null, null);
            }
        });
    }

    /** Stores the model that the factory makes and reads it back. */
    public <M> M createModel(Schema<M> schema, ModelFactory<M> factory) {
        return findByRowId(schema, new Inserter<>(this, schema, 0, true).execute(factory.call()));
    }

    /** Inserts a row of those column values; gives its row id. */
    public <M> long insert(Schema<M> schema, ContentValues values) {
        return getWritableDatabase().insertOrThrow(schema.getEscapedTableName(), null, values);
    }

    /** The model of that row id, or null. */
    public <M> M findByRowId(Schema<M> schema, long rowId) {
        String sql = "SELECT " + String.join(", ", schema.getDefaultResultColumns()) + " FROM "
                + schema.getSelectFromTableClause() + " WHERE " + (schema.getEscapedTableAlias() != null ? schema.getEscapedTableAlias() + "." : "")
                + "_rowid_ = ?";
        try (Cursor cursor = getWritableDatabase().rawQuery(sql, new String[] {String.valueOf(rowId)})) {
            return cursor.moveToFirst() ? schema.newModelFromCursor(this, cursor, 0) : null;
        }
    }
}
