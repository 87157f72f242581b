/*
 * Decides whether a notification entry may be shown, shows it as a system notification, broadcasts
 * it inside the app and records it in a local SQLite log. Entries arrive either directly (geo,
 * beacon, push message) or by fetching the notification feed in retrieveNotificationJSON. That
 * method caches the feed in notificationJson and hands it to retrieveAndNotify, which also starts
 * or stops the beacon service, registers geofences and picks the entry named by messageItemUri.
 * notifyMessageWithEntry passes each entry through isNotDisturbedAndSetLastNotify, which reads and
 * updates a last-notify time per type and id, before showing and saving it. One instance is
 * shared, and each getInstance call swaps in the caller's context.
 */
package li.yapp.sdk.model;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.database.YLNotificationLog;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLISO8601Date;

public class YLNotifier {

    private static final String logTag = YLNotifier.class.getSimpleName();
    /**
     * Passed to NotificationCompat.Builder.setDefaults; 7 is the sum of the sound (1), vibrate (2)
     * and lights (4) default bits, so all three are enabled.
     */
    public static final int NOTIFICATION_DEFAULT = 7;
    /**
     * Used as the id in NotificationManager.notify, so while it keeps one value each new
     * notification replaces the one shown before it.
     */
    public static int NOTIFICATION_CLICK = 0;

    private static YLNotifier instance = null;
    protected Context context;

    /**
     * Last feed fetched by retrieveNotificationJSON; findFromCacheOrRequest reads it to avoid a
     * new request.
     */
    private YLNotifyNotificationJSON notificationJson = null;

    protected YLNotifier(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the instance; later calls keep it but replace its context, so the
     * most recent caller's context is used for all later work, including callbacks of requests
     * started earlier.
     */
    public static YLNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new YLNotifier(context);
        } else {
            instance.context = context;
        }

