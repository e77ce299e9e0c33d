/*
 * Converts between epoch seconds, minutes-of-day clock values and day numbers called depochs
 * (whole days since the epoch for the local calendar date), and formats them as strings. A depoch
 * is made by reading the local year, month and day and setting them again in GMT, and
 * getDayBeginEpoch turns it back into local midnight, so the month, year and next-month helpers
 * run through these two conversions. Weekdays are indexed 0 to 6 from Sunday and kept as a 7-bit
 * mask. The 24-hour preference is cached in static state by load and used when no Context is
 * given.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.velsadex.slib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SDateTime {
    private static final String TAG = "SDateTime";
    private static final boolean DEBUG = false;

    /**
     * Minutes in a day; clock values are minutes since midnight and are reduced modulo this when
     * formatted.
     */
    public static final int CLOCK_VALUE_MAX = 60 * 24;
    public static final int DAY_SECOND = 24 * 60 * 60;
    /**
     * Noon as a clock value; values below it get AM.
     */
    private static final int MID_DAY_CLOCK = 720;

    /**
     * One bit per weekday index 0 to 6, so all seven set is 127.
     */
    public static final int ALL_WEEKDAYS = 0b1111111;

    /**
     * Defaults to 24-hour until load reads the device setting.
     */
    private static boolean sIs24HourFormat = true;

    public static void load(Context context) {
        sIs24HourFormat = DateFormat.is24HourFormat(context);
    }

    public static boolean is24HourFormat() {
        return sIs24HourFormat;
    }

    /**
     * Always an unpadded hour and a two-digit minute with no wrap at a day, so 605 gives "10:05"
     * and 1500 gives "25:00".
     */
    public static String getTimeString(int clockValue) {
        int hour = clockValue / 60;
        int minute = clockValue % 60;
        return "" + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    public static String getClockString(Context context, int clockValue) {
        return getClockString(context, clockValue, true);
    }

    public static String getClockString(int clockValue) {
        return getClockString(null, clockValue, true);
    }

    /**
     * Negative clock values give an empty string. In 24-hour form 65 gives "01:05"; in 12-hour
     * form 780 gives hour 13 % 12 = 1 and "1:00 PM", and 0 maps hour 0 to 12 for "12:00 AM".
     */
    public static String getClockString(Context context, int clockValue, boolean hasAmPm) {
        int hour;
        String format;
        String apm = "";
        if (clockValue >= 0) {
            boolean is24HourFormat = context == null ? is24HourFormat() : DateFormat.is24HourFormat(context);
            if (is24HourFormat) {
                format = "%02d:%02d";
                hour = clockValue % CLOCK_VALUE_MAX / 60;
            } else {
                format = "%d:%02d";
                hour = clockValue % CLOCK_VALUE_MAX / 60 % 12;
                if (hour == 0) {
                    hour = 12;
                }
                if (hasAmPm)
                    apm = clockValue % CLOCK_VALUE_MAX < MID_DAY_CLOCK ? " AM" : " PM";
            }
            return String.format(Locale.getDefault(), format, hour, clockValue % 60) + apm;
        }
        return "";
    }

    /**
     * Returns the local minutes since midnight of an epoch second, the clock value the formatters
     * expect.
     */
    public static int getClock(int epoch) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        log("------------>>> hour: " + hour);
        log("------------>>> min: " + min);
        return hour * 60 + min;
    }

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long ms() {
        return System.currentTimeMillis();
    }

    /**
     * Parses a "yyyy-MM-dd" string as local midnight; null, empty or unparseable input gives 0.
     */
    public static int getEpoch(String dateString) {
        if (dateString != null && !dateString.isEmpty()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            try {
                // String to Calender
                calendar.setTime(df.parse(dateString));
                // Calender to Epoch
                return (int) (calendar.getTimeInMillis() / 1000);
            } catch (ParseException e) {
                log("ParseException: " + e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    public static int getMonthBegin(int epochSec) {
        // An argument of 0 means now, as in the other begin, end and depoch helpers; milliseconds
        // stay set but the division by 1000 drops them.
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        int beginEpoch = (int) (c.getTimeInMillis() / 1000);
        log("getMonthBegin: " + beginEpoch);
        return beginEpoch;
    }

    public static int getMonthEnd(int epochSec) {
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        // Day 1 must be set before the month is added, because the day of month is not reset
        // afterwards; otherwise the 15th would move to the 15th of the next month and the result
        // would fall inside that month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // One second before the next month's first midnight is the current month's last second.
        int endEpoch = ((int) (c.getTimeInMillis() / 1000)) - 1;
        log("getMonthEnd: " + endEpoch);
        return endEpoch;
    }

    /**
     * Counts the days of the month holding epochSec by turning its first and last day into GMT day
     * numbers and differencing them, so a 29-day month starting at day b gives (b + 28) - b + 1 =
     * 29.
     */
    public static int getMonthDayMax(int epochSec) {
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        // The year and month are read in local time, then set again in GMT so the division by
        // DAY_SECOND yields a whole day number.
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        int beginEpochInDay = ((int) (c.getTimeInMillis() / 1000)) / SDateTime.DAY_SECOND;
        log("getMonthBegin: " + beginEpochInDay);

        // Restarts from the original instant in local time, because the first block moved the
        // calendar to day 1 in GMT.
        c.setTimeZone(TimeZone.getDefault());
        c.setTimeInMillis(epochSec * 1000L);
        y = c.get(Calendar.YEAR);
        m = c.get(Calendar.MONTH);
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Adding a month to day 1 and stepping back one day lands on the last day of the month,
        // whatever its length.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        int endEpochInDay = ((int) (c.getTimeInMillis() / 1000)) / SDateTime.DAY_SECOND;
        log("getMonthEnd: " + endEpochInDay);
        return (endEpochInDay - beginEpochInDay) + 1;
    }

    public static int getYearBegin(int epochSec) {
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        int beginEpoch = (int) (c.getTimeInMillis() / 1000);
        log("getYearBegin: " + beginEpoch);
        return beginEpoch;
    }

    public static int getYearEnd(int epochSec) {
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        // Month and day go to the first before the year is added, since only the time fields are
        // reset after it; the result is then next year's first midnight minus one second.
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        int endEpoch = ((int) (c.getTimeInMillis() / 1000)) - 1;
        log("getYearEnd: " + endEpoch);
        return endEpoch;
    }

    /**
     * Zero-based: the first of the month gives 0 and the 15th gives 14.
     */
    public static int getDayOfMonth(int depoch) {
        int begin = getDepoch(getMonthBegin(getDayBeginEpoch(depoch)));
        return depoch - begin;
    }

    /**
     * Zero-based day within the year, the first day giving 0.
     */
    public static int getDayOfYear(int depoch) {
        int begin = getDepoch(getYearBegin(getDayBeginEpoch(depoch)));
        return depoch - begin;
    }

    /**
     * Tells whether two day numbers fall on different days of their months, counting two month-end
     * days as the same; a 31st against the 28th of a 28-day month has offsets 30 and 27 but both
     * are month ends, so false, while the 30th against that 28th gives true.
     */
    public static boolean notSameDayOfMonth(int depoch, int nextDepoch) {
        int epoch = getDayBeginEpoch(depoch);
        int monthBegin = getDepoch(getMonthBegin(epoch));
        int monthEnd = getDepoch(getMonthEnd(epoch));

        epoch = getDayBeginEpoch(nextDepoch);
        int nextMonthBegin = getDepoch(getMonthBegin(epoch));
        int nextMonthEnd = getDepoch(getMonthEnd(epoch));

        return (depoch - monthBegin) != (nextDepoch - nextMonthBegin) &&
               (depoch != monthEnd || nextDepoch != nextMonthEnd);
    }

    public static int getSameDayOfNextMonth(int depoch) {
        int epoch = getDayBeginEpoch(depoch);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch * 1000L);
        // Calendar.add keeps the day inside the next month, so the 31st moves to that month's last
        // day.
        c.add(Calendar.MONTH, 1);
        int nextDepoch = getDepoch((int) (c.getTimeInMillis() / 1000));
        log("getSameDayOfNextMonth: " + nextDepoch);
        return nextDepoch;
    }

    public static int getSameDayOfNextYear(int depoch) {
        int epoch = getDayBeginEpoch(depoch);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch * 1000L);
        // A leap day moves to the 28th of the next February.
        c.add(Calendar.YEAR, 1);
        int nextDepoch = getDepoch((int) (c.getTimeInMillis() / 1000));
        log("getSameDayOfNextYear: " + nextDepoch);
        return nextDepoch;
    }

    /**
     * Local time now as 14 digits, from year down to seconds, the form isTimestampSuffix accepts.
     */
    public static String getTimestampSuffix() {
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyyMMddHHmmss");
        return sdf.format(new Date());
    }

    /**
     * Only the length is checked here; the digits are regrouped as "yyyy-MM-dd HH:mm:ss" and any
     * ParseException from that format gives false.
     */
    public static boolean isTimestampSuffix(String value) {
        if (value == null)
            return false;
        else if (value.length() != 14) {
            return false;
        }
        String year = value.substring(0, 4);
        String monday = value.substring(4, 6);
        String day = value.substring(6, 8);
        String dateString = year + "-" + monday + "-" + day;
        String hour = value.substring(8, 10);
        String minute = value.substring(10, 12);
        String second = value.substring(12, 14);
        String timeString = hour + ":" + minute + ":" + second;
        String fullDateString = dateString + " " + timeString;
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(fullDateString);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static int getWeekdayNameResId(Calendar c) {
        // DAY_OF_WEEK counts from SUNDAY, so Sunday maps to 0 and Saturday to 6.
        return getWeekdayNameResId(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }

    /**
     * Indexes outside 0 to 6 give 0.
     */
    public static int getWeekdayNameResId(int index) {
        switch (index) {
            case 0:
                return R.string.slib_ww0;
            case 1:
                return R.string.slib_ww1;
            case 2:
                return R.string.slib_ww2;
            case 3:
                return R.string.slib_ww3;
            case 4:
                return R.string.slib_ww4;
            case 5:
                return R.string.slib_ww5;
            case 6:
                return R.string.slib_ww6;
        }
        return 0;
    }

    /**
     * Weekday index of depoch 0: the epoch day was a Thursday, index 4 when Sunday is 0.
     */
    private static final int DEPOCH_FIRST_WEEKDAY = 4;
    public static int getDepochWeekday(int depoch) {
        return (depoch + DEPOCH_FIRST_WEEKDAY) % 7;
    }
    public static int getWeekBeginDepoch(int depoch) {
        // Rounds down to the Sunday on or before depoch: for 9, (13 / 7) * 7 - 4 = 3, and 3 has
        // weekday 0. For negative sums the division truncates toward zero and can overshoot, which
        // the next step pulls back by a week, so -6 goes from -4 to -11.
        int beginDepoch = ((depoch + DEPOCH_FIRST_WEEKDAY) / 7) * 7 - DEPOCH_FIRST_WEEKDAY;
        if (beginDepoch > depoch)
            beginDepoch -= 7;
        return beginDepoch;
    }

    /**
     * The month is zero-based as in Calendar; the current time of day is kept in the calendar but
     * dropped by getDepoch, and any exception gives 0.
     */
    public static int getDepoch(int year, int month, int date) {
        int d, e = 0;
        try {
            Calendar c = Calendar.getInstance();
            c.set(year, month, date);
            d = (int) (c.getTimeInMillis() / 1000);
            e = getDepoch(d);
        } catch (Exception exp) {
            log("Exception: " + exp.getMessage());
        }
        return e;
    }

    /**
     * Reads a depoch back in GMT, the zone it was built in, giving year, one-based month and day.
     */
    public static int[] getYmdNums(int depoch) {
        int[] ymd = new int[3];
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.setTimeInMillis(depoch * (long) DAY_SECOND * 1000L);
        ymd[0] = c.get(Calendar.YEAR);
        ymd[1] = c.get(Calendar.MONTH) + 1;
        ymd[2] = c.get(Calendar.DAY_OF_MONTH);
        return ymd;
    }

    /**
     * The local date is read first and the same year, month and day are set in GMT, so the day
     * number follows the local calendar rather than the UTC date of the instant; the time of day
     * left in the fields is dropped by the integer division.
     */
    public static int getDepoch(int epochSec) {
        if (epochSec == 0)
            epochSec = (int) (System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSec * 1000L);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, d);
        int depoch = (int) (c.getTimeInMillis() / 1000 / DAY_SECOND);
        log("depoch " + depoch);
        return depoch;
    }

    /**
     * Inverse of getDepoch: the GMT date of the day number becomes local midnight in epoch
     * seconds. Zero or negative means today, so depoch 0 itself cannot be asked for.
     */
    public static int getDayBeginEpoch(int depoch) {
        if (depoch <= 0)
            depoch = getDepoch(0);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.setTimeInMillis(depoch * (long) DAY_SECOND * 1000L);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        c = Calendar.getInstance();
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    public static String getDateString(int depoch) {
        return getDateString(depoch, true);
    }

    public static String getDateString(int depoch, boolean withZeroPadding) {
        // The depoch becomes local midnight first, because the formatter takes epoch seconds.
        return getDateString(getDayBeginEpoch(depoch), null, withZeroPadding);
    }

    public static String getDateString(int depoch, String line) {
        return getDateString(getDayBeginEpoch(depoch), line, true);
    }

    public static String getDateString(int depoch, String line, boolean withZeroPadding) {
        String pattern;
        // A null separator becomes "-"; "/" without padding gives the pattern "yyyy/M/d".
        if (line == null)
            line = "-";
        if (withZeroPadding)
            pattern = "yyyy" + line + "MM" + line + "dd";
        else
            pattern = "yyyy" + line + "M" + line + "d";
        return getDateStringWithPattern(depoch, pattern);
    }

    public static String getDepochString(int depoch, String pattern) {
        return getDateStringWithPattern(getDayBeginEpoch(depoch), pattern);
    }

    public static String getDateStringWithPattern(int epochSec, String pattern) {
        // A null pattern gives "yyyy-MM-dd"; formatting errors inside the try give an empty
        // string.
        if (pattern == null)
            pattern = "yyyy-MM-dd";
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern(pattern);
        try {
            return sdf.format(((long) epochSec) * 1000L);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    public static boolean chkWeekdayVal(int weekdays, int index) {
        // Bits above the seven weekdays are masked off before testing, and indexes outside 0 to 6
        // give false.
        weekdays &= ALL_WEEKDAYS;
        return index >= 0 && index <= 6 && (weekdays & (1 << index)) != 0;
    }

    private static void log(String s) {
    }

    /**
     * Clearing the only remaining day is refused and returns the set unchanged, so a non-empty set
     * never becomes empty; with 0b0000100, clearing index 2 returns 0b0000100.
     */
    public static int setWeekdayVal(int weekdays, int index, boolean enable) {
        weekdays &= ALL_WEEKDAYS;
        if (index < 0 || index > 6)
            return weekdays;
        int val = enable ? weekdays | (1 << index) : weekdays & ~(1 << index);
        if (val == 0)
            return weekdays;
        else
            return val;
    }

    /**
     * Flips one weekday bit under the same rule: toggling off the last set day leaves it set.
     */
    public static int toggleWeekdayVal(int weekdays, int index) {
        weekdays &= ALL_WEEKDAYS;
        if (index < 0 || index > 6)
            return weekdays;
        int val = (weekdays & (1 << index)) == 0 ?
                weekdays | (1 << index) :
                        weekdays & ~(1 << index);
        if (val == 0)
            return weekdays;
        else
            return val;
    }
}
