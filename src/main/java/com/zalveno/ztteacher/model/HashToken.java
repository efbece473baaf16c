package com.zalveno.ztteacher.model;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The three values every request carries: the platform code (appType), a date stamp (timeSpan)
 * and a token (appKey) = md5 of the app id and the date stamp. Nothing secret.
 * getAppType, getAppKey and getTimeSpan give the same three values under the names they are sent as.
 */
public class HashToken {
    /** appType of the teacher app (the help page URL also says apptype=2). */
    public static final String PLATFORM_CODE = "2";
    private static final String APP_ID = "com.zalveno.ztteacher";

    private final String platformCode;
    private final String dateStamp;
    private final String token;

    public HashToken() {
        platformCode = PLATFORM_CODE;
        dateStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        token = md5(APP_ID + dateStamp);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getPlatformCode() { return platformCode; }
    public String getDateStamp() { return dateStamp; }
    public String getToken() { return token; }

    // platform code (sent as appType)
    public String getAppType() { return platformCode; }

    // token (sent as appKey)
    public String getAppKey() { return token; }

    // date stamp (sent as timeSpan)
    public String getTimeSpan() { return dateStamp; }
}
