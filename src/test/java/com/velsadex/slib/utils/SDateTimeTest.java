package com.velsadex.slib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The day and clock rules that the reminders and statistics rest on. */
@RunWith(RobolectricTestRunner.class)
public class SDateTimeTest {

    private static int epoch(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return (int) (c.getTimeInMillis() / 1000);
    }

    @Test
    public void dayNumbersFollowTheLocalDate() {
        int lateEvening = epoch(2026, Calendar.DECEMBER, 17, 23, 59);
        int depoch = SDateTime.getDepoch(lateEvening);
        assertEquals(depoch, SDateTime.getDepoch(epoch(2026, Calendar.DECEMBER, 17, 0, 0)));
        assertEquals(depoch + 1, SDateTime.getDepoch(epoch(2026, Calendar.DECEMBER, 18, 0, 1)));
        assertEquals(epoch(2026, Calendar.DECEMBER, 17, 0, 0), SDateTime.getDayBeginEpoch(depoch));
        assertEquals(1439, SDateTime.getClock(lateEvening));
        assertArrayEquals(new int[]{2026, 12, 17}, SDateTime.getYmdNums(depoch));
    }

    @Test
    public void weeksBeginOnSunday() {
        int thursday = SDateTime.getDepoch(epoch(2026, Calendar.DECEMBER, 17, 12, 0));
        assertEquals(4, SDateTime.getDepochWeekday(thursday));
        int begin = SDateTime.getWeekBeginDepoch(thursday);
        assertEquals(thursday - 4, begin);
        assertEquals(0, SDateTime.getDepochWeekday(begin));
        assertEquals(begin, SDateTime.getWeekBeginDepoch(begin));
        assertEquals("Sun", RuntimeEnvironment.getApplication()
                .getString(SDateTime.getWeekdayNameResId(0)));
        Calendar sunday = Calendar.getInstance();
        sunday.setTimeInMillis(SDateTime.getDayBeginEpoch(begin) * 1000L);
        assertEquals(SDateTime.getWeekdayNameResId(0), SDateTime.getWeekdayNameResId(sunday));
    }

    @Test
    public void datesAndMonthsOfADayNumber() {
        int depoch = SDateTime.getDepoch(epoch(2026, Calendar.DECEMBER, 17, 12, 0));
        assertEquals("2026/12/17", SDateTime.getDateString(depoch, "/"));
        assertTrue(SDateTime.isTimestampSuffix(SDateTime.getTimestampSuffix()));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Early on the 1st in Tokyo it is still the 30th of November in GMT.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals(31, SDateTime.getMonthDayMax(epoch(2026, Calendar.DECEMBER, 1, 5, 0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clockStringsIn12And24HourForms() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        SDateTime.load(context);
        assertEquals("09:05", SDateTime.getClockString(545));
        assertEquals("", SDateTime.getClockString(-1));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("12:30 AM", SDateTime.getClockString(context, 30, true));
        assertEquals("1:00 PM", SDateTime.getClockString(context, 780, true));
    }
}
