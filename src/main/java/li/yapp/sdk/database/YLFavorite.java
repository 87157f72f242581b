/*
 * Tracks whether one entry id is a favorite, stored locally in a SQLite table and optionally
 * mirrored to the server. Each instance is bound to one entry id, taken from a raw id, a shop
 * entry or a shop detail feed, and opens a database connection per call. save() inserts a row only
 * when has() finds none and then POSTs the id to api/favorite; delete() removes every row for the
 * id and sends a DELETE with the same form body. Server results arrive on the main thread at the
 * consumers set beforehand, or at empty ones if none were set, so setConsumer and setErrorConsumer
 * must be called before save or delete.
 */
package li.yapp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import li.yapp.sdk.model.gson.fragmented.YLShopDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLISO8601Date;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class YLFavorite{

    /**
     * Schema version 2; any upgrade drops the favorites table and recreates it, so stored
     * favorites do not survive a version change.
     */
    private static class YLFavoriteDb extends SQLiteOpenHelper{
        public YLFavoriteDb(Context context){
            super(context, "favorite.sqlite", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase){
            // entry_id has no unique constraint; save() avoids duplicates by checking has() first,
            // and delete() removes all matching rows.
            String fvTable = "create table favorites(" +
                    "id integer primary key autoincrement," +
                    "entry_id text," +
                    "updated_at text);";
            sqLiteDatabase.execSQL(fvTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion){
            sqLiteDatabase.execSQL("drop table favorites");
            onCreate(sqLiteDatabase);
        }
    }

    // 唯一のコンストラクタ
    private YLFavorite(){}
    Context        context;
    private String entryId;

    // IDから作る場合
    public static YLFavorite getInstance(Context context, String id){
        YLFavorite favorite = new YLFavorite();
        // The application context is kept so the instance does not hold on to the caller's
        // Activity.
        favorite.context = context.getApplicationContext();
        favorite.entryId = id;
        return favorite;
    }

    public static YLFavorite getInstance(Context context, YLShopJSON.Entry entry){
        YLFavorite favorite = new YLFavorite();
        favorite.context = context.getApplicationContext();
        // Uses the entry's id field; the detail variant uses feed.id instead.
        favorite.entryId = entry.id;
        return favorite;
    }

    public static YLFavorite getInstance(Context context, YLShopDetailJSON json){
        YLFavorite favorite = new YLFavorite();
        favorite.context = context.getApplicationContext();
        favorite.entryId = json.feed.id;
        return favorite;
    }

    // 登録されているかどうかを返す
    public boolean has(){
        // SQLから登録されているかどうかを返す
        SQLiteDatabase connection = new YLFavoriteDb(context).getWritableDatabase();
        String[]       column     = new String[]{"count(id)"};
        String         where      = "entry_id=?";
        String[]       argument   = new String[]{entryId};
        // count(id) always yields exactly one row, so moveToLast lands on it and getLong(0) reads
        // the count, 0 when the id is absent.
        final Cursor   query      = connection.query("favorites", column, where, argument, null, null, null);
        query.moveToLast();
        long result = query.getLong(0);
        query.close();
        connection.close();

        // 0より大きければ真
        return result > 0;
    }

    // データを保存する
    // 既に登録されている場合は何もしない(成功となる)
    public void save(RequestCacheObservable observable){
        // SQLに登録する
        SQLiteDatabase connection = new YLFavoriteDb(context).getWritableDatabase();
        // 既に登録されている場合はなにもしない
        if(!this.has()){
            ContentValues  row        = new ContentValues();
            row.put("entry_id", entryId);
            // updated_at holds the insert time as the string from YLISO8601Date.currentString().
            row.put("updated_at", YLISO8601Date.currentString());

            connection.insert("favorites", null, row);

            //サーバーに送信
            if (observable != null) {
                // The server is contacted only after a local insert, so saving an existing
                // favorite sends nothing even when an observable is given.
                String url = YLAPIUtil.getAbsoluteUrl(this.context, "api/favorite");
                FormBody body = new FormBody.Builder()
                        .add("id", entryId)
                        .build();

                Request.Builder builder = new Request.Builder().url(url).method("POST", body);

                // The empty consumers are stored in the fields, so they also serve later calls on
                // this instance unless replaced.
                if (successConsumer == null) {
                    successConsumer = new Consumer<Response>() {
                        @Override
                        public void accept(Response response2) {
                        }
                    };
                }
                if (errorConsumer == null) {
                    errorConsumer = new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                        }
                    };
                }

                // Starting from just(true) on the io scheduler moves observable.create and the
                // request off the caller's thread; observeOn delivers the response or error on the
                // main thread.
                Observable.just(true)
                        .subscribeOn(Schedulers.io())
                        .flatMap(new Function<Object, ObservableSource<Response>>() {
                            @Override
                            public ObservableSource<Response> apply(Object o) {
                                return observable.create(context, builder);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(successConsumer, errorConsumer);
            }
        }
        connection.close();
    }

    // データを削除する
    public void delete(RequestCacheObservable observable){
        SQLiteDatabase connection = new YLFavoriteDb(context).getWritableDatabase();
        // The local delete always runs first and does not depend on the server call succeeding.
        connection.execSQL("delete from favorites where entry_id = ?", new Object[]{entryId});
        connection.close();

        //サーバーに送信
        if (observable != null) {
            String url = YLAPIUtil.getAbsoluteUrl(this.context, "api/favorite");
            FormBody body = new FormBody.Builder()
                    .add("id", entryId)
                    .build();

            // Same endpoint and form body as save(), with DELETE as the method.
            Request.Builder builder = new Request.Builder().url(url).method("DELETE", body);

            if (successConsumer == null) {
                successConsumer = new Consumer<Response>() {
                    @Override
                    public void accept(Response response2) {
                    }
                };
            }
            if (errorConsumer == null) {
                errorConsumer = new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                };
            }

            Observable.just(true)
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Function<Object, ObservableSource<Response>>() {
                        @Override
                        public ObservableSource<Response> apply(Object o) {
                            return observable.create(context, builder);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(successConsumer, errorConsumer);
        }
    }

    public void setConsumer(Consumer<? super Response> consumer){
        this.successConsumer = consumer;
    }

    public void setErrorConsumer(Consumer<Throwable> consumer){
        this.errorConsumer = consumer;
    }

    /**
     * Shared by save() and delete(); null until set or until the first server call fills in an
     * empty consumer.
     */
    private Consumer<? super Response> successConsumer;
    private Consumer<Throwable> errorConsumer;
}
