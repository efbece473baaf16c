package com.zalveno.ztteacher.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * One shared Toast, so a new message replaces the one on screen instead of queuing. The
	 * application context from the first call is held for the life of the class.
	 */
	private static Toast toast = null;

	/** 显示时间较短的Toast */
	public static void showShort(Context context, String msg) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/** 显示时间较长的Toast */
	public static void showLong(Context context, String msg) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
		} else {
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	public static void show(Context context, String msg) {
		showShort(context, msg);
	}
}
