/*
 * Models one beacon built from a notification entry: its colon-separated id and categories set
 * identity, notify frequency, do-not-disturb intervals and heatmap mode. detect feeds a history of
 * at most three results from which fence transitions (ENTER, DWELL, LEAVE, OUT) are derived,
 * cached until resetTransition, while updateRssi tracks the strongest signal for region bands.
 * notifyIfMatchEvent combines these to show a notification or send an analytics event, and then
 * records the notification time. setEntry must run before getId or any notify path, because they
 * read entry.
 */
package li.yapp.sdk.model;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLISO8601Date;

public class YLBeacon {
    
    private static final String TAG = YLBeacon.class.getSimpleName();
    /**
     * detectHistory keeps only this many latest results, and isEntering needs exactly this many
     * trues in a row.
     */
    public static final int DETECT_QUEUE_SIZE = 3;
    
    public String accountId;
    public String applicationId;
    public int number = 0;
    public UUID uuid;
    public boolean hasMajor = false;
    public boolean hasMinor = false;
    public int major;
    public int minor;
    public int region = 0;
    public int eventEnter = 0;
    public int frequency = 0;
    public List<YLISO8601Date> disturbDates = new ArrayList<YLISO8601Date>();
    public boolean useHeatmap = false;
    public int status = 1;
    public boolean canDetect = false;
    public boolean canDetectRegion = false;
    /**
     * -128 is the floor; updateRssi only raises the value until resetRssi restores it.
     */
    public int rssi = -128;
    public int lastTransition;
    /**
     * -1 means not yet computed; canNotify fills it once and reuses it afterwards.
     */
    int notifyIntervalSeconds = -1;

    /**
     * Set whenever an update sees a reportable change; only init clears it, so it accumulates
     * across updates.
     */
    private boolean transitionChanged = false;
    // 最後に通知した時点のUNIX時間。
    public long lastNotifiedAt = 0;
    /**
     * True until the first detect call; init sets it back.
     */
    private boolean finding = true;
    
    LinkedList<Boolean> detectHistory;
    // trueなら次のgetFenceTransitionで遷移を更新する
    private boolean needsTransitionUpdate = true;
    
    YLNotifier notifier;
    
    private YLNotifyNotificationJSON.Entry entry;
    
    Tracker tracker;
    
    Context context;
    
    /**
     * status starts at 1, the ENTER value, and is later set to DWELL or OUT; lastTransition may
     * hold any of these values.
     */
    public static final int BEACONFENCE_TRANSITION_NONE = 0;
    public static final int BEACONFENCE_TRANSITION_ENTER = 1;
    public static final int BEACONFENCE_TRANSITION_LEAVE = 2;
    public static final int BEACONFENCE_TRANSITION_DWELL = 3;
    public static final int BEACONFENCE_TRANSITION_OUT = 4;
    
    public YLBeacon(Context context) {
        this.detectHistory = new LinkedList<Boolean>();
        this.context = context;
        notifier = YLNotifier.getInstance(context);
    }
    
    /**
     * Indexes 2 to 4 must exist and ids[2] must contain "-", or an ArrayIndexOutOfBoundsException
     * is thrown. split drops trailing empty fields, so ids[5] and ids[6] exist only if that or a
     * later field is non-empty.
     */
    public void parseId(String id) {
        // colon separated: [2] account-application id, [3] number, [4] uuid, [5] major, [6] minor, [7] region, [8] eventEnter
        String[] ids = id.split(":");
        
        // The account id is the part before the first "-" and the application id the part after
        // it; any further parts are ignored.
        String[] appid = ids[2].split("-");
        accountId = appid[0];
        applicationId = appid[1];
        
        number = 0;
        if (!ids[3].isEmpty())
            number = Integer.parseInt(ids[3]);
        
        // UUID.fromString throws IllegalArgumentException if the field is not a valid UUID.
        uuid = UUID.fromString(ids[4]);
        
        // hasMajor, hasMinor, region and eventEnter are only assigned here, never reset, so values
        // from an earlier parse remain when these fields are empty.
        if (ids.length > 5 && !ids[5].isEmpty()) {
            hasMajor = true;
            major = Integer.parseInt(ids[5]);
        }
        
        if (ids.length > 6 && !ids[6].isEmpty()) {
            hasMinor = true;
            minor = Integer.parseInt(ids[6]);
        }
        
        if (ids.length > 7) {
            if (!ids[7].isEmpty()) {
                region = Integer.parseInt(ids[7]);
            }
        }
        
        if (ids.length > 8) {
            if (!ids[8].isEmpty()) {
                eventEnter = Integer.parseInt(ids[8]);
            }
        }
    }
    
