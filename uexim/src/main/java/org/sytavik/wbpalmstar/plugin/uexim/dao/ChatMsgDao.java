/*
 * Stores and queries chat messages in an SQLite table picked by the helper from one conversation
 * id, and can also search or reset every msg_ and group_ table in the same database. Each public
 * method gets a database from the helper, runs one statement, and closes the database in a finally
 * block. SQL failures are caught and returned as null, false or -1, so callers never see the
 * exception. Single-table reads go through readCursorData and the union search through
 * readSearchCursorData, which builds a GroupMsg for rows from group tables. Clearing a
 * conversation sends an in-app broadcast, and marking messages read can purge read rows when the
 * privilege settings turn off message saving.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.PrivilegeManager;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

/**
 * 聊天信息表的操作类
 * 
 */
public class ChatMsgDao {
	public static final String TAG = "uexIM_ChatMsgDao";

	/**
	 * Supplies the table name, its create statement, the conversation id and the column upgrade,
	 * so every query in this class is scoped to that one table.
	 */
	private ChatMsgDbHelper dbHelper;// 数据库管理类实例对象
	/**
	 * Kept for the delete broadcast and for the PrivilegeManager lookup in the mark-read methods.
	 */
	private Context ctx;

	/**
	 * ChatMsgDao类的构造器，传入聊天信息表的表名
	 * 
	 * @param receiver
	 *            聊天对象的id
	 */
	public ChatMsgDao(Context ctx, String receiver) {
		// The helper is bound to one conversation, so a separate instance is needed for each chat.
		dbHelper = new ChatMsgDbHelper(ctx, receiver);
		this.ctx = ctx;
	}

