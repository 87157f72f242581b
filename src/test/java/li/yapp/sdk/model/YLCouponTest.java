/*
 * Checks when a YLCoupon counts as ended, out of its term or used. Each coupon is built through
 * one YLCouponManager and judged at a set time, so results do not depend on the clock, except the
 * used-coupon test, which works from the current time.
 */
package li.yapp.sdk.model;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import li.yapp.sdk.util.YLISO8601Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When a coupon ends, by a term, a time left or a date, and when a used coupon may be used again.
 */
@RunWith(RobolectricTestRunner.class)
public class YLCouponTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final YLCouponManager manager = new YLCouponManager(context);

    /** A coupon judged at the feed's time, now. */
    private YLCoupon coupon(String id, long updated, long now, String expiration) {
        // Built unused, with updated as the arrival time that a time-left expiration counts from.
        YLCoupon coupon = new YLCoupon(manager, id, false, 0, updated, true);
        coupon.setCurrentDate(now);
        if (expiration != null) {
            // The expiration may be a start/end term, a number of seconds or a single date.
            coupon.setExpiration(context, YLISO8601Date.parse(expiration));
        }
        return coupon;
    }

    private static long at(String date) {
        // Epoch milliseconds of an ISO 8601 date.
        return YLISO8601Date.parse(date).getDate().getTime();
    }

    @Test
    public void aTermEndsAfterItsEndAndHasNotBegunBeforeItsStart() {
        String term = "2018-04-01T00:00:00+09:00/2018-04-30T23:59:59+09:00";
        YLCoupon within = coupon("t1", 0, at("2018-04-10T12:00:00+09:00"), term);
        assertFalse(within.isEnd());
        assertFalse(within.isOutOfTerm());
        YLCoupon before = coupon("t2", 0, at("2018-03-31T12:00:00+09:00"), term);
        assertFalse(before.isEnd());
        assertTrue(before.isOutOfTerm());
        // One second past the term's end, so the coupon has ended.
        assertTrue(coupon("t3", 0, at("2018-05-01T00:00:00+09:00"), term).isEnd());
    }

    @Test
    public void timeLeftCountsFromTheCouponsArrival() {
        long arrived = at("2018-04-01T10:00:00+09:00");
        // 7200 seconds: two hours.
        assertFalse(coupon("r1", arrived, arrived + HOUR, "7200").isEnd());
        // Exactly two hours after arrival already counts as ended, as the date itself does below.
        assertTrue(coupon("r2", arrived, arrived + 2 * HOUR, "7200").isEnd());
    }

    @Test
    public void aDateEndsTheCouponAndNoExpirationNeverDoes() {
        assertFalse(coupon("d1", 0, at("2018-02-28T00:00:00+09:00"), "2018-03-01T00:00:00+09:00").isEnd());
        assertTrue(coupon("d2", 0, at("2018-03-01T00:00:00+09:00"), "2018-03-01T00:00:00+09:00").isEnd());
        YLCoupon open = coupon("d3", 0, at("2018-03-01T00:00:00+09:00"), null);
        assertFalse(open.isEnd());
        assertFalse(open.isOutOfTerm());
    }

    @Test
    public void aUsedCouponReturnsAfterTwelveHoursUnlessItIsConsumed() {
        // The used times are set from the real clock, so the twelve-hour window is judged against
        // it.
        long now = System.currentTimeMillis();
        YLCoupon recent = new YLCoupon(manager, "c1", true, now - HOUR, 0, true);
        recent.setConsumable(0);
        assertTrue(recent.isUsed());

        YLCoupon old = new YLCoupon(manager, "c2", true, now - 13 * HOUR, 0, true);
        old.setConsumable(0);
        // 13 hours exceed the twelve-hour window, so the coupon is usable again.
        assertFalse(old.isUsed());

        YLCoupon consumed = new YLCoupon(manager, "c3", true, now - 13 * HOUR, 0, true);
        consumed.setConsumable(1);
        assertTrue(consumed.isUsed());
    }
}
