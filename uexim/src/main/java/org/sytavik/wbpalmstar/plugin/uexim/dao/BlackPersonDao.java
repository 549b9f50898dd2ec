/*
 * Persists a set of blacklisted person strings in the private "blackPerson_info" preferences under
 * one key. Below API 11 the set is stored as one comma-joined string; from API 11 on it is stored
 * as a native string set. Reading follows the same split.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class BlackPersonDao {

	private final static String KEY_INFO = "blackPerson_list";
	private final static String TAG_INFO = "blackPerson_info";

	private SharedPreferences sp = null;

	public BlackPersonDao(Context mContext) {
		sp = mContext.getApplicationContext().getSharedPreferences(TAG_INFO,
				Context.MODE_PRIVATE);
	}

	/**
	 * 保存黑名单列表信息
	 */
	public void saveBlackPersonInfo(Set<String> list) {
		
		// A null set is ignored; an empty one clears the saved list.
		if (list != null) {
			int version = Build.VERSION.SDK_INT;
			String data = TextUtils.join(",", list.toArray());
			// Below API 11 the set is written as a joined string, because putStringSet requires
			// API 11.
			if (version < 11) {
				sp.edit().putString(KEY_INFO, data).commit();
			} else {
				sp.edit().putStringSet(KEY_INFO, list).commit();
			}
		}
	}
	public Set<String> getBlackPersonInfo() {
		Set<String> list = null;
		if (Build.VERSION.SDK_INT < 11) {
			String data = sp.getString(KEY_INFO, null);
			if (!TextUtils.isEmpty(data)) {
				// {"a","b"} round-trips via "a,b". An entry that contains a comma comes back as
				// separate entries, and an empty saved string returns null rather than an empty
				// set.
				String[] arrays = data.split(",");
				list = new HashSet<String>();
				for (int j = 0; j < arrays.length; j++) {
					list.add(arrays[j]);
				}
			}
		} else {
			list = sp.getStringSet(KEY_INFO, null);
		}
		return list;
	}
}
