package com.renrevex.waterreminder;

import org.junit.rules.ExternalResource;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Puts the device's local time at a chosen minute of the day (and weekday) by moving the default
 * time zone, since the app reads the real clock. As a rule, each test starts at noon and ends on
 * the device's own zone.
 */
final class LocalClock extends ExternalResource {
    private static final long DAY = 24L * 3600 * 1000;
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();

    /** weekday 0 is Sunday, -1 leaves the day as it comes; clock is minutes after midnight. */
    static void set(int weekday, int clock) {
        long now = System.currentTimeMillis();
        long utcClock = now % DAY;
        long offset = clock * 60_000L + 30_000L - utcClock;
        if (weekday >= 0) {
            // Day 0 of the epoch was a Thursday, weekday 4.
            long day = Math.floorDiv(now + offset, DAY);
            long shift = ((weekday - (day + 4)) % 7 + 7) % 7;
            if (shift > 3) shift -= 7;
            offset += shift * DAY;
        } else if (offset > DAY / 2) {
            offset -= DAY;
        } else if (offset < -DAY / 2) {
            offset += DAY;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    @Override
    protected void before() {
        set(-1, 12 * 60);
    }

    @Override
    protected void after() {
        TimeZone.setDefault(DEVICE_ZONE);
    }
}
