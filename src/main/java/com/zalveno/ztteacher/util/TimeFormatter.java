/*
 * Turns a past Date into a Chinese relative-time label by comparing it with the current clock.
 * formatRelative picks a unit by band of elapsed time and divides down through the private to*
 * chain, which truncates at each step. A count that truncates to zero or below shows as 1. main is
 * a hand check that prints the label for a fixed date.
 */
package com.zalveno.ztteacher.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * 60 * 1000;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long WEEK_MILLIS = 7 * 24 * 60*60 * 1000;

    private static final String SECOND_SUFFIX = "秒前";
    private static final String MINUTE_SUFFIX = "分钟前";
    private static final String HOUR_SUFFIX = "小时前";
    private static final String DAY_SUFFIX = "天前";
    private static final String MONTH_SUFFIX = "月前";
    private static final String YEAR_SUFFIX = "年前";

    public static void main(String[] args) throws ParseException {
        Date d = new SimpleDateFormat("yyyy-MM-dd HH:m:s").parse("2013-11-11 18:35:35");
        System.out.println(formatRelative(d));
    }

    public static String formatRelative(Date date) {
        Date now = new Date();
        // A date in the future gives a negative span, which lands in the first band and prints as
        // 1 second.
        long timeSpan = now.getTime() - date.getTime();
        String retValue;
        if (timeSpan < MINUTE_MILLIS) {
            timeSpan = toSeconds(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + SECOND_SUFFIX;
        } else if (timeSpan < 45 * MINUTE_MILLIS) { // 45分钟之内
            timeSpan = toMinutes(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + MINUTE_SUFFIX;
        } else if (timeSpan < DAY_MILLIS) {
            // Spans from 45 to 59 minutes truncate to 0 hours and so print as 1 hour: 50 minutes
            // gives 1小时前.
            timeSpan = toHours(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + HOUR_SUFFIX;
        } else if (timeSpan < 2 * DAY_MILLIS) {
            retValue="昨天";
        } else if (timeSpan < 30 * DAY_MILLIS) {
            timeSpan = toDays(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + DAY_SUFFIX;
        } else if (timeSpan < 336 * DAY_MILLIS) {
            // Months are 30-day blocks and this band ends at 336 days, so 335 days shows 11月前. 340
            // days divides to 0 years and shows 1年前.
            timeSpan = toMonths(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + MONTH_SUFFIX;
        } else {
            timeSpan = toYears(timeSpan);
            retValue = (timeSpan > 0 ? timeSpan : 1) + YEAR_SUFFIX;
        }
        return retValue;
    }

    private static long toSeconds(long date) {
        return date / 1000;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60;
    }

    private static long toDays(long date) {
        return toHours(date) / 24;
    }

    private static long toMonths(long date) {
        return toDays(date) / 30;
    }

    private static long toYears(long date) {
        return toDays(date) / 365;
    }
}