    /**
     * Throws NullPointerException until setEntry has stored an entry.
     */
    public String getId() {
        return entry.id;
    }
    
    /**
     * Keeps the maximum since the last reset: from -70, an update of -60 gives -60, and a
     * following update of -80 leaves -60.
     */
    public void updateRssi(int new_rssi) {
        if (this.rssi < new_rssi) {
            this.rssi = new_rssi;
        }
    }
    
    public void resetRssi() {
        this.rssi = -128;
    }
    
    /**
     * entry must be non-null, because parseId(entry.id) runs before the check below.
     */
    public void setEntry(final YLNotifyNotificationJSON.Entry entry) {
        this.entry = entry;
        parseId(entry.id);
        
        if (this.entry != null) {
            // disturbDates is rebuilt on each call, while frequency and useHeatmap change only
            // when a matching category is present.
            disturbDates.clear();
            
            if (this.entry.category.size() > 0) {
                if (!this.entry.id.isEmpty()) {
                    for (YLCategory category : this.entry.category) {
                        String key = category._term;
                        String scheme = category._scheme;
                        if (key.isEmpty() || scheme.isEmpty()) {
                            continue;
                        }
                        
                        if (key.isEmpty()) {
                            continue;
                        }
                        
                        // Only a relative ISO 8601 value sets frequency, converted to seconds.
                        if (scheme.endsWith("/ns/notification?frequency")) {
                            YLISO8601Date date = YLISO8601Date.parse(key);
                            if (date.isRelative()) {
                                this.frequency = date.getRelativeSeconds();
                            }
                        } else if (scheme.endsWith("/ns/notification?do-not-disturb")) {
                            
                            // Only a key with exactly one "/", a start/end interval, is kept as a
                            // do-not-disturb range.
                            if (key.split("/").length == 2) {
                                disturbDates.add(YLISO8601Date.parse(key));
                            }
                        } else if (scheme.endsWith("/ns/ibeacon?heatmap")) {
                            // A term of 1 turns heatmap on and any other integer turns it off; a
                            // non-numeric term throws NumberFormatException.
                            useHeatmap = (Integer.parseInt(key) == 1);
                        }
                    }
                }
            }
        }
    }
    
    public void detect(boolean detect) {
        // The oldest result is dropped past three: [T,T,F] followed by detect(true) becomes
        // [T,F,T].
        this.detectHistory.add(detect);
        if (detectHistory.size() > DETECT_QUEUE_SIZE) {
            detectHistory.remove();
        }
        // 1回でも反応があったら finding終了
        this.finding = false;
    }
    
    public boolean isFinding() {
        return this.finding;
    }
    
    //! 同じ状態が3回以上続いていたらtrue
    public boolean isEntering() {
        // It takes DETECT_QUEUE_SIZE detections in a row; a shorter history is not entering.
        if (this.status == BEACONFENCE_TRANSITION_DWELL || detectHistory.size() < DETECT_QUEUE_SIZE) {
            return false;
        }
        
        // Any false in the full-size history means not entering.
        for (int i = 0; i < detectHistory.size(); i++) {
            if (!detectHistory.get(i)) {
                return false;
            }
        }
        return true;
    }
    
    //! 検出履歴がすべて未検出ならtrue
    public boolean isLeaveing() {
        // 既にLeaveだったら更新したくない
        if (this.status == BEACONFENCE_TRANSITION_OUT) {
            return false;
        }
        // An empty history has no true entry, so it counts as leaving unless status is already
        // OUT.
        for (int i = 0; i < detectHistory.size(); i++) {
            // 検出しているものがある
            if (detectHistory.get(i)) {
                return false;
            }
        }
        return true;
    }
    
