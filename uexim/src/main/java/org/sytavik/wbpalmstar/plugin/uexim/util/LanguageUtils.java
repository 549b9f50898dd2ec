package org.sytavik.wbpalmstar.plugin.uexim.util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

	/** The language of the app's current configuration, e.g. "zh" or "en". */
	public static String getAppLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}
}
