/*
 * Manages the SQLite table that holds one summary row per chat conversation. Each row records the
 * last message type, content and time, the unread count, a pin flag, a status, a room name, the
 * chat type and eight spare extraInfo columns. onCreate builds the table when the database is
 * first created. upgradeTableColumn is called separately to add the spare columns to a table made
 * before they existed, and it hands the actual change to alterTableColumn from BaseMsgDbHelper.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class UserChatDbHelper extends BaseMsgDbHelper {
	public static final String TAG = "UserChatDbHelper";

	public static final String TABLE_CHAT_USER = "t_chatuser";

	public static final String FIELD_IM_ID = "im_id";

	/**
	 * 最后一条消息类型
	 */
	public static final String FIELD_LAST_MSG_TYPE = "lastmsgtype";

	/**
	 * 未读消息数
	 */
	public static final String FIELD_UN_READ_COUNT = "unreadcount";

	/**
	 * 最后一条消息内容
	 */
	public static final String FIELD_LAST_MSG_CONTENT = "lastmsgcontent";

	/**
	 * 最后一条消息时间
	 */
	public static final String FIELD_LAST_MSG_TIME = "lastmsgtime";

	/**
	 * 对话置顶
	 */
	public static final String FIELD_LAST_MSG_TOP = "msgTop";

	/**
	 * 当前状态
	 */
	public static final String FIELD_LAST_MSG_STATUS = "msgStatus";

	/**
	 * 群聊房间名称
	 */
	public static final String FIELD_LAST_ROOMNAME = "roomName";

	/**
	 * 聊天类型 单聊/群聊
	 */
	public static final String FIELD_LAST_CHATTYPE = "chatType";

	/**
	 * extraInfo through extraInfo7 have no declared type; upgradeTableColumn adds the same eight
	 * names to tables created before they existed.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS t_chatuser(_id INTEGER PRIMARY KEY AUTOINCREMENT,im_id, lastmsgtype, unreadcount, lastmsgcontent, lastmsgtime, msgTop, msgStatus, roomName, chatType, extraInfo, extraInfo1, extraInfo2, extraInfo3, extraInfo4, extraInfo5, extraInfo6, extraInfo7)";

	public UserChatDbHelper(Context context) {
		super(context);
	}

	public String getCreateTableSQL() {
		return CREATE_TABLE_SQL;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS makes a repeated call harmless, and a failure is only logged, so an
			// error here does not escape onCreate.
			db.execSQL(CREATE_TABLE_SQL);
		} catch (SQLException e) {
			BDebug.e(TAG, "onCreate() Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the extraInfo column is already present or on any exception. Otherwise it
	 * returns what alterTableColumn reports for the eight new columns.
	 */
	public boolean upgradeTableColumn() {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = getWritableDatabase();
			// The limit "1" reads at most one row. Only the column names are needed, and the
			// cursor reports those even when the table is empty.
			cursor = database.query(TABLE_CHAT_USER, null, null, null, null, null, null, "1");
			String columns[] = cursor.getColumnNames();
			boolean isNew = false;
			for (String column : columns) {
				LogUtils.i(TAG, column + "");
				// Only the first spare column is checked; if it is present, all eight are assumed
				// to exist and nothing is altered.
				if ("extraInfo".equals(column)) {
					isNew = true;
				}
			}
			if (isNew) {
				return false;
			}
			String newColumns[] = { "extraInfo", "extraInfo1", "extraInfo2", "extraInfo3", "extraInfo4", "extraInfo5",
					"extraInfo6", "extraInfo7" };
			return alterTableColumn(TABLE_CHAT_USER, newColumns);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on every path, including the early return of false, so the
			// database and the cursor are closed after an upgrade and after a no-op alike.
			if (database != null && database.isOpen()) {
				database.close();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}

}