	/**
	 * 添加一条聊天记录，同时如果该表不存在，则自动执行创建此表的操作。
	 * 
	 * @param chatMsg
	 *            聊天记录实体
	 * @return 生成的此聊天记录的id，失败返回null
	 */
	public String addMsgRecord(ChatMsg chatMsg) {
		if (chatMsg == null) {
			return null;
		}
		// Null results both from a null argument and from a write that failed or threw.
		String result = null;// 返回结果
		long rowId = -1;// 新插入数据所在行的id
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			// Runs the helper's create statement before every insert so the first message of a new
			// conversation has a table to go into; if it throws, the catch below returns null.
			db.execSQL(dbHelper.getCreateTableSQL());// 执行创建表的操作
			ContentValues cv = new ContentValues();
			// The message id is the primary key value, so inserting an id that is already stored
			// makes insert return -1 and leads to the update fallback below.
			cv.put("_id", chatMsg.getMsgId());
			cv.put("content", chatMsg.getContent());
			cv.put("create_time", chatMsg.getCreateTime());
			cv.put("is_send_message", chatMsg.isSendMsg() ? 1
					: 0);
			cv.put("type", chatMsg.getType());
			cv.put("send_state", chatMsg.getSendState());
			cv.put("msgStatus", chatMsg.getMsgStatus());
			cv.put("voiceStatus", chatMsg.getVoiceStatus());
			cv.put("serverUrl", chatMsg.getFileKey());
			cv.put("fileStatus", chatMsg.getFileDownloadStatus());
			cv.put("chatName", chatMsg.getChatName());
			// Only the columns for the message's type are written: 3 duration, 4 longitude and
			// latitude, 5 bizcard_uid; for any other type those columns keep their default.
			switch (chatMsg.getType()) {
				case 3:
					cv.put("duration", chatMsg.getDuration());
					break;
				case 4:
					cv.put("longitude",
							chatMsg.getLongitude());
					cv.put("latitude", chatMsg.getLatitude());
					break;
				case 5:
					cv.put("bizcard_uid", chatMsg.getBizCardUid());
					break;
				default:
					break;
			}
			cv.put("extraInfo", chatMsg.getExtraInfo());
			// SQLiteDatabase.insert reports a failed insert, such as a duplicate key, by returning
			// -1 rather than throwing.
			rowId = db.insert(dbHelper.getTableName(), null, cv);// 执行添加聊天记录的操作
			if (rowId == -1) {
				Log.i(TAG, "insert faild: updateChatMsgById");
				// The fallback returns an updated row count, not a row id, so a message replaced
				// this way comes back as "1" instead of its row id.
				rowId = updateChatMsgById(chatMsg);
			}
			// When both writes fail, the insert is retried only if the column upgrade reports
			// success, and the retry's result is returned.
			if (rowId == -1) {
				boolean isSuccessUpdate = dbHelper.upgradeTableColumn();
				if (isSuccessUpdate) {
					return addMsgRecord(chatMsg);
				}
			}
		} catch (SQLException e) {
			BDebug.e(TAG, "addMsgRecord() Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Example: an insert landing on row 42 returns "42"; if both insert and update fail and no
		// retry happens, rowId stays -1 and null is returned.
		if (rowId != -1) {
			result = String.valueOf(rowId);
		}
		return result;
	}

	/**
	 * 更新一条聊天记录
	 * 
	 * @param chatMsg
	 *            要更新的聊天记录实体
	 * @return 更新的行数，如不存在或失败，则返回-1
	 */
	public int updateChatMsgById(ChatMsg chatMsg) {
		int rowId = -1;// 更新结果
		// Without an id the where clause has nothing to bind, so the call fails fast with -1.
		if (chatMsg == null || chatMsg.getMsgId() == null) {
			return rowId;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			// _id is left out of the values, so the row matched by the where clause keeps its id.
			ContentValues cv = new ContentValues();
			cv.put("content", chatMsg.getContent());
			cv.put("create_time", chatMsg.getCreateTime());
			cv.put("is_send_message", chatMsg.isSendMsg() ? 1
					: 0);
			cv.put("type", chatMsg.getType());
			cv.put("send_state", chatMsg.getSendState());
			cv.put("msgStatus", chatMsg.getMsgStatus());
			cv.put("voiceStatus", chatMsg.getVoiceStatus());
			cv.put("serverUrl", chatMsg.getFileKey());
			cv.put("fileStatus", chatMsg.getFileDownloadStatus());
			cv.put("chatName", chatMsg.getChatName());
			switch (chatMsg.getType()) {
				case 3:
					cv.put("duration", chatMsg.getDuration());// 语音消息的时长
					break;
				case 4:
					cv.put("longitude",
							chatMsg.getLongitude());// 地图消息的经度
					cv.put("latitude", chatMsg.getLatitude());// 地图消息的纬度
					break;
				case 5:
					cv.put("bizcard_uid", chatMsg.getBizCardUid());
					break;
				default:
					break;
			}
			cv.put("extraInfo", chatMsg.getExtraInfo());
			rowId = db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { chatMsg.getMsgId() });// 执行更新聊天记录的操作
			// Zero matched rows is folded into -1 so addMsgRecord treats "no such row" the same as
			// a failed insert.
			if (rowId < 1) {
				rowId = -1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowId;
	}

	/**
	 * 根据聊天记录的id删除聊天记录
	 * 
	 * @param id
	 *            要删除的聊天记录的id
	 * @return 删除结果，true：成功，false：失败
	 */
	public boolean deleteMsgRecordById(String id) {
		int effectedRows = 0;
		if (id == null) {
			return false;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			// Returns true only when a row was actually removed; an unknown id gives 0 rows and
			// false.
			effectedRows = db.delete(dbHelper.getTableName(), whereClause,
					new String[] { id });
		} catch (SQLException e) {
			BDebug.e(TAG, "deleteMsgRecordById() Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 删除当前聊天窗口所有已读聊天记录
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean deleteAllMarkMessage() {
		SQLiteDatabase db = null;
		boolean isSuc = false;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			// 2 is the msgStatus value markMsgRead writes, so this removes every message in this
			// table already marked read.
			String whereClause = "msgStatus=2";
			db.delete(dbHelper.getTableName(), whereClause, null);
			// Success means the statement ran, even if no row matched.
			isSuc = true;
		} catch (SQLException e) {
			BDebug.e(TAG, "deleteAllMarkMessage() Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return isSuc;
	}

	/**
	 * 删除当前窗口所有聊天记录
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean deleteAllMsgRecords() {
		boolean isSuc = false;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			db.delete(dbHelper.getTableName(), null, null);
			isSuc = true;
		} catch (SQLException e) {
			BDebug.e(TAG,
					"deleteAllMsgRecords() Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			// Sent in finally, so listeners are told the conversation was cleared even when the
			// delete threw.
			sendDeleteAllMsgBroadCast(dbHelper.getReceiver());
		}
		return isSuc;
	}

	private void sendDeleteAllMsgBroadCast(String imid) {
		// The conversation id travels as the "imid" extra, and setPackage keeps delivery inside
		// this app's own package.
		Intent intent = new Intent("com.zywx.xmpp.intent.MESSAGE_DELETE");
		intent.putExtra("imid", imid);
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	/**
	 * 根据聊天记录的id更新聊天记录的发送状态
	 * 
	 * @param id
	 *            聊天记录的id
	 * @param sendState
	 *            要设置的发送状态
	 * @return 更新结果，true：成功，false：失败
	 */
	public boolean updateChatMsgSendStateById(String id, int sendState) {
		// Null or empty ids are rejected without opening the database; the same guard appears in
		// the other single-field updates.
		if (id == null || id.length() == 0) {
			return false;
		}
		int effectedRows = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues(1);
			cv.put("send_state", sendState);
			effectedRows = db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { id });
		} catch (SQLException e) {
			BDebug.e(TAG, "updateChatMsgSendStateById() Exception:"
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 据聊天记录的id更新聊天记录的发送时间
	 * 
	 * @param id
	 *            聊天记录的id
	 * @param sendTime
	 *            要设置的发送时间
	 * @return 更新结果，true：成功，false：失败
	 */
	public boolean updateChatMsgSendTimeById(String id, long sendTime) {
		if (id == null || id.length() == 0) {
			return false;
		}
		int effectedRows = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues(1);
			cv.put("create_time", sendTime);
			effectedRows = db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { id });
		} catch (SQLException e) {
			BDebug.e(TAG, "updateChatMsgSendTimeById() Exception:"
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 根据聊天记录的id更新聊天记录的发送状态和文件路径
	 * 
	 * @param id
	 *            聊天记录的id
	 * @param sendState
	 *            要设置的发送状态
	 * @param serverUrl
	 *            要设置的文件路径
	 * @return 更新结果，true：成功，false：失败
	 */
	public boolean updateChatMsgStateAndserverUrlById(String id, int sendState,
			String serverUrl) {
		if (id == null || id.length() == 0) {
			return false;
		}
		int effectedRows = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues(2);
			cv.put("send_state", sendState);
			cv.put("serverUrl", serverUrl);
			effectedRows = db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { id });
		} catch (SQLException e) {
			BDebug.e(TAG, "updateChatMsgTimeAndStateById() Exception:"
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 获取当前聊天记录列表，按时间升序排列
	 * 
	 * @param cont
	 *            要读取的当前最新消息的数量
	 * @return 查询到聊天记录list
	 */
	public List<ChatMsg> getRecentChatMsgList(int cont) {
		List<ChatMsg> chatMsgList = null;// 返回结果
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例
			// The inner query picks the ids of the newest cont rows by create_time, and the outer
			// query returns them oldest first. Example: times 10, 20, 30, 40 with cont 2 pick 40
			// and 30 and return 30, 40. A negative cont means no limit in SQLite.
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE  " + "_id" + " in ( SELECT "
					+ "_id" + " FROM "
					+ dbHelper.getTableName() + " ORDER BY "
					+ "create_time" + " desc "
					+ " LIMIT " + cont + ") ORDER BY "
					+ "create_time";
			cursor = db.rawQuery(sql, new String[] {});
			// An SQLException leaves the result null, while a query that finds no rows gives an
			// empty list.
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"getRecentChatMsgList()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * 获取指定时间之前聊天记录列表，按时间升序排列
	 * 
	 * @param cont
	 *            要读取的当前最新消息的数量
	 * @return 查询到聊天记录list
	 */
	public List<ChatMsg> getRecentChatMsgList(long curTime, int cont) {
		List<ChatMsg> chatMsgList = null;// 返回结果
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例
			// Same as the newest-page query, but only rows strictly older than curTime count, so
			// passing the oldest time already shown gives the page before it.
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE  " + "_id" + " in ( SELECT "
					+ "_id" + " FROM "
					+ dbHelper.getTableName() + " WHERE "
					+ "create_time" + " < " + curTime
					+ " ORDER BY " + "create_time" + " desc"
					+ " LIMIT " + cont + ") ORDER BY "
					+ "create_time";
			cursor = db.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"getRecentChatMsgList()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	private List<ChatMsg> readCursorData(Cursor cursor) {
		List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		if (cursor != null) {
			// Indexes are looked up once per cursor. getColumnIndex returns -1 for a missing
			// column, and only extraInfo is checked for that, so it is the only column the table
			// may lack.
			// "_id" names two columns here; the cursor maps a name to its last one, which for group
			// rows holds the sender. Column 0 is the _id selected first.
			int _idIndex = 0;
			int contentIndex = cursor
					.getColumnIndex("content");
			int timeIndex = cursor
					.getColumnIndex("create_time");
			int typeIndex = cursor
					.getColumnIndex("type");
			int isSendIndex = cursor
					.getColumnIndex("is_send_message");
			int longitudeIndex = cursor
					.getColumnIndex("longitude");
			int latitudeIndex = cursor
					.getColumnIndex("latitude");
			int durationIndex = cursor
					.getColumnIndex("duration");
			int sendStateIndex = cursor
					.getColumnIndex("send_state");
			int bizCardIdIndex = cursor
					.getColumnIndex("bizcard_uid");
			int msgStatusIndex = cursor
					.getColumnIndex("msgStatus");
			int audioStatusIndex = cursor
					.getColumnIndex("voiceStatus");
			int serverUrlIndex = cursor.getColumnIndex("serverUrl");
			int fileStatusIndex = cursor.getColumnIndex("fileStatus");
			int chatNameIndex = cursor.getColumnIndex("chatName");
			int extraInfoIndex = cursor.getColumnIndex("extraInfo");
			while (cursor.moveToNext()) {
				ChatMsg chatMsg = new ChatMsg();
				// Rows carry no conversation id, so every message is stamped with the helper's
				// receiver.
				chatMsg.setReceiver(dbHelper.getReceiver());// 设置聊天对象
				chatMsg.setMsgId(cursor.getString(_idIndex));// 设置消息id号
				chatMsg.setContent(cursor.getString(contentIndex));// 设置聊天内容
				chatMsg.setCreateTime(cursor.getLong(timeIndex));// 设置创建时间
				chatMsg.setSendMsg(cursor.getInt(isSendIndex) == 1);// 设置是否为本人发送的消息
				chatMsg.setSendState(cursor.getInt(sendStateIndex));// 设置发送状态
				chatMsg.setMsgStatus(cursor.getInt(msgStatusIndex));
				chatMsg.setVoiceStatus(cursor.getInt(audioStatusIndex));
				int type = cursor.getInt(typeIndex);
				chatMsg.setType(type); 
				chatMsg.setFileKey(cursor.getString(serverUrlIndex));
				chatMsg.setFileDownloadStatus(cursor.getInt(fileStatusIndex));
				chatMsg.setChatName(cursor.getString(chatNameIndex));
				// Reads back exactly the type-specific columns addMsgRecord writes for types 3, 4
				// and 5.
				switch (type) {
					case 3:
						chatMsg.setDuration(cursor.getInt(durationIndex));
						break;
					case 4:
						chatMsg.setLongitude(cursor.getDouble(longitudeIndex));
						chatMsg.setLatitude(cursor.getDouble(latitudeIndex));
						break;
					case 5:
						chatMsg.setBizCardUid(cursor.getString(bizCardIdIndex));
						break;
					default:
						break;
				}
				if (extraInfoIndex != -1) {
					chatMsg.setExtraInfo(cursor.getString(extraInfoIndex));
				}
				chatMsgList.add(chatMsg);
			}
		}
		return chatMsgList;
	}

	/**
	 * 获取指定时间之前的所有聊天记录列表，按时间升序排列
	 * 
	 * @param curTime
	 *            查询的截止时间
	 * @return 查询到聊天记录list
	 */
	public List<ChatMsg> getRecentChatMsgList(long curTime) {
		List<ChatMsg> chatMsgList = null;// 返回结果
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例
			// No LIMIT here, so every message older than curTime is returned, in ascending time
			// order.
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE  " + "_id" + " in ( SELECT "
					+ "_id" + " FROM "
					+ dbHelper.getTableName() + " WHERE "
					+ "create_time" + " < " + curTime
					+ " ORDER BY " + "create_time"
					+ " desc) ORDER BY " + "create_time";
			cursor = db.rawQuery(sql, new String[] {});
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"getRecentChatMsgList()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * 将消息状态标记为已读
	 * 
	 * @param msgId
	 *            要标记的消息，为null时标记所有消息
	 */
	public void markMsgRead(String msgId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			// A null msgId updates every row in the table, as the Javadoc describes.
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues();
			cv.put("msgStatus", 2);
			if (msgId == null) {
				db.update(dbHelper.getTableName(), cv, null, null);
			} else {
				db.update(dbHelper.getTableName(), cv, whereClause,
						new String[] { msgId });
			}
			// When saving is disabled, every read row in this table is deleted, not just the one
			// just marked; deleteAllMarkMessage opens its own database to do it.
			if (!PrivilegeManager.getInstance(ctx).isEnableSaveMessage()) {
				deleteAllMarkMessage();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 读取当前聊天记录未读数量
	 * 
	 * @return 未读数量
	 */
	public int getUnreadMsgCount() {
		int unreadSum = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例
			// Status 1 counts as unread; the count comes from the cursor's row count and is 0 when
			// the query fails.
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE " + "msgStatus" + " = "
					+ 1;
			cursor = db.rawQuery(sql, new String[] {});
			unreadSum = cursor.getCount();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return unreadSum;
	}

	/**
	 * 将语音状态标记为已读
	 * 
	 * @param msgId
	 *            要标记的消息
	 */
	public void markVoiceRead(String msgId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues();
			// This sets only voiceStatus, so the purge below removes rows by msgStatus and does
			// not touch a message whose voice was just marked played.
			cv.put("voiceStatus", 2);
			db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { msgId });
			if (!PrivilegeManager.getInstance(ctx).isEnableSaveMessage()) {
				deleteAllMarkMessage();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 删除一条消息
	 * 
	 * @param msgId
	 *            要删除的消息id
	 * @return true：成功，false：失败
	 */
	public boolean deleteRecordById(String msgId) {
		// Starts at -1 so an exception gives false; unlike deleteMsgRecordById there is no null
		// check on msgId.
		long deletedRows = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			deletedRows = db.delete(dbHelper.getTableName(), whereClause,
					new String[] { msgId });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return deletedRows > 0;
	}

	/**
	 * 获取单条消息
	 * 
	 * @param msgId
	 *            要获取的消息id
	 * @return null：消息不存在，失败，否则：消息
	 */
	public ChatMsg getChatMsgById(String msgId) {
		List<ChatMsg> list = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Uses the same row mapping as the list queries and keeps only the first row, or
			// returns null when nothing matched or the query failed.
			db = dbHelper.getReadableDatabase();// 获得数据库操作实例
			String sql = "SELECT * FROM " + dbHelper.getTableName()
					+ " WHERE " + "_id" + " =?";
			cursor = db.rawQuery(sql, new String[] { msgId });
			list = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"getChatMsgById()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 按内容搜索当前聊天记录，按时间升序排列
	 * 
	 * @param time
	 *            搜索的截止时间
	 * @param str
	 *            要搜索的字符串
	 * @param cont
	 *            搜索结果的最大数
	 * @param type
	 *            搜索的消息类型
	 * @return 查询到聊天记录list
	 */
	public List<ChatMsg> getChatMsgByContent(long time ,String str,int cont,int type) {
		List<ChatMsg> chatMsgList = null;// 返回结果
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();// 获得数据库操作实例
			// The search text is bound as the LIKE parameter, while time, type and cont are
			// concatenated into the SQL; the newest cont matches are returned oldest first.
			String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
					+ "_id" + " in ( SELECT "
					+ "_id" + " FROM " + dbHelper.getTableName()
					+ " WHERE " + "content" + " LIKE ?"
					+ " AND " + "create_time" + " < " + time
					+ " AND " + "type" + " = " + type 
					+ " ORDER BY " + "create_time" + " DESC" + " LIMIT " + cont + ") ORDER BY "
					+ "create_time";
			// Underscore and percent are LIKE wildcards, so they are escaped with a backslash and
			// the query declares that escape character. Example: "50%" becomes the pattern
			// "%50\%%", which matches only content that contains the literal text "50%".
			if (str.contains("_") || str.contains("%")) {
				str = str.replace("_", "\\_").replace("%", "\\%");
				sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
						+ "_id" + " in ( SELECT "
						+ "_id" + " FROM " + dbHelper.getTableName()
						+ " WHERE " + "content" + " LIKE ?"
						+ " escape '\\' AND " + "create_time" + " < " + time
						+ " AND " + "type" + " = " + type
						+ " ORDER BY " + "create_time" + " DESC" + " LIMIT " + cont + ") ORDER BY "
						+ "create_time";
			}
			// The surrounding percent signs turn the search into a substring match anywhere in
			// content.
			cursor = db.rawQuery(sql, new String[] { "%" + str + "%" });
			chatMsgList = readCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"getChatMsgByContent()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatMsgList;
	}

	/**
	 * 根据聊天记录的id更新文件下载状态
	 * 
	 * @param id
	 *            聊天记录的id
	 * @param fileState
	 *            要设置的文件状态
	 * @return 更新结果，true：成功，false：失败
	 */
	public boolean updateChatMsgFileStateById(String id, int fileState) {
		if (id == null || id.length() == 0) {
			return false;
		}
		int effectedRows = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();// 获得数据库操作实例,可读可写
			String whereClause = "_id=?";
			ContentValues cv = new ContentValues(1);
			cv.put("fileStatus", fileState);
			effectedRows = db.update(dbHelper.getTableName(), cv, whereClause,
					new String[] { id });
		} catch (SQLException e) {
			BDebug.e(TAG, "updateChatMsgFileStateById() Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 将所有消息表和讨论组表中的文件下载状态重置为0
	 * 
	 * @return 最后一张表有更新时返回true，否则false
	 */
	public boolean updateAllMsgFileState() {
		int effectedRows = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			// Lists every table in the database file whose name matches msg_% or group_%, not only
			// this conversation's table.
			String sql = "select name from sqlite_master where type='table' and (name like 'msg_%' or name like 'group_%');";
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(0);
					// A table that fails to update is logged and skipped, so the rest of the
					// tables are still reset.
					try {
						ContentValues cv = new ContentValues(1);
						cv.put("fileStatus", 0);
						// Overwritten on each pass. Example: one table resets 5 rows and the last
						// one resets 0, and the result is false.
						effectedRows = db.update(tableName, cv, null, null);
					} catch (Exception e) {
						Log.i("uexIM_update", tableName + " update fail");
					}
				}
			}
		} catch (SQLException e) {
			BDebug.e(TAG, "updateAllMsgFileState() Exception:" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return effectedRows > 0;
	}

	/**
	 * 在所有消息表和讨论组表中搜索消息
	 * 
	 * @param time
	 *            拉取的起始时间
	 * @param str
	 *            要搜索的字符串
	 * @param cont
	 *            搜索结果的最大数
	 * @param type
	 *            搜索的消息类型
	 * @return 搜索结果的list
	 */
	public List<ChatMsg> searchAllMessage(long time ,String str,int cont,int type) {
		List<ChatMsg> chatMsgList = null;// 返回结果
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// The table list is read first, on its own connection, which is closed before the
			// search opens another one.
			List<String> tableNames = getMsgAndGroupTableName();
			db = dbHelper.getReadableDatabase();// 获得数据库操作实例
			String sql = "";
			List<String> args = new ArrayList<String>();// 每张表对应一个LIKE参数
			// Escaping is decided once for the whole union, using the same backslash scheme as
			// getChatMsgByContent.
			boolean escape = str.contains("_") || str.contains("%");
			if (escape) {
				str = str.replace("_", "\\_").replace("%", "\\%");
			}
			int size = tableNames.size();
			for (int i = 0;i < size;i++) {
				String tableName = tableNames.get(i);
				if (i > 0) {
					sql += " UNION ";
				}
				String columns = "";
				// UNION needs the same column count in every SELECT. The literal 'sender' pads
				// msg_ rows by one column, which assumes group tables have exactly one more column
				// than msg tables. Column 0 is the id and column 1 the source table's name in both
				// cases.
				if (tableName.startsWith("msg_")) {
					columns += "_id" + ",'" + tableName + "','"
						+ "sender" + "'"
						+ ",* ";
				} else {
					columns += "_id" + ",'" + tableName + "'"
						+ ",* ";
				}
				String select = "SELECT " + columns + " FROM " + tableName + " WHERE "
				+ "content" + " LIKE ";
				if (escape) {
					select += "? escape '\\' ";
				} else {
					select += "? ";
				}
				// One LIKE argument is added per table, in the same order as the placeholders in
				// the SQL.
				args.add("%" + str + "%");
				select += " AND " + "create_time" + " < " + time
				+ " AND " + "type" + " = " + type;
				sql += select;
			}
			// The ORDER BY and LIMIT apply to the combined union, so cont caps the total across
			// all tables and results come newest first. With no matching tables the statement is
			// only this tail, which fails to parse; the exception is caught and null is returned.
			sql += " ORDER BY " + "create_time" + " DESC" + " LIMIT " + cont;
			// UNION, unlike UNION ALL, drops rows that are identical in every column.
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			chatMsgList = readSearchCursorData(cursor);
		} catch (SQLException e) {
			BDebug.e(TAG,
					"searchAllMessage()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			CloseUtils.close(cursor);//关闭游标
			CloseUtils.close(db);//关闭数据库
		}
		return chatMsgList;
	}

	/**
	 * 获取所有消息和讨论组的表名
	 * @return 表名的list
	 */
	private List<String> getMsgAndGroupTableName() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<String> tableList = new ArrayList<String>();
		try {
			db = dbHelper.getReadableDatabase();
			String selection = "type='table' and (name like 'group_%' or name like 'msg_%')";
			cursor = db.query("sqlite_master", new String[]{"name"},
									selection, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(0);
					tableList.add(tableName);
				}
			}
		} catch (SQLException e) {
			BDebug.e(TAG,
					"searchAllMessage()--->Exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			CloseUtils.close(cursor);//关闭游标
			CloseUtils.close(db);//关闭数据库
		}
		return tableList;
	}

	/**
	 * 获取搜索结果
	 * @param cursor 游标
	 * @return 结果的list
	 */
	private List<ChatMsg> readSearchCursorData(Cursor cursor) {
		List<ChatMsg> chatMsgList = new ArrayList<ChatMsg>();
		if (cursor != null) {
			// In a union, column names come from the first SELECT, so these indexes hold only
			// while every table's columns line up by position.
			// "_id" names two columns here; the cursor maps a name to its last one, which for group
			// rows holds the sender. Column 0 is the _id selected first.
			int _idIndex = 0;
			int contentIndex = cursor
					.getColumnIndex("content");
			int timeIndex = cursor
					.getColumnIndex("create_time");
			int typeIndex = cursor
					.getColumnIndex("type");
			int isSendIndex = cursor
					.getColumnIndex("is_send_message");
			int longitudeIndex = cursor
					.getColumnIndex("longitude");
			int latitudeIndex = cursor
					.getColumnIndex("latitude");
			int durationIndex = cursor
					.getColumnIndex("duration");
			int sendStateIndex = cursor
					.getColumnIndex("send_state");
			int bizCardIdIndex = cursor
					.getColumnIndex("bizcard_uid");
			int msgStatusIndex = cursor
					.getColumnIndex("msgStatus");
			int audioStatusIndex = cursor
					.getColumnIndex("voiceStatus");
			int serverUrlIndex = cursor.getColumnIndex("serverUrl");
			int fileStatusIndex = cursor.getColumnIndex("fileStatus");
			int chatNameIndex = cursor.getColumnIndex("chatName");
			int extraInfoIndex = cursor.getColumnIndex("extraInfo");
			while (cursor.moveToNext()) {
				// Column 1 is the table-name literal added by searchAllMessage, which tells which
				// kind of table each row came from.
				String tableName = cursor.getString(1); 
				ChatMsg chatMsg = null;
				if (tableName.startsWith("msg_")) {
					chatMsg =  new ChatMsg();
					// Strips the four-character "msg_" prefix, so "msg_1001" gives the receiver
					// "1001".
					chatMsg.setReceiver(tableName.substring(4));// 设置聊天对象
				} else {
					// Group rows become GroupMsg; "group_" is six characters, so "group_77" gives
					// "77". The sender comes from column 3, the second column of the group table's
					// own columns.
					chatMsg =  new GroupMsg();
					chatMsg.setReceiver(tableName.substring(6));// 设置聊天对象
					((GroupMsg)chatMsg).setSender(cursor.getString(3));
				}
				
				chatMsg.setMsgId(cursor.getString(_idIndex));// 设置消息id号
				
				chatMsg.setContent(cursor.getString(contentIndex));// 设置聊天内容
				chatMsg.setCreateTime(cursor.getLong(timeIndex));// 设置创建时间
				chatMsg.setSendMsg(cursor.getInt(isSendIndex) == 1);// 设置是否为本人发送的消息
				chatMsg.setSendState(cursor.getInt(sendStateIndex));// 设置发送状态
				chatMsg.setMsgStatus(cursor.getInt(msgStatusIndex));
				chatMsg.setVoiceStatus(cursor.getInt(audioStatusIndex));
				int type = cursor.getInt(typeIndex);
				chatMsg.setType(type); 
				chatMsg.setFileKey(cursor.getString(serverUrlIndex));
				chatMsg.setFileDownloadStatus(cursor.getInt(fileStatusIndex));
				chatMsg.setChatName(cursor.getString(chatNameIndex));
				switch (type) {
					case 3:
						chatMsg.setDuration(cursor.getInt(durationIndex));
						break;
					case 4:
						chatMsg.setLongitude(cursor.getDouble(longitudeIndex));
						chatMsg.setLatitude(cursor.getDouble(latitudeIndex));
						break;
					case 5:
						chatMsg.setBizCardUid(cursor.getString(bizCardIdIndex));
						break;
					default:
						break;
				}
				if (extraInfoIndex != -1) {
					chatMsg.setExtraInfo(cursor.getString(extraInfoIndex));
				}
				chatMsgList.add(chatMsg);
			}
		}
		return chatMsgList;
	}
}
