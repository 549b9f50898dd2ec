/*
 * Creates the per-room summary table and upgrades older copies of it. addExtraColumns is static
 * and package-private and takes the helper and table name, so ChatMsgDbHelper runs the same column
 * check on its own tables.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The t_chatgroup table of the message database: one summary row per room.
 */
class ChatGroupDbHelper extends BaseMsgDbHelper {

	public static final String TABLE_CHAT_GROUP = "t_chatgroup";
	/**
	 * IF NOT EXISTS makes repeated runs harmless. Only _id has a declared type.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS t_chatgroup(_id INTEGER PRIMARY KEY AUTOINCREMENT,im_group_id, lastmsgtype, unreadcount, lastmsgcontent, lastmsgtime, msgTop, msgStatus, roomName, chatType, extraInfo, extraInfo1, extraInfo2, extraInfo3, extraInfo4, extraInfo5, extraInfo6, extraInfo7)";

	public ChatGroupDbHelper(Context context) {
		super(context);
	}

	public String getCreateTableSQL() {
		return CREATE_TABLE_SQL;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * Adds the extraInfo columns to a table made before they existed. False once they exist, or
	 * on any error.
	 */
	public boolean upgradeTableColumn() {
		return addExtraColumns(this, TABLE_CHAT_GROUP);
	}

	static boolean addExtraColumns(BaseMsgDbHelper helper, String table) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			// Limit "1" fetches at most one row, which is enough to learn the column names.
			cursor = db.query(table, null, null, null, null, null, null, "1");
			// Only extraInfo is checked, so the eight columns are treated as always added
			// together.
			if (cursor.getColumnIndex("extraInfo") != -1) {
				return false;
			}
			return helper.alterTableColumn(table, new String[] { "extraInfo", "extraInfo1", "extraInfo2",
					"extraInfo3", "extraInfo4", "extraInfo5", "extraInfo6", "extraInfo7" });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The connection is closed here, so callers cannot keep using it after this call.
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
