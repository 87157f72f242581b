/*
 * Models one coupon's per-user state (used or not, last-used and updated times, whether it came
 * from the stored list) and decides from an expiration value and a reference time whether the
 * coupon has ended or is outside its term. Setters that change used, favorite, last-used or
 * availability state call update(), which passes the whole object to the manager to rewrite the
 * stored list, but only while the coupon is available. currentDate is transient and stays 0 until
 * set, so the manager's buildCoupon sets it before calling setExpiration, setConsumable and
 * setAvailableToGetNew, in that order.
 */
package li.yapp.sdk.model;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import li.yapp.sdk.R;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLISO8601Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

/**
 * クーポン情報
 *
 */
public class YLCoupon implements Serializable {
    private static final String TAG = YLCoupon.class.getSimpleName();

    private String id;
    private boolean used;
    /**
     * True only after setSaved, which the list reader calls for each coupon it loads; being
     * transient, a coupon is new again if serialized and not read back through the list reader.
     */
    private transient boolean saved;
    private long lastUsedDate;
    private long updatedDate;
    /**
     * Reference time in milliseconds for every expiry comparison; transient, so it reads 0 after
     * loading until the manager sets it.
     */
    private transient long currentDate;
    private String expiredMessage;
    /**
     * Serialized, unlike expiration, and compared against the system clock rather than
     * currentDate.
     */
    private DateTime displayablePeriod;
    /**
     * Transient, so a coupon read from the file has no expiration until setExpiration runs again;
     * until then isEnd only checks displayablePeriod.
     */
    private transient YLISO8601Date expiration;
    private transient boolean availableToGetNew = false;
    /**
     * Transient, so deserialized coupons need setManager before isFavorited, setFavorite or
     * update, which all dereference it.
     */
    private transient YLCouponManager manager;

    public void setManager(YLCouponManager _manager) {
        this.manager = _manager;
    }

    public YLCoupon(YLCouponManager _manager, String _id, boolean _used, long _lastUsedDate, long _updatedDate, boolean _saved) {
        this.manager = _manager;
        this.id = _id;
        this.used = _used;
        this.lastUsedDate = _lastUsedDate;
        this.updatedDate = _updatedDate;
        this.saved = _saved;
    }

    public String getId() {
        return id;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
        update();
    }

    /**
     * Favorite state is kept in YLFavorite by coupon id, not in this object.
     */
    public boolean isFavorited() {
        return YLFavorite.getInstance(manager.context, id).has();
    }

    /**
     * The parent is passed on to the favorite store; update() then rewrites this coupon's stored
     * entry.
     */
    public void setFavorite(RequestCacheObservable parent, boolean favorite) {
        if(favorite) {
            YLFavorite.getInstance(manager.context, id).save(parent);
        } else {
            YLFavorite.getInstance(manager.context, id).delete(parent);
        }
        update();
    }

    public long getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastusedDate(Date lastUsedDate) {
        setLastusedDate(lastUsedDate.getTime());
    }

    public void setLastusedDate(long lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
        update();
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        setUpdatedDate(updatedDate.getTime());
    }

    /**
     * Unlike the other setters this does not call update(), so the value reaches storage only with
     * the next update, such as setAvailableToGetNew in buildCoupon.
     */
    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public boolean isNew() {
        return !saved;
    }

    public void setSaved() {
        saved = true;
    }

    /**
     * Coupons loaded from storage are always available; new ones only once availableToGetNew is
     * true.
     */
    public boolean isAvailable() {
        return !isNew() || isAvailableToGetNew();
    }

    /**
     * A new coupon that is not available is never written, so it is not stored until the feed
     * marks it available.
     */
    public void update() {
        if(isAvailable()) {
            manager.updatePreference(this);
        }
    }

    /**
     * Checks the displayable period against the real clock first, then one of three expiration
     * kinds: a term with an end date, a countdown, or a single fixed date.
     */
    public boolean isEnd() {
        if(null != displayablePeriod && displayablePeriod.isBefore(DateTimeUtils.currentTimeMillis())) {
            return true;
        }

        // A coupon without an expiration does not end.
        if (expiration == null) {
            return false;
        }
        if(expiration.isTerm()) {
            YLISO8601Date to = expiration.getTo();
            // A term with no end date counts as ended; the comparison is inclusive, so currentDate
            // exactly equal to the end time is already ended.
            return to == null || currentDate >= to.getDate().getTime();
        } else if (expiration.isRemain()) {
            return getRemain() <= 0;
        } else {
            return expiration.getDate() == null || expiration.getDate() == null ||
                    currentDate >= expiration.getDate().getTime();
        }
    }

