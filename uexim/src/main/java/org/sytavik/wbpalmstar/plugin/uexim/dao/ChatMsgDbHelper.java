package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One message table per one-to-one conversation, "msg_" + the other user's id, in the message
 * database. Its columns are those of the group_ tables without sender, in the same order, so that
 * the cross-table search can put both in one UNION.
 */
class ChatMsgDbHelper extends BaseMsgDbHelper {

	private final String receiver;

	public ChatMsgDbHelper(Context context, String receiver) {
		super(context);
		this.receiver = receiver;
	}

	public String getReceiver() {
		return receiver;
	}

	/** Quoted, so that any id stays one SQL identifier: "msg_bob". */
	public String getTableName() {
		return "\"" + (TABLE_PREFIX + receiver).replace("\"", "\"\"") + "\"";
	}

	public String getCreateTableSQL() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ "(_id PRIMARY KEY, content, create_time, longitude, latitude, duration, type, bizcard_uid, is_send_message, msgStatus, voiceStatus, send_state, serverUrl, fileStatus, chatName, fileDownloadUrl, filePath, fileName, fileMD5, extraInfo, extraInfo1, extraInfo2, extraInfo3, extraInfo4, extraInfo5, extraInfo6, extraInfo7)";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getCreateTableSQL());
	}

	/** Adds the later columns to a table made before they existed; false once they exist. */
	public boolean upgradeTableColumn() {
		return ChatGroupDbHelper.addExtraColumns(this, getTableName());
	}
}
