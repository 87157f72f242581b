/*
 * Stand-in for Puree's SQLite storage (not served): logs kept in a table of their own database
 * until they are delivered.
 */
package com.cookpad.puree.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PureeSQLiteStorage extends SQLiteOpenHelper implements PureeStorage {
    private static final String TABLE = "logs";

    public PureeSQLiteStorage(Context context) {
        super(context, "puree.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, log TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void insert(String type, String jsonLog) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("log", jsonLog);
        getWritableDatabase().insert(TABLE, null, values);
    }

    @Override
    public synchronized Records select(String type, int logsPerRequest) {
        Records records = new Records();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "log"}, "type = ?",
                new String[]{type}, null, null, "id", String.valueOf(logsPerRequest));
        try {
            while (cursor.moveToNext()) {
                records.add(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    @Override
    public synchronized void delete(Records records) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : records.ids) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }
}
