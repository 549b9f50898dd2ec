package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

/**
 * Stand-in for the host engine's resource helper: looks string resources up by name in the
 * application's resources. The host gives it the context once.
 */
public class EUExUtil {

	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static String getString(String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}
}
