package com.zalveno.ztteacher.util;

/** "yyyy-MM-dd[ HH:mm:ss[.SSS]]" to epoch millis (local time), as DateUtil.parseToMillis. */
public class TimeUtil {

    public static long parseToMillis(String dateTime) {
        return DateUtil.parseToMillis(dateTime);
    }

    public static long toMillis(String dateTime) {
        return DateUtil.parseToMillis(dateTime);
    }
}
