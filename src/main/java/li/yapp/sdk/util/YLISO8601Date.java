/*
 * Turns schedule strings into one of four shapes and answers questions about them. The shapes are
 * a plain count of seconds ("remain"), an hour offset written "P<n>H" ("relative"), a "from/to"
 * pair parsed recursively ("term"), or an absolute or time-of-day timestamp. inRange combines a
 * term's two halves to test whether an instant falls inside it. The getDateString methods and
 * remainToString format dates and millisecond durations for display. The public static locale is
 * shared by every parse and format here.
 */
package li.yapp.sdk.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import li.yapp.sdk.R;

import org.joda.time.Duration;

public class YLISO8601Date {
    private static final String simpleName = YLISO8601Date.class.getSimpleName();
    static public Locale locale = Locale.JAPAN;
    private Date date;
    private boolean relative = false;
    private int relativeSeconds = 0;
    private boolean term = false;
    private YLISO8601Date from;
    private YLISO8601Date to;
    private boolean dateOnly = false;
    private boolean remainFlag = false;
    /**
     * Stored in milliseconds, while relativeSeconds is in seconds.
     */
    private long remain = 0;
    public final static int TIMEFORMAT_DATE = 1;
    public final static int TIMEFORMAT_INPUT_FORMAT = 2;


    private YLISO8601Date() {}
    public static YLISO8601Date parse(String input) {
        // タイムゾーンの「+09:00」を「+0900」の形にして解析できるようにする
        Pattern replacePattern = Pattern.compile("([+-]\\d{2}):(\\d{2})$");
        Matcher replaceMatcher = replacePattern.matcher(input);
        // Only an offset at the very end is rewritten, but a "from/to" term is safe: each half is
        // passed back through parse and gets its own rewrite.
        input = replaceMatcher.replaceFirst("$1$2");


        YLISO8601Date result = new YLISO8601Date();
        Pattern remainPattern = Pattern.compile("^([0-9]+)$");
        Pattern relativePattern = Pattern.compile("P([0-9]+)H");
        Matcher remainMatcher = remainPattern.matcher(input);
        Matcher relativeMatcher = relativePattern.matcher(input);
        if (remainMatcher.matches()) {
            String remainString = remainMatcher.group(1);
            // Input "90" gives remain = 90000 ms. Digits too long for a long throw
            // NumberFormatException, which is not caught here.
            result.remain = Long.parseLong(remainString) * 1000;
            result.remainFlag = true;
        } else if (relativeMatcher.matches()) {
            // 相対日付かどうか
            result.relative = true;
            try {
                // "P3H" gives 3 * 3600 = 10800 seconds. matches() needs the whole string to be P,
                // digits and H, so "PT3H" falls through to date parsing.
                result.relativeSeconds = Integer.parseInt(relativeMatcher.group(1)) * 60 * 60;
            }catch(NumberFormatException e) {
                result.relativeSeconds = 0;
            }
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", locale);
            // ISO8601形式の期間かどうか
            String[] inputs = input.split("/");
            // split drops trailing empty strings, so "a/" yields one part and "a/b/c" yields
            // three; both go on to the single-date branch, where the parse fails.
            if (inputs.length == 2) {
                result.term = true;
                result.from = YLISO8601Date.parse(inputs[0]);
                result.to = YLISO8601Date.parse(inputs[1]);
            } else {
                inputs = input.split("T");
                if (inputs.length == 1) {
                    // Set for any input with no 'T', which is in practice a time of day such as
                    // "22:00:00+0900"; inRange later moves such a start onto the checked day.
                    result.dateOnly = true;
                }
                try {
                    // sdfでパースできるかどうか
                    result.date = sdf.parse(input);
                } catch (ParseException e) {
                    // 現在の時刻を取得
                    Date date = new Date();
                    SimpleDateFormat prefixDateSdf = new SimpleDateFormat("yyyy-MM-dd'T'", locale); // 現在の日付を取得
                    String prefixDate = prefixDateSdf.format(date);
                    try {
                        // A time-only input gets today's date prepared in front, for example
                        // "10:30:00+0900" becomes "<today>T10:30:00+0900".
                        result.date = sdf.parse(prefixDate + input);
                    } catch (ParseException e2) {
                        // If both attempts fail, date stays null, and inRange treats a term
                        // containing that half as not in range.
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static String currentString() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", locale);
        return sdf.format(now);
    }


    public Date getDate() {
        return this.date;
    }

    public YLISO8601Date getFrom() {
        return this.from;
    }
    public YLISO8601Date getTo() {
        return this.to;
    }
    public long getRemain() {
        return this.remain;
    }
    /**
     * Wraps a bare Date so it can use the instance formatting path.
     */
    public static String getDateString(Date date, int timeFormat) {
        YLISO8601Date d = new YLISO8601Date();
        d.date = date;
        return d.getDateString(timeFormat);
    }

    public String getDateString(int timeFormat) {
        return this.getDateString(timeFormat, "yyyy-MM-dd HH:mm");
    }

    /**
     * A timeFormat other than the two constants returns null. TIMEFORMAT_DATE ignores inputFormat.
     */
    public String getDateString(int timeFormat, String inputFormat) {
        String str = null;
        switch(timeFormat) {
            case YLISO8601Date.TIMEFORMAT_DATE:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
                str = sdf.format(this.date);
                break;
            case TIMEFORMAT_INPUT_FORMAT:
                SimpleDateFormat sdf2 = new SimpleDateFormat(inputFormat, locale);
                str = sdf2.format(this.date);
                break;
        }
        return str;
    }

    public boolean isRelative() {
        return this.relative;
    }
    public int getRelativeSeconds() {
        return this.relativeSeconds;
    }
    public boolean isTerm() {
        return this.term;
    }

    public boolean isRemain() {
        return this.remainFlag;
    }

    /**
     * Returns true only for a term whose start is an absolute, non-term time and whose end is
     * either absolute or an hour offset from the start. Both ends count as inside, because after()
     * and before() are strict.
     */
    public boolean inRange(Date date) {
        boolean result = false;
        if (this.from != null && this.to != null) {
            if (!this.from.isTerm() && !this.to.isTerm() && !this.from.isRelative()
                    && this.from.date != null && (this.to.isRelative() || this.to.date != null)) {
                // 相対表示ではない込み
                if (this.from.dateOnly) {
                    // dateの書き換え
                    Date fromDate = this.from.date;
                    Calendar calDate = Calendar.getInstance();
                    Calendar calFrom = Calendar.getInstance();
                    calDate.setTime(date);
                    calFrom.setTime(fromDate);
                    calFrom.set(Calendar.YEAR, calDate.get(Calendar.YEAR));
                    calFrom.set(Calendar.MONTH, calDate.get(Calendar.MONTH));
                    calFrom.set(Calendar.DATE, calDate.get(Calendar.DATE));
                    // Example: start time 22:00 checked against 01:00. Today's 22:00 is after
                    // 01:00, so the start moves back to yesterday 22:00 and the 01:00 instant can
                    // still fall inside an overnight window.
                    if (calFrom.after(calDate)) {
                        calFrom.add(Calendar.DATE, -1);
                    }

                    // This overwrites the stored start, so getFrom() sees the shifted date
                    // afterwards. The next call resets the year, month and day again and keeps
                    // only the time of day.
                    this.from.date = calFrom.getTime();
                }

                if (this.from.date.after(date)) {
                    // 開始時刻の方が後
                    // 何もしない
                } else {
                    // 終了時刻の判定
                    boolean inActivePeriod = true;
                    if (this.to.isRelative()) {
                        // 終了時刻が相対である
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(this.from.date);
                        // A start of 22:00 with "P3H" gives an end of 01:00 the next day.
                        cal.add(Calendar.SECOND, this.to.getRelativeSeconds());
                        Date toDate = cal.getTime();
                        if (toDate.before(date)) {
                            inActivePeriod = false;
                        }
                    } else {
                        // 終了時刻が絶対である
                        if (this.to.date.before(date)) {
                            inActivePeriod = false;
                        }
                    }

                    if (inActivePeriod) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    @Override
    public String toString() {
        // Nested from/to halves print through their own toString, so a term shows both halves in
        // full.
        List<String> args = new ArrayList<String>();
        if (this.from != null) {
            args.add("from = " + this.from);
        }
        if (this.to != null) {
            args.add("to = " + this.to);
        }
        if (this.date != null) {
            args.add("date = " + this.date);
        }
        if (this.relative) {
            args.add("relativeSecond = " + this.relativeSeconds);
        }
        return "<" + "YLISO8601Date " + YLStringUtil.join(args.toArray(new String[args.size()]), ",")+ " >";
    }

    /**
     * The date argument is a duration in milliseconds. Each unit is taken modulo the next larger
     * one: 90061000 ms gives 1 day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 90061 - 90060 = 1
     * second. Leftover milliseconds are dropped.
     */
    static public String remainToString(Context context, long date) {
        Duration duration = Duration.millis(date);
        long day = duration.getStandardDays();
        long hour = duration.getStandardHours() - (duration.getStandardDays() * 24);
        long minute = duration.getStandardMinutes() - (duration.getStandardHours() * 60);

        long second = ((duration.getMillis() / 1000) - ((duration.getStandardMinutes() * 60)));

        String dayStr = String.format(Locale.US,"%d",day);
        String hourStr = String.format(Locale.US,"%02d",hour);
        String minuteStr = String.format(Locale.US,"%02d",minute);
        String secondStr = String.format(Locale.US,"%02d",second);

        // The minutes-and-seconds form is the default. It is replaced by the days-only form when
        // at least one day remains, otherwise by the hours form when at least one hour remains.
        String result = context.getString(R.string.remaining_time_format3, minuteStr, secondStr);
        if (day > 0) {
            result = context.getString(R.string.remaining_time_format1, dayStr);
        } else if (hour > 0){
            result = context.getString(R.string.remaining_time_format2, hourStr, minuteStr, secondStr);
        }
        return result;
    }
}
