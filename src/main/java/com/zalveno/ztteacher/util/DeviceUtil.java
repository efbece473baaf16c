/*
 * Reads device identity values from Android system services and Build fields. The unique id joins
 * the ANDROID_ID setting with the build serial and hashes the result to lowercase MD5 hex; if MD5
 * is unavailable, the joined string is returned as it is. IMEI and MAC lookups return null when
 * their system service or connection info is missing.
 */
package com.zalveno.ztteacher.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtil {
	/**
	 * 获取设备唯一标识
	 */
	public static String getUniqueId(Context context) {
		String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String serialNo = Build.SERIAL;
		// String concatenation turns a null part into the text "null" instead of failing.
		String uniqueId = ANDROID_ID + serialNo;
		try {
			uniqueId = md5Hex(uniqueId);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return uniqueId;
	}

	/**
	 * 获得字符串的MD5-Hex值
	 */
	private static String md5Hex(String s) throws NoSuchAlgorithmException {
		MessageDigest messageDigest;
		messageDigest = MessageDigest.getInstance("MD5");
		byte[] bytes = messageDigest.digest(s.getBytes());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int a = bytes[i] & 0xff;
			String hex = Integer.toHexString(a);
			// toHexString drops leading zeros, so byte 0x0a gives "a" and is padded to "0a",
			// keeping the 16-byte digest at 32 characters.
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * 获得设备IMEI
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		if (tm != null) {
			imei = tm.getDeviceId();
		}
		return imei;
	}

	/**
	 * 获得设备品牌
	 */
	public static String getBrand() {
		return Build.BRAND;
	}

	/**
	 * 获得设备型号
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * 获得设备的Mac地址
	 */
	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
		return wi == null ? null : wi.getMacAddress();
	}
}
