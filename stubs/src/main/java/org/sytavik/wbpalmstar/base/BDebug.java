package org.sytavik.wbpalmstar.base;

import android.util.Log;

/**
 * Stand-in for the host engine's debug logger: the plug-in only logs through it.
 */
public class BDebug {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
