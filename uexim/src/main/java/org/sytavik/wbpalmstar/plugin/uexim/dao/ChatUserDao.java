/*
 * Keeps the one-to-one conversation summaries behind the conversation list. addChatUser writes a
 * row for each message, the unread methods read or overwrite counts, and getChatUserList returns
 * the rows as ChatUser objects. Writes catch only SQLException. Reads catch any exception and
 * return what they had gathered.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

/**
 * The one-to-one counterpart of ChatGroupDao: one summary row per conversation in t_chatuser,
 * keyed by im_id. Every method opens and closes its own database connection.
 */
public class ChatUserDao {

	private static final String TABLE = UserChatDbHelper.TABLE_CHAT_USER;
	private final UserChatDbHelper dbHelper;

	public ChatUserDao(Context context) {
		dbHelper = new UserChatDbHelper(context.getApplicationContext());
	}

	/**
	 * Updates the conversation's row if there is one, otherwise inserts it; an unread message adds
	 * one to the unread count. False for a null id or an SQLException.
	 */
	public boolean addChatUser(String imId, String chatName, String lastMsgContent, String extraInfo,
			long lastMsgTime, int lastMsgType, boolean isReaded, String sender) {
		if (imId == null) {
			return false;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			// Runs the CREATE statement first, so the lookup below works even when the table does
			// not exist yet.
			db.execSQL(dbHelper.getCreateTableSQL());
			cursor = db.rawQuery("SELECT unreadcount FROM t_chatuser WHERE im_id=?", new String[] { imId });
			ContentValues cv = new ContentValues();
			cv.put("lastmsgcontent", lastMsgContent);
			cv.put("lastmsgtime", lastMsgTime);
			cv.put("lastmsgtype", lastMsgType);
			cv.put("roomName", chatName);
			cv.put("extraInfo", extraInfo);
			cv.put("extraInfo1", sender);
			// If im_id has duplicate rows, the first row's count is used and the update changes
			// all of them.
			if (cursor.moveToNext()) {
				// Example: a stored count of 3 and an unread message of type 0 store 4. A read
				// message or type -1 leaves 3 in place, because the column is then not in the
				// update.
				if (!isReaded && -1 != lastMsgType) {
					cv.put("unreadcount", cursor.getInt(0) + 1);
				}
				db.update(TABLE, cv, "im_id=?", new String[] { imId });
			} else {
				cv.put("im_id", imId);
				// isReaded sets both the starting count and the msgStatus. msgTop 0 places the row
				// among the unpinned ones.
				cv.put("unreadcount", isReaded ? 0 : 1);
				cv.put("msgTop", 0);
				cv.put("msgStatus", isReaded ? 2 : 1);
				cv.put("chatType", 1);
				db.insert(TABLE, null, cv);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CloseUtils.close(cursor);
			CloseUtils.close(db);
		}
		return false;
	}

	/** Overwrites the count. */
	public void updateChatUserUnreadCount(String imId, int count) {
		ContentValues cv = new ContentValues(1);
		cv.put("unreadcount", count);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// If imId has no row, nothing is updated and no error is reported.
			db.update(TABLE, cv, "im_id=?", new String[] { imId });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CloseUtils.close(db);
		}
	}

	public void deleteChatUserByImID(String imId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(TABLE, "im_id=?", new String[] { imId });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CloseUtils.close(db);
		}
	}

	/** 0 when the conversation has no row. */
	public int getUserUnreadCount(String imId) {
		return sumUnread("SELECT unreadcount FROM t_chatuser WHERE im_id=?", new String[] { imId });
	}

	/** The unread messages of all one-to-one conversations. */
	public int getUnreadMsgCount() {
		return sumUnread("SELECT unreadcount FROM t_chatuser", new String[] {});
	}

	/**
	 * Adds up every returned row, so counts 2, 0 and 5 give 7. An empty result gives 0, and after
	 * an error it returns the sum reached so far.
	 */
	private int sumUnread(String sql, String[] args) {
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				count += cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CloseUtils.close(cursor);
			CloseUtils.close(db);
		}
		return count;
	}

	/** Pinned conversations first, then the newest last message. */
	public List<ChatUser> getChatUserList() {
		List<ChatUser> list = new ArrayList<ChatUser>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Example: a row with msgTop 1 and an old time comes before a row with msgTop 0 and a
			// newer time.
			cursor = db.rawQuery("SELECT * FROM t_chatuser ORDER BY msgTop DESC, lastmsgtime DESC", new String[] {});
			while (cursor.moveToNext()) {
				ChatUser user = new ChatUser();
				user.setImID(cursor.getString(cursor.getColumnIndex("im_id")));
				user.setLastMsgContent(cursor.getString(cursor.getColumnIndex("lastmsgcontent")));
				user.setLastMsgTime(cursor.getLong(cursor.getColumnIndex("lastmsgtime")));
				user.setLastMsgType(cursor.getInt(cursor.getColumnIndex("lastmsgtype")));
				user.setUnReadCount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
				user.setMsgTop(cursor.getInt(cursor.getColumnIndex("msgTop")));
				user.setMsgStatus(cursor.getInt(cursor.getColumnIndex("msgStatus")));
				user.setRoomName(cursor.getString(cursor.getColumnIndex("roomName")));
				user.setUsername(cursor.getString(cursor.getColumnIndex("roomName")));
				user.setMessageType(cursor.getInt(cursor.getColumnIndex("chatType")));
				user.setExtraInfo(cursor.getString(cursor.getColumnIndex("extraInfo")));
				list.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CloseUtils.close(cursor);
			CloseUtils.close(db);
		}
		// After an error the list holds the rows read before it, which may be none.
		return list;
	}
}