    public void forceLeave() {
        // status and lastTransition become OUT directly; needsTransitionUpdate is untouched, so
        // getFenceTransition keeps returning OUT until resetTransition.
        this.transitionChanged = true;
        this.status = BEACONFENCE_TRANSITION_OUT;
        this.lastTransition = BEACONFENCE_TRANSITION_OUT;
    }
    
    /**
     * Recomputes at most once per resetTransition (and once initially); other calls return the
     * cached lastTransition.
     */
    public int getFenceTransition() {
        if (needsTransitionUpdate) {
            needsTransitionUpdate = false;
            updateFenceTransition();
        }
        return this.lastTransition;
    }
    
    public void updateFenceTransition() {
        int transition = BEACONFENCE_TRANSITION_NONE;
        // ENTER is reported once, when the last DETECT_QUEUE_SIZE detections are all true. status
        // then becomes DWELL, so later updates report DWELL.
        if (isEntering() && status != BEACONFENCE_TRANSITION_DWELL) {
            // Trace: history [T,T,T] with status 1 gives ENTER and status DWELL; on the next
            // update isEntering is false because of DWELL, and since lastTransition is ENTER the
            // DWELL branch flags a change and reports DWELL.
            this.transitionChanged = true;
            status = BEACONFENCE_TRANSITION_DWELL;
            transition = BEACONFENCE_TRANSITION_ENTER;
        } else if (isLeaveing() && status != BEACONFENCE_TRANSITION_OUT) {
            // A beacon that has never reported a transition becomes OUT silently, without flagging
            // a change; otherwise LEAVE is reported and flagged.
            if (lastTransition == BEACONFENCE_TRANSITION_NONE) {
                // 出た後はこのルートを通る
                status = BEACONFENCE_TRANSITION_OUT;
                transition = BEACONFENCE_TRANSITION_OUT;
            } else {
                this.transitionChanged = true;
                status = BEACONFENCE_TRANSITION_OUT;
                transition = BEACONFENCE_TRANSITION_LEAVE;
            }
        } else {
            // ステータス変わってなかったらtransitionはStayだがnotifyはしない
            if (status == BEACONFENCE_TRANSITION_DWELL) {
                // 直前どうだったか
                if (lastTransition != BEACONFENCE_TRANSITION_DWELL) {
                    // Flags the first DWELL after a different transition, so that move is seen as
                    // a change.
                    this.transitionChanged = true;
                }
                transition = BEACONFENCE_TRANSITION_DWELL;
            } else {
                // 直前どうだったか
                if (lastTransition != BEACONFENCE_TRANSITION_NONE && lastTransition != BEACONFENCE_TRANSITION_OUT) {
                    // Falling back to OUT counts as a change only when the previous transition was
                    // ENTER, LEAVE or DWELL.
                    this.transitionChanged = true;
                }
                transition = BEACONFENCE_TRANSITION_OUT;
            }
        }
        lastTransition = transition;
    }
    
    public void resetTransition() {
        needsTransitionUpdate = true;
    }
    
    public int getRegionStatus() {
        // Bands: above -40 is 1, above -60 up to -40 is 2, otherwise 3; for example -50 gives 2
        // and the initial -128 gives 3.
        if (rssi > -40)
            return 1;
        else if (rssi > -60)
            return 2;
        else
            return 3;
    }
    
    public void init() {
        // Only finding and the change flag are reset; history, status and lastTransition keep
        // their values.
        finding = true;
        transitionChanged = false;
    }
    
    public void setCanDetectRegion(boolean flg) {
        this.canDetectRegion = flg;
    }
    
    public boolean statusChanged() {
        // Forces any pending computation, then reports the change flag accumulated since the last
        // init.
        getFenceTransition();
        return transitionChanged;
        
    }
    
