package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;

/**
 * The logged-in account (imid, password) and each account's logout time, in the "xmpp_info"
 * preferences where the message database and the sync times look the account up.
 */
public class ChaterInfoDao {

	private static final String KEY_IMID = "imid";
	private static final String KEY_PWD = "pwd";
	private static final String KEY_LOGOUT_TIME = "logoutTime_";

	private final SharedPreferences sp;

	public ChaterInfoDao(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(IMConfig.SP_NAME, Context.MODE_PRIVATE);
	}

	public void saveChaterInfo(String imId, String pwd) {
		sp.edit().putString(KEY_IMID, imId).putString(KEY_PWD, pwd).commit();
	}

	/** Null when no account is stored. */
	public ChaterInfo getChaterInfo() {
		String imId = sp.getString(KEY_IMID, null);
		if (TextUtils.isEmpty(imId)) {
			return null;
		}
		ChaterInfo info = new ChaterInfo();
		info.setImid(imId);
		info.setPwd(sp.getString(KEY_PWD, null));
		return info;
	}

	/** 0 when the account never logged out here. */
	public long getLogoutTime(String imId) {
		return sp.getLong(KEY_LOGOUT_TIME + imId, 0L);
	}

	public void saveLogoutTime(String imId) {
		sp.edit().putLong(KEY_LOGOUT_TIME + imId, System.currentTimeMillis()).commit();
	}
}
