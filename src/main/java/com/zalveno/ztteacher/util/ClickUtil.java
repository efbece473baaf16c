/*
 * Drops repeat clicks: each listener instance remembers when it last passed a click on, and
 * forwards a new one only after five seconds have gone by.
 */
package com.zalveno.ztteacher.util;

import android.view.View;

import java.util.Calendar;

public class ClickUtil {

	/**
	 * 防抖点击，间隔内的重复点击被忽略
	 */
	public static abstract class DebouncedClickListener implements View.OnClickListener {

		public static final int DEBOUNCE_INTERVAL_MS = 5000;
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
			// Strictly greater, so a click exactly 5000 ms after the last accepted one is still
			// dropped.
			if (currentTimeMillis - lastClickTime > DEBOUNCE_INTERVAL_MS) {
				lastClickTime = currentTimeMillis;
				onDebouncedClick(v);
			}
		}

		public abstract void onDebouncedClick(View v);

	}
}
