package org.sytavik.wbpalmstar.plugin.uexim.util;

import android.util.Log;

/**
 * The plug-in's log; o and oe write under the tag "uexIM".
 */
public class LogUtils {

	private static final String TAG = "uexIM";

	public static void o(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void oe(String msg, Exception e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
