/*
 * Trims the input and matches it against the 11-digit mobile pattern, so " 13812345678 " passes
 * and null fails. isValidPhone is the same check.
 */
package com.zalveno.ztteacher.util;

import java.util.regex.Pattern;

public class PhoneUtil {
    /** Mainland China mobile number: 11 digits starting with 1[3-9]. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneNumber(String phone) {
        return phone != null && MOBILE.matcher(phone.trim()).matches();
    }

    public static boolean isValidPhone(String phone) {
        return isPhoneNumber(phone);
    }
}
