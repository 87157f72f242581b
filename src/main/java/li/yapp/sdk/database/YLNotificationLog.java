package li.yapp.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The log of the notifications shown: each entry (as JSON) once, by its id, with the time it was
 * first logged.
 */
public class YLNotificationLog extends SQLiteOpenHelper {
    public YLNotificationLog(Context context) {
        super(context, "notification_log.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table notifications(" +
                "id integer primary key autoincrement," +
                "entry text," +
                "entry_id text," +
                "updated_at text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table notifications");
        onCreate(db);
    }
}