        return instance;
    }

    /**
     * Opens its own database for each call and closes it at the end; rows hold the entry as JSON,
     * its entry_id and an ISO-8601 timestamp.
     */
    protected void saveNotifiedEntry(YLNotifyNotificationJSON.Entry entry) {
        YLNotificationLog log = new YLNotificationLog(context);
        SQLiteDatabase db = log.getWritableDatabase();

        // The LIMIT applies to the single row that count returns, so this reads the full row
        // count.
        Cursor c = db.rawQuery("select count(id) from notifications limit 200", null);
        c.moveToLast();

        // Trims the log when the count is 200: only the 100 rows with the highest ids survive,
        // e.g. ids 1..200 become 101..200.
        if(c.getLong(0) == 200L){
            db.execSQL("delete from notifications where id not in (select id from notifications order by id DESC LIMIT 100);");
        }
        c.close();

        // Counts rows with the same entry_id so an entry already logged is not inserted a second
        // time.
        Cursor existCursor = db.query("notifications",
                new String[]{"count(id)"},
                "entry_id=?",
                new String[]{entry.id}, null, null, null);
        existCursor.moveToLast();
        long existNum = existCursor.getLong(0);
        existCursor.close();

        if (existNum == 0) {
            // 保存!
            ContentValues values = new ContentValues();
            values.put("entry", YLGsonUtil.gson().toJson(entry));
            values.put("entry_id", entry.id);
            values.put("updated_at", YLISO8601Date.currentString());
            db.insert("notifications", null, values);
        }
        db.close();
    }

    /**
     * 本メソッドを呼び出した時点で、通知状態（どのカテゴリの何分などかの情報）が保存される点に注意！
     */
    public boolean isNotDisturbedAndSetLastNotify(YLNotifyNotificationJSON.Entry entry, boolean disableSave) {
        // Defaults mean no type, no rate limit (-1) and no quiet periods. Categories are read only
        // when the entry has a non-empty id, so an entry with an empty id reaches the other
        // overload with an empty type and list and is always allowed. When several categories
        // share a scheme, the last one wins; a non-relative frequency keeps the earlier value.
        String notificationType = "";
        int frequency = -1;

        List<YLISO8601Date> doNotDisturbs = new ArrayList<>();

        if (entry.category.size() > 0) {
            if (!entry.id.isEmpty()) {
                for (YLCategory category : entry.category) {
                    if (!category._term.isEmpty() && !category._scheme.isEmpty()) {
                        String term = category._term;
                        String scheme = category._scheme;
                        if (!term.isEmpty()) {
                            if (scheme.endsWith("/ns/notification?type")) {
                                notificationType = term;
                            } else if (scheme.endsWith("/ns/notification?frequency")) {
                                YLISO8601Date d = YLISO8601Date.parse(term);
                                // 相対時間指定のみ対応
                                frequency = d.isRelative() ? d.getRelativeSeconds() : (frequency);
                            } else if (scheme.endsWith("/ns/notification?do-not-disturb")) {
                                // "/"で区切られた期間表記のみ対象
                                if (term.split("/").length == 2){
                                    // Only terms that split into exactly two parts on "/" (a
                                    // start/end period) are kept; any other form is ignored.
                                    doNotDisturbs.add(YLISO8601Date.parse(term));
                                }
                            }
                        }
                    }
                }
            }
        }

        return isNotDisturbedAndSetLastNotify(notificationType,
                entry.id,
                frequency,
                doNotDisturbs,
                disableSave);
    }

    /**
     * Returns false if now lies inside any do-not-disturb period, or if the type is non-empty,
     * frequency is positive and the last notify time plus frequency is still in the future.
     * Example: frequency 3600 and last time T; at T+1800 s it is rejected, and at T+3600 s it is
     * allowed because the test is strict. A rejection does not update the stored time. An empty
     * type skips both the throttle and the save.
     */
    public boolean isNotDisturbedAndSetLastNotify(String notificationType, String notificationId, int frequency, List<YLISO8601Date> doNotDisturbs, boolean disableSave) {
        Date now = new Date();
        for (YLISO8601Date doNotDisturb : doNotDisturbs) {
            if (doNotDisturb.isTerm() && doNotDisturb.inRange(now)) {
                return false;
            }
        }

        if (!notificationType.isEmpty()) {
            long nowMillis = System.currentTimeMillis();
            long then = YLDefaultManager.getInstance(context).getLastNotificationTime(notificationType, notificationId);
            // 1000L makes the product a long, so a large frequency in seconds cannot overflow int.
            if (frequency > 0 && then + frequency * 1000L > nowMillis) {
                // 拒否
                return false;
            }
            if (!disableSave) {
                YLDefaultManager.getInstance(context).setLastNotificationTime(notificationType, notificationId, nowMillis);
            }
        }

        return true;
    }

    /**
     * GCM通知
     */
    public void notifyGCMMessage(String messageItemUri, String message) {
        // GCMから遷移する場合、messageItemUriに通知識別子が入っている
        int flags = YLNotifier.NOTIFICATION_DEFAULT;

        // Shows only when both strings are non-null and non-empty, and skips the throttle check
        // and the log. The broadcast carries only the uri under "entry_id", while
        // notifyMessageWithEntry sends the whole entry as JSON under "Entry", so receivers must
        // handle both keys.
        if (message != null && messageItemUri != null && !message.isEmpty() && !messageItemUri.isEmpty()) {
            showNotification(message, messageItemUri, flags);

            Intent intent = new Intent("INTENT_FILTER_NOTIFICATION");
            intent.putExtra("entry_id", messageItemUri);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void notifyGCMSilent(RequestCacheObservable requestCacheObservable) {
        // With no messageItemUri no entry is shown; the fetch only refreshes the cached feed, the
        // beacon service and the geofences.
        retrieveAndNotify(null, 0, requestCacheObservable, false, null);
    }

    public void notifyGeoMessage(YLNotifyNotificationJSON.Entry entry) {
        notifyMessageWithEntry(entry, YLNotifier.NOTIFICATION_DEFAULT, false);
    }

    public void notifyBeaconMessage(YLNotifyNotificationJSON.Entry entry) {
        // Beacon notifications use only the default vibration, not sound or lights.
        int flags = Notification.DEFAULT_VIBRATE;
        notifyMessageWithEntry(entry, flags, false);
    }

    public void notifyMessageOnStartup(String messageItemUri, RequestCacheObservable requestCacheObservable, Activity activity) {
        // disableSave true means retrieveAndNotify shows the Bluetooth toast and
        // notifyMessageWithEntry skips the system notification but still broadcasts; the activity
        // lets the permission dialog appear.
        retrieveAndNotify(messageItemUri, YLNotifier.NOTIFICATION_DEFAULT, requestCacheObservable, true, activity);

    }

    public void notifyMessageOnDebug(String messageItemUri, RequestCacheObservable requestCacheObservable) {
        retrieveAndNotify(messageItemUri, YLNotifier.NOTIFICATION_DEFAULT, requestCacheObservable, false, null);
    }

    /**
     * Fetches the feed and then runs, in order, the permission check, beacon service control,
     * geofence registration and display of the requested entry. The returned Disposable is not
     * kept by any caller here.
     */
    private Disposable retrieveAndNotify(String messageItemUri, final int flags, RequestCacheObservable requestCacheObservable, final boolean disableSave, final Activity activity) {

        return retrieveNotificationJSON(requestCacheObservable, new OnRetrieveNotificationListener() {
            @Override
            public void onRetrieve(YLNotifyNotificationJSON notifyNotificationJSON) {
                // When an activity is given and the feed has geofences, location permission is
                // requested with request code 100. If showPermissionDialog returns true, the rest
                // of this callback is skipped for this fetch.
                if (activity != null && YLGeoFence.hasGeofence(notifyNotificationJSON)) {
                    // 位置情報の許可を求める
                    YLRuntimePermission permission = new YLRuntimePermission(activity, 100);
                    if (activity != null && permission.showPermissionDialog()) {
                        return;
                    }
                }

                // ibeacon通知の有無
                boolean existsIBeaonEntry = false;
                // Looks for any entry whose type term is "ibeacon"; the labelled break leaves both
                // loops at the first hit.
                outerloop:
                for (YLNotifyNotificationJSON.Entry entry : notifyNotificationJSON.feed.entry) {
                    for (YLCategory category : entry.category) {
                        if (category._scheme.endsWith("/ns/notification?type")) {
                            if (category._term.equals("ibeacon")) {
                                existsIBeaonEntry = true;
                                break outerloop;
                            }
                        }
                    }
                }

                // BLE対応機器の判断
                YLBeaconManager beaconManager = new YLBeaconManager(context);
                boolean ylBeaconServiceRunning = YLApplication.isMyServiceRunning(context, YLBeaconService.class);
                boolean supported = beaconManager.isSupported();
                boolean enabled = beaconManager.isBleEnable();
                Intent ylBeaconServiceIntent = new Intent(context, YLBeaconService.class);

                // With ibeacon entries: if BLE is supported but off, only a toast appears, and
                // only on the startup path. Otherwise a running service is stopped and started
                // again only when BLE is usable, so on unsupported hardware it stays stopped.
                // Without ibeacon entries a running service is stopped.
                if (existsIBeaonEntry) {
                    // Bluetoothが使えない場合
                    if (supported && enabled == false) {
                        if (disableSave) {
                            Toast.makeText(context ,R.string.bluetooth_not_enable ,Toast.LENGTH_LONG).show();
                        }
                    }
                    // 走っている場合は以前のを止めて起動し直す
                    else if (ylBeaconServiceRunning) {
                        context.stopService(ylBeaconServiceIntent);
                        if (supported && enabled) {
                            context.startService(ylBeaconServiceIntent);
                        }
                    }
                    else {
                        if (supported && enabled) {
                            context.startService(ylBeaconServiceIntent);
                        }
                    }
                } else if (ylBeaconServiceRunning) {
                    context.stopService(ylBeaconServiceIntent);
                }

                // Without fine-location permission geofence registration is skipped and no error
                // is reported.
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // GeofenceにnotificationJsonを登録する
                    YLGeoFence.getInstance(context).connectGeoFence(notifyNotificationJSON.feed.entry);
                }

                // A uri with the "urn:yappli:" prefix is looked up as an entry id; anything else
                // is looked up by number and the first match is used. If nothing matches, nothing
                // is shown.
                if (messageItemUri != null && !messageItemUri.isEmpty()) {
                    if (messageItemUri.startsWith("urn:yappli:")) {
                        YLNotifyNotificationJSON.Entry entry = notifyNotificationJSON.findById(messageItemUri);
                        if (entry != null) {
                            notifyMessageWithEntry(entry, flags, disableSave);
                        }
                    } else {
                        List<YLNotifyNotificationJSON.Entry> entry = notifyNotificationJSON.findByNumber(messageItemUri);
                        if (entry.size() > 0) {
                            notifyMessageWithEntry(entry.get(0), flags, disableSave);
                        }
                    }
                }
            }
        });
    }

    //  通知リスト取得
    public Disposable retrieveNotificationJSON(RequestCacheObservable requestCacheObservable, final OnRetrieveNotificationListener listener) {

        // On success the feed is stored in notificationJson before the listener runs, so
        // findFromCacheOrRequest can reuse it. On failure the stack trace is printed and the
        // listener is never called.
        String url = YLAPIUtil.getAbsoluteUrl(context, "api/notification");

        return new RequestObservable<>(url, YLNotifyNotificationJSON.class, new Consumer<YLNotifyNotificationJSON>() {
            @Override
            public void accept(YLNotifyNotificationJSON resultsJSON) {
                notificationJson = resultsJSON;

                listener.onRetrieve(notificationJson);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();

            }
        }).request(context, requestCacheObservable);
    }

    /**
     * Uses the cached feed when it has a matching number; otherwise it fetches again, which also
     * refreshes the cache. If the fresh feed has no match either, the listener is never called.
     */
    public void findFromCacheOrRequest(RequestCacheObservable requestCacheObservable, final String number, final OnRetrieveNotificationEntryListener listener) {
        if(notificationJson != null){
            List<YLNotifyNotificationJSON.Entry> entries = notificationJson.findByNumber(number);
            if(entries.size()>0) {
                listener.onRetrieve(entries.get(0));
                return;
            }
        }
        retrieveNotificationJSON(requestCacheObservable, new OnRetrieveNotificationListener() {
            @Override
            public void onRetrieve(YLNotifyNotificationJSON notifyNotificationJSON) {
                List<YLNotifyNotificationJSON.Entry> entries = notifyNotificationJSON.findByNumber(number);
                if(entries.size()>0) {
                    listener.onRetrieve(entries.get(0));
                }
            }
        });
    }

    /**
     * メッセージ表示処理
     */
    public void notifyMessageWithEntry(YLNotifyNotificationJSON.Entry entry, int flags, boolean disableSave) {

        // Passes false, so the last-notify time is recorded even when the caller's disableSave is
        // true. disableSave only suppresses the system notification; the broadcast still goes out.
        // An entry with an empty summary is neither shown nor broadcast but is still logged.
        if (isNotDisturbedAndSetLastNotify(entry, false)) {

            if (entry.summary != null && !entry.summary.isEmpty()) {
                if (!disableSave) {
                    showNotification(entry.summary, entry.id, flags);
                }

                Intent intent = new Intent("INTENT_FILTER_NOTIFICATION");
                intent.putExtra("Entry", YLGsonUtil.gson().toJson(entry));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            saveNotifiedEntry(entry);
        }
    }

    /**
     * Tapping the notification opens YLSplashActivity with the entry id under
     * "notificationIdentifier". CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top
     * instead of stacking a new one.
     */
    private void showNotification(String message, String entryId, int flags) {

        // 通知バーに表示するアプリ名
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(context, YLSplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationIdentifier", entryId);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // whose extras are overwritten by the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification notification
                = (new NotificationCompat.Builder(context)).setContentIntent(pendingIntent).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.notification_small).
                setLargeIcon(icon).
                setTicker(appName).                         // 通知がきたときに表示されるメッセージ
                setContentTitle(appName).                   // 通知の１行目タイトルの表示
                setContentText(message).                    // タイトルの下の表示
                setDefaults(flags).
                setAutoCancel(true).
                build();

        // ＜通知発行＞
        manager.notify(NOTIFICATION_CLICK, notification);

    }

    /**
     * Receives a single entry from findFromCacheOrRequest.
     */
    public interface OnRetrieveNotificationEntryListener {
        public void onRetrieve(YLNotifyNotificationJSON.Entry entry);
    }

    /**
     * Receives the whole parsed feed from retrieveNotificationJSON.
     */
    public interface OnRetrieveNotificationListener {
        public void onRetrieve(YLNotifyNotificationJSON notifyNotificationJSON);
    }
}