    /**
     * Out of term means ended or not yet started; the start comparison is inclusive, so
     * currentDate equal to the start time still counts as out of term.
     */
    public boolean isOutOfTerm() {
        if (isEnd()) {
            return true;
        }
        if(expiration != null && expiration.isTerm()) {
            YLISO8601Date from = expiration.getFrom();
            return from != null ? currentDate <= from.getDate().getTime() : false;
        }
        return false;
    }

    public void setAvailableToGetNew(boolean available) {
        this.availableToGetNew = available;
        // Calling update() after the flag is set lets a new coupon that just became available get
        // written here.
        update();
    }

    public boolean isAvailableToGetNew() {
        return availableToGetNew;
    }

    /**
     * Remaining milliseconds are the stored countdown minus the time elapsed since updatedDate,
     * clamped at 0; expiration must be non-null. Example: remain 86,400,000, updatedDate 1,000,
     * currentDate 3,601,000 gives 86,400,000 − 3,600,000 = 82,800,000.
     */
    public long getRemain() {
        if(expiration.isRemain()) {
            long remain = expiration.getRemain();
            remain = remain - (currentDate - getUpdatedDate());
            return remain > 0 ? remain : 0;
        } else {
            return 0;
        }
    }

    public void setCurrentDate(Date currentDate) {
        setCurrentDate(currentDate.getTime());
    }

    public void setCurrentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    public void setExpiredMessage(String message) {
        this.expiredMessage = message;
    }

    public String getExpiredMessage() {
        return expiredMessage;
    }

    /**
     * expiration is assigned first because the isEnd and getRemain calls below read it; for term
     * and countdown kinds the message is only set while not ended, so an ended coupon keeps any
     * earlier message.
     */
    public void setExpiration(Context context, YLISO8601Date date) {
        this.expiration = date;
        YLISO8601Date from;
        YLISO8601Date to;
        Locale locale = Locale.JAPAN;
        if(date.isTerm()) {
            from = date.getFrom();
            to = date.getTo();
            if(from != null && to != null && !isEnd()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
                setExpiredMessage(context.getString(R.string.coupon_remain_term, sdf.format(from.getDate()), sdf.format(to.getDate())));
            }
        } else if(date.isRemain()) {
            if(!isEnd()) {
                // Strictly more than a day shows whole days, e.g. 200,000,000 ms gives 2; exactly
                // 86,400,000 ms falls to the branch below and shows 24 hours 0 minutes 0 seconds.
                if (getRemain() > 1000L * 60 * 60 * 24) {
                    int day = (int) (getRemain() / (1000L * 60 * 60 * 24));
                    setExpiredMessage(context.getString(R.string.coupon_remain_days, day));
                } else {
                    // Example: 3,725,000 ms is 3,725 s, giving 1 hour, 2 minutes and 5 seconds.
                    long remain = getRemain() / 1000;
                    int hours = (int) (remain / (60 * 60));
                    int minutes = (int) ((remain % (60 * 60)) / 60);
                    int seconds = (int) ((remain % (60 * 60)) % 60);
                    setExpiredMessage(context.getString(R.string.coupon_remain_hours, hours, minutes, seconds));
                }
            }
        } else {
            // A fixed date is shown as formatted date-time text without a string resource.
            if(date.getDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
                setExpiredMessage(sdf.format(date.getDate()));
            }
        }
    }

    public void setDisplayablePeriod(DateTime displayablePeriod) {
        this.displayablePeriod = displayablePeriod;
    }

    public DateTime getDisplayablePeriod() {
        return displayablePeriod;
    }

    public void setConsumable(int consumable) {
        // Only a used coupon whose consumable value has bit 0 clear can be reset; 2 gives 2 & 1 =
        // 0 and qualifies, while 1, 3 or −1 keep it used.
        if(isUsed() && (consumable & 1) <= 0) {
            Date now = new Date();
            if (getLastUsedDate() + 1000L * 60 * 60 * 12 < now.getTime()) { // 12時間経過していれば自動的に再利用可能にする
                // The age check uses the wall clock, not currentDate; setUsed and setLastusedDate
                // each call update(), so a reset writes the list twice.
                setUsed(false);
                setLastusedDate(0);
                // Later isEnd and getRemain calls then measure from now instead of the feed time.
                setCurrentDate(now);
            }
        }
    }
}