    public boolean canNotify() {
        boolean res = true;
        
        // Region detectors return false while canDetectRegion is false; other beacons get the
        // notifier's answer for the "ibeacon" kind and this id.
        if (isRegionDetector() && !canDetectRegion) {
            res = false;
        } else {
            // 通知間隔でチェック
            final YLNotifier notifier = this.notifier;
            final String id = getId();
            // The interval is fixed on first use: a category frequency wins, otherwise the
            // resource value divided by 1000, so later frequency changes do not affect it.
            if(notifyIntervalSeconds == -1) {
                if(frequency > 0) {
                    notifyIntervalSeconds = frequency;
                }
                else {
                    // Integer division truncates, for example 60000 gives 60 and 1500 gives 1.
                    notifyIntervalSeconds = (context.getResources().getInteger(R.integer.beacon_next_notify_interval)) / 1000;
                }
            }
            
            return notifier.isNotDisturbedAndSetLastNotify("ibeacon", id, notifyIntervalSeconds, disturbDates, true);
        }
        
        return res;
    }
    
    public boolean isRegionDetector() {
        return region != 0;
    }
    
    private void notifyBeacon() {
        notifier.notifyBeaconMessage(entry);
        trackEvent("iBeacon", "通知", entry.summary);
    }
    
    private String buildEventKey() {
        // Key shape is title:uuid:major:minor: with empty fields when major or minor are absent,
        // for example "Shop:<uuid>:1::", to which ENTER or EXIT is appended.
        return entry.title + ":"
               + uuid.toString() + ":"
               + (hasMajor ? major : "") + ":"
               + (hasMinor ? minor : "") + ":";
    }
    
    public synchronized Tracker getTracker() {
        // Returns null when the tracking id resource is empty; otherwise one tracker is created
        // lazily and reused.
        String id = this.context.getString(R.string.ga_trackingId);
        if (id.isEmpty()) {
            return null;
        }
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(id);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
    
    public void trackEvent(String category, String action, String label) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.send(YLGoogleAnalytics.createBuilder(category, action, label).build());
        }
    }
    
    public void notifyIfMatchEvent() {
        if (canNotify() && entry != null) {
            if (region == 0) {
                // Detector
                // ステータス変わっていたら通知
                int transition = getFenceTransition();
                // ステータスが変更されてないときは何もしない
                if (!statusChanged()) {
                    return;
                }
                
                // Skips only when eventEnter is NONE and the transition is DWELL; inside, action
                // is taken only when eventEnter and the transition are both ENTER or both LEAVE.
                if (eventEnter != BEACONFENCE_TRANSITION_NONE || transition != BEACONFENCE_TRANSITION_DWELL) {
                    if (eventEnter == BEACONFENCE_TRANSITION_ENTER && transition == BEACONFENCE_TRANSITION_ENTER) {
                        // Enter
                        if (useHeatmap) {
                            trackEvent("iBeacon", buildEventKey() + "ENTER", YLISO8601Date.currentString());
                        } else {
                            notifyBeacon();
                        }
                    } else if (eventEnter == BEACONFENCE_TRANSITION_LEAVE && transition == BEACONFENCE_TRANSITION_LEAVE) {
                        // Leave
                        if (useHeatmap) {
                            trackEvent("iBeacon", buildEventKey() + "EXIT", YLISO8601Date.currentString());
                        } else {
                            notifyBeacon();
                        }
                    }
                }
            } else {
                // RegionDetector
                // rssiで通知
                int regionStatus = getRegionStatus();
                // The configured region value must match the current RSSI band for a notification
                // to be sent.
                if (region == 1 && regionStatus == 1) {
                    notifyBeacon();
                } else if (region == 2 && regionStatus == 2) {
                    notifyBeacon();
                } else if (region == 3 && regionStatus == 3) {
                    notifyBeacon();
                }
            }
            // Stored whenever canNotify passes with an entry present, even when no notification
            // was sent, but not after the early return for an unchanged status.
            long now = System.currentTimeMillis();
            YLDefaultManager.getInstance(context).setLastNotificationTime("ibeacon", getId(), now);
        }
    }
}
