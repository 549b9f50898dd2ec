/*
 * Stores and reads one group's chat messages in a SQLite table reached through GroupMsgDbHelper.
 * The helper supplies the table name, the group name, the create-table statement and a
 * column-upgrade step. Each operation opens a connection from the helper, runs one insert, update,
 * delete or query, and closes the connection in a finally block, so no connection is kept between
 * calls. Every query passes its cursor to readCursorData, which builds one GroupMsg per row. A
 * caught SQLException is logged or printed and the method returns its default result (null, -1, 0
 * or false); deleting all messages also sends a broadcast limited to the app's own package.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.annotation.SuppressLint;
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
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

public class GroupMsgDao {

    public static final String TAG = "uexIM_GroupMsgDao";

    /**
     * Bound to a single group name when the DAO is built; every table name, create statement and
     * receiver value used below comes from this helper.
     */
    private GroupMsgDbHelper dbHelper = null;

    /**
     * Kept so markMsgRead and markVoiceRead can look up PrivilegeManager and so
     * sendDeleteAllMsgBroadCast can send its intent.
     */
    private Context ctx;

    /**
     * Opens no database here; the table is only created when addGroupMsg runs the helper's create
     * statement.
     */
    public GroupMsgDao(Context context, String groupName) {
        dbHelper = new GroupMsgDbHelper(context, groupName);
        ctx = context;
    }

    /**
     * 添加消息
     * 
     * @param msg
     * @return
     */
    public String addGroupMsg(GroupMsg msg) {
        SQLiteDatabase db = null;
        // Holds the insert's row id, or, on the fallback path, the update count; -1 stands for
        // failure through insert, update and upgrade alike.
        long rlt = -1;
        if (null != msg) {
            try {
                db = dbHelper.getWritableDatabase();
                // Runs the helper's create-table statement before every insert so the table is in
                // place the first time this group is written.
                db.execSQL(dbHelper.getCreateTableSQL());
                ContentValues cv = new ContentValues();
                // The message's own id goes into _id, which is the key updateGroupMsgById later
                // matches when the insert does not succeed.
                cv.put("_id", msg.getMsgId());
                cv.put("sender", msg.getSender());
                cv.put("content", msg.getContent());
                cv.put("create_time", msg.getCreateTime());
                cv.put("is_send_message", msg.isSendMsg() ? 1 : 0);
                cv.put("type", msg.getType());
                cv.put("send_state", msg.getSendState());
                cv.put("msgStatus", msg.getMsgStatus());
                cv.put("voiceStatus", msg.getVoiceStatus());
                cv.put("serverUrl", msg.getFileKey());
                cv.put("fileStatus", msg.getFileDownloadStatus());
                cv.put("chatName", msg.getRoomName());
                // Only the columns for the matching type are written: type 3 writes duration, type
                // 4 longitude and latitude, type 5 bizcard_uid, and any other type writes none of
                // them. readCursorData reads them back with the same switch, so the two must
                // change together.
                switch (msg.getType()) {
                    case 3:
                        cv.put("duration", msg.getDuration());
                        break;
                    case 4:
                        cv.put("longitude", msg.getLongitude());
                        cv.put("latitude", msg.getLatitude());
                        break;
                    case 5:
                        cv.put("bizcard_uid", msg.getBizCardUid());
                        break;
                    default:
                        break;
                }
                cv.put("extraInfo", msg.getExtraInfo());

                try {
                    // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and the
                    // catch covers an insert that throws instead; either way rlt stays -1 and the
                    // update fallback below runs.
                    rlt = db.insert(dbHelper.getTableName(), null, cv);
                } catch (SQLException e) {
                    Log.i(TAG, "insert faild:" + e.getMessage());
                }

                if (rlt == -1) {
                    Log.i(TAG, "insert faild : updateGroupMsgById");
                    // A failed insert is retried as an update of the row with this _id;
                    // updateGroupMsgById itself returns -1 when no row matched, so rlt only leaves
                    // -1 if an existing row was rewritten.
                    rlt = updateGroupMsgById(msg);
                }

                // When both the insert and the update-by-id fail, the helper may upgrade the
                // table's columns. If it reports a change, the whole add runs again against the
                // upgraded table and its result is returned. That nested call opens and closes its
                // own connection while this method's connection is still open.
                if (rlt == -1 && dbHelper.upgradeTableColumn()) {
                    return addGroupMsg(msg);
                }
            } catch (SQLException e) {
                BDebug.e(TAG, "addGroupMsg() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                // This close still runs when the recursive call returns from inside the try, after
                // that call has closed its own connection.
                if (db != null) {
                    db.close();
                }
            }
        }
        // Worked example: an insert that yields row id 17 returns "17"; when the insert fails and
        // the update rewrites one row, the result is "1", the update count rather than a row id; a
        // full failure or a null msg returns null.
        return (rlt != -1) ? String.valueOf(rlt) : null;
    }

    /**
     * 根据Id例更新消息
     * 
     * @param msg
     * @return
     */
    public int updateGroupMsgById(GroupMsg msg) {
        SQLiteDatabase db = null;
        int rltVal = -1;
        // A null message or a null id returns -1 without touching the database.
        if (null != msg && msg.getMsgId() != null) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                ContentValues cv = new ContentValues();
                // Same column set as addGroupMsg except _id, which is only used to pick the row;
                // keep both lists in step when columns are added.
                cv.put("sender", msg.getSender());
                cv.put("content", msg.getContent());
                cv.put("create_time", msg.getCreateTime());
                cv.put("is_send_message", msg.isSendMsg() ? 1 : 0);
                cv.put("type", msg.getType());
                cv.put("send_state", msg.getSendState());
                cv.put("msgStatus", msg.getMsgStatus());
                cv.put("voiceStatus", msg.getVoiceStatus());
                cv.put("serverUrl", msg.getFileKey());
                cv.put("fileStatus", msg.getFileDownloadStatus());
                cv.put("chatName", msg.getRoomName());
                switch (msg.getType()) {
                    case 3:
                        cv.put("duration", msg.getDuration());
                        break;
                    case 4:
                        cv.put("longitude", msg.getLongitude());
                        cv.put("latitude", msg.getLatitude());
                        break;
                    case 5:
                        cv.put("bizcard_uid", msg.getBizCardUid());
                        break;
                    default:
                        break;
                }
                cv.put("extraInfo", msg.getExtraInfo());
                rltVal = db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msg.getMsgId()
                });
                // db.update returns the number of rows changed; 0 is turned into -1 so
                // addGroupMsg's -1 check treats "no such row" as failure, while 1 is returned as
                // is.
                if (rltVal < 1) {
                    rltVal = -1;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return rltVal;
    }

    /**
     * 根据msgId删除聊天消息
     * 
     * @param msgId
     * @return
     */
    public boolean deleteGroupMsgById(String msgId) {
        SQLiteDatabase db = null;
        int rltVal = 0;
        boolean isSuc = false;
        // A null id skips the database and returns false.
        if (null != msgId) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                rltVal = db.delete(dbHelper.getTableName(), whereClause, new String[] {
                        msgId
                });
            } catch (SQLException e) {
                BDebug.e(TAG, "deleteGroupMsgById() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // True only when at least one row was removed; a thrown SQLException leaves rltVal at
            // 0 and so gives false.
            if (rltVal > 0) {
                isSuc = true;
            }
        }
        return isSuc;
    }

    /**
     * 删除所有已读消息
     */
    public boolean deleteAllMarkMessage() {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        try {
            db = dbHelper.getWritableDatabase();
            // Removes rows whose msgStatus is 2, the value markMsgRead writes.
            String whereClause = "msgStatus" + "=" + 2;
            db.delete(dbHelper.getTableName(), whereClause, null);
            // True as soon as the delete runs without a SQLException, even if no row matched.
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
     * 删除所有消息
     */
    public boolean deleteAllGroupMsg() {
        boolean isSuc = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row of this group's table.
            db.delete(dbHelper.getTableName(), null, null);
            isSuc = true;
        } catch (SQLException e) {
            BDebug.e(TAG, "deleteAllGroupMsg() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            // Placed in finally, so the broadcast goes out after the connection is closed and even
            // when the delete threw.
            sendDeleteAllMsgBroadCast(dbHelper.getGroupName());
        }
        return isSuc;
    }

    /**
     * 发送删除群组消息的广播
     * 
     * @param groupName
     */
    @SuppressLint("NewApi")
    private void sendDeleteAllMsgBroadCast(String groupName) {
        Intent intent = new Intent("com.zywx.xmpp.intent.GROUP_MESSAGE_DELETE");
        // The receiver finds the group through the "imid" extra, filled with the helper's group
        // name.
        intent.putExtra("imid", groupName);
        // Limits delivery to receivers inside the app's own package.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /**
     * 根据Id更新消息发送状态
     * 
     * @param msgId
     * @return
     */
    public boolean updateGroupMsgSendStateById(String msgId, int sendState) {
        SQLiteDatabase db = null;
        int rltVal = 0;
        // Starts true and is cleared below, so a null or empty id and a zero-row update both end
        // as false.
        boolean isSuc = true;
        if (null != msgId && msgId.length() != 0) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                // Only send_state is written; every other column of the row is left as stored.
                ContentValues cv = new ContentValues(1);
                cv.put("send_state", sendState);
                rltVal = db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msgId
                });
            } catch (SQLException e) {
                BDebug.e(TAG, "updateGroupMsgSendStateById() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // Zero rows matched, or a SQLException that left rltVal at 0, both give false.
            if (rltVal <= 0) {
                isSuc = false;
            }
        } else
            isSuc = false;
        return isSuc;
    }

    /**
     * 根据Id更新消息发送时间
     * 
     * @param msgId
     * @param time
     * @return
     */
    public boolean updateGroupMsgSendTimeById(String msgId, long time) {
        SQLiteDatabase db = null;
        int rltVal = 0;
        boolean isSuc = true;
        if (null != msgId && msgId.length() != 0) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                ContentValues cv = new ContentValues(1);
                // Overwrites create_time, which every list query sorts and filters by, so this
                // moves the message within later pages.
                cv.put("create_time", time);
                rltVal = db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msgId
                });
            } catch (SQLException e) {
                BDebug.e(TAG, "updateGroupMsgSendTimeById() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            if (rltVal <= 0) {
                isSuc = false;
            }
        } else
            isSuc = false;
        return isSuc;
    }

    /**
     * 根据Id更新消息状态和资源的上传地址
     * 
     * @param serverUrl
     * @return
     */
    public boolean updateGroupMsgStateAndserverUrlById(String msgId, int state, String serverUrl) {
        SQLiteDatabase db = null;
        int rltVal = 0;
        boolean isSuc = true;
        if (null != msgId && msgId.length() != 0) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                ContentValues cv = new ContentValues(2);
                // serverUrl is the column addGroupMsg fills from getFileKey and readCursorData
                // reads back into setFileKey.
                cv.put("send_state", state);
                cv.put("serverUrl", serverUrl);
                rltVal = db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msgId
                });
            } catch (SQLException e) {
                BDebug.e(TAG,
                        "updateGroupMsgTimeAndStateAndserverUrlById() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // As in the other single-row updates, the result is true only when at least one row
            // matched the id.
            if (rltVal <= 0) {
                isSuc = false;
            }
        } else
            isSuc = false;
        return isSuc;
    }

    /**
     * 获取最近的指定条数的消息
     * 
     * @return
     */
    public List<GroupMsg> getRecentGroupMsgList(int msgcount) {
        // Stays null when the query throws; otherwise an empty or filled list from readCursorData.
        List<GroupMsg> rlt = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            // The inner select picks the ids of the msgcount newest rows and the outer select
            // returns those rows oldest first. Example: rows at times 10, 20, 30 and 40 with
            // msgcount 2 give the rows at 30 and then 40. msgcount is joined into the SQL text,
            // and SQLite treats a negative LIMIT as no limit.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE " + " "
                    + "_id" + " in ( SELECT " + "_id" + " FROM "
                    + dbHelper.getTableName() + " ORDER BY " + "create_time"
                    + " desc " + " LIMIT " + msgcount + ") ORDER BY "
                    + "create_time";

            c = db.rawQuery(sql, new String[] {});
            rlt = readCursorData(c);

        } catch (SQLException e) {
            BDebug.e(TAG,
                    "getRecentGroupMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return rlt;
    }

    /**
     * 获取所有的群组消息
     * 
     * @return
     */
    public List<GroupMsg> getAllGroupMsgList() {
        List<GroupMsg> rlt = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            // There is no ORDER BY, so callers cannot rely on the order of the returned rows.
            String sql = "SELECT * FROM " + dbHelper.getTableName();

            c = db.rawQuery(sql, new String[] {});
            rlt = readCursorData(c);

        } catch (SQLException e) {
            BDebug.e(TAG,
                    "getAllGroupMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return rlt;
    }

    /**
     * 从cursor里面获取消息列表数据
     * 
     * @param c
     * @return
     */
    private List<GroupMsg> readCursorData(Cursor c) {
        // A null cursor or one with no rows yields an empty list, not null.
        List<GroupMsg> rlt = new ArrayList<GroupMsg>();
        if (c != null) {
            // Column indexes are looked up once before the loop; getColumnIndex gives -1 for a
            // column the table lacks.
            int msg_Id = c.getColumnIndex("_id");
            int msgSender = c.getColumnIndex("sender");
            int msgContent = c.getColumnIndex("content");
            int msgCreatetime = c.getColumnIndex("create_time");
            int msgType = c.getColumnIndex("type");
            int msgSendFlag = c.getColumnIndex("is_send_message");
            int msgLongitude = c.getColumnIndex("longitude");
            int msgLatitude = c.getColumnIndex("latitude");
            int msgduration = c.getColumnIndex("duration");
            int msgSendState = c.getColumnIndex("send_state");
            int msgUid = c.getColumnIndex("bizcard_uid");
            int msgStatus = c.getColumnIndex("msgStatus");
            int voiceStatus = c.getColumnIndex("voiceStatus");
            int msgServerUrl = c.getColumnIndex("serverUrl");
            int msgDownload = c.getColumnIndex("fileStatus");
            int chatName = c.getColumnIndex("chatName");
            int extraInfo = c.getColumnIndex("extraInfo");
            GroupMsg msg = null;
            while (c.moveToNext()) {
                msg = new GroupMsg();
                // The receiver is not stored in the table; every message read back gets the
                // helper's group name.
                msg.setReceiver(dbHelper.getGroupName());
                msg.setMsgId(c.getString(msg_Id));
                msg.setSender(c.getString(msgSender));
                msg.setContent(c.getString(msgContent));
                msg.setCreateTime(c.getLong(msgCreatetime));
                // Only a stored 1 reads back as a sent message; any other value reads as false,
                // matching the 1/0 written on insert.
                msg.setSendMsg(c.getInt(msgSendFlag) == 1);
                msg.setSendState(c.getInt(msgSendState));
                msg.setMsgStatus(c.getInt(msgStatus));
                msg.setVoiceStatus(c.getInt(voiceStatus));
                msg.setFileKey(c.getString(msgServerUrl));
                msg.setFileDownloadStatus(c.getInt(msgDownload));
                int type = c.getInt(msgType);
                msg.setType(type);
                msg.setRoomName(c.getString(chatName));
                // Mirrors the switch in addGroupMsg, so the type-specific columns are only read
                // for types 3, 4 and 5 and stay at GroupMsg's defaults otherwise.
                switch (msg.getType()) {
                    case 3:
                        msg.setDuration(c.getInt(msgduration));
                        break;
                    case 4:
                        msg.setLongitude(c.getDouble(msgLongitude));
                        msg.setLatitude(c.getDouble(msgLatitude));
                        break;
                    case 5:
                        msg.setBizCardUid(c.getString(msgUid));
                        break;
                    default:
                        break;
                }
                // extraInfo column may be missing in older tables
                if (extraInfo != -1) {
                    msg.setExtraInfo(c.getString(extraInfo));
                }
                rlt.add(msg);
            }
        }
        return rlt;
    }

    /**
     * 获取指定时间以前的指定条数的消息列表
     * 
     * @param startTime
     * @param count
     * @return
     */
    public List<GroupMsg> getRecentGroupMsgList(long startTime, int count) {
        List<GroupMsg> gml = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getWritableDatabase();
            // Paging query: the newest count rows strictly older than startTime, returned oldest
            // first. Example: rows at 10, 20, 30 and 40 with startTime 35 and count 2 give 20 then
            // 30; passing 20 as the next startTime continues from there. A row whose create_time
            // equals startTime is never included.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE " + " "
                    + "_id" + " in ( SELECT " + "_id" + " FROM "
                    + dbHelper.getTableName() + " WHERE " + "create_time" + " < "
                    + startTime + " ORDER BY " + "create_time" + " desc"
                    + " LIMIT " + count + ") ORDER BY " + "create_time";

            c = db.rawQuery(sql, new String[] {});
            gml = readCursorData(c);
        } catch (SQLException e) {
            BDebug.e(TAG, "getRecentChatMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return gml;
    }

    /**
     * 获取指定时间以前的所有消息列表
     * 
     * @param startTime
     * @return
     */
    public List<GroupMsg> getRecentGroupMsgList(long startTime) {
        List<GroupMsg> gml = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getWritableDatabase();
            // Same as the paging query but with no LIMIT, so every row older than startTime is
            // returned; the inner ORDER BY does not affect the result, whose order comes from the
            // outer ORDER BY.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE " + " "
                    + "_id" + " in ( SELECT " + "_id" + " FROM "
                    + dbHelper.getTableName() + " WHERE " + "create_time" + " < "
                    + startTime + " ORDER BY " + "create_time" + " desc"
                    + ") ORDER BY " + "create_time";

            c = db.rawQuery(sql, new String[] {});
            gml = readCursorData(c);
        } catch (SQLException e) {
            BDebug.e(TAG, "getRecentChatMsgList()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return gml;
    }

    /**
     * 删除指定Id的消息
     * 
     * @param msgId
     * @return
     */
    public boolean deleteRecordById(String msgId) {
        SQLiteDatabase db = null;
        long rltVal = -1;
        // Unlike deleteGroupMsgById, there is no null check on msgId before the delete.
        try {
            db = dbHelper.getWritableDatabase();
            String whereClause = "_id" + "=?";
            rltVal = db.delete(dbHelper.getTableName(), whereClause, new String[] {
                    msgId
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Both the initial -1 and a delete of zero rows give false; only a removed row gives true.
        if (rltVal > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取未读的消息条数
     * 
     * @return
     */
    public int getUnreadMsgCount() {
        // -1 is returned when the query throws, which callers can tell apart from a real count of
        // 0.
        int count = -1;

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getWritableDatabase();
            // Unread means msgStatus 1; the count comes from the cursor's row count, so every
            // matching row is read in full.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + "msgStatus" + " = " + 1;

            c = db.rawQuery(sql, new String[] {});
            count = c.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * 将消息设置成已阅
     * 
     * @param msgId
     */
    public void markMsgRead(String msgId) {

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String whereClause = "_id" + "=?";
            ContentValues cv = new ContentValues();
            cv.put("msgStatus", 2);
            // A null id marks every row in the table as read; otherwise only the row with that _id
            // is marked.
            if (msgId == null) {
                db.update(dbHelper.getTableName(), cv, null, null);
            } else {
                db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msgId
                });
            }
            // When PrivilegeManager reports that saving messages is disabled, rows just marked
            // with msgStatus 2 are deleted at once. deleteAllMarkMessage opens and closes its own
            // connection while this method's connection is still open.
            PrivilegeManager pm = PrivilegeManager.getInstance(ctx);
            if (!pm.isEnableSaveMessage()) {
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
     * 将声音类型的消息设置为已读
     * 
     * @param msgId
     */
    public void markVoiceRead(String msgId) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String whereClause = "_id" + "=?";
            ContentValues cv = new ContentValues();
            // Sets voiceStatus, not msgStatus, to 2 for the one message with this id.
            cv.put("voiceStatus", 2);
            db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                    msgId
            });
            PrivilegeManager pm = PrivilegeManager.getInstance(ctx);
            // The clean-up that follows deletes rows whose msgStatus is 2, so this message is only
            // removed if it was already marked read through markMsgRead.
            if (!pm.isEnableSaveMessage()) {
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
     * 根据Id获取指定的群组消息
     * 
     * @param msgId
     * @return
     */
    public GroupMsg getGroupMsgById(String msgId) {
        List<GroupMsg> gml = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            // The id is bound as a parameter rather than joined into the SQL text.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + "_id" + " =?";

            c = db.rawQuery(sql, new String[] {
                    msgId
            });
            gml = readCursorData(c);
        } catch (SQLException e) {
            BDebug.e(TAG, "getChatMsgById()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Gives the first row read, or null when no row matched or the query threw.
        return (gml != null && gml.size() > 0) ? gml.get(0) : null;
    }

    /**
     * 根据内容获取群组消息
     * 
     * @param startTime
     * @param msgContent
     * @param count
     * @param msgType
     * @return
     */
    public List<GroupMsg> getGroupMsgByContent(long startTime, String msgContent, int count,
            int msgType) {
        List<GroupMsg> gml = null;
        // msgContent must not be null: the contains calls below would throw a
        // NullPointerException, which the SQLException catch does not handle.
        String content = msgContent;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            // Finds rows of type msgType that are older than startTime and whose content contains
            // the search text. The inner select keeps the count newest of those rows and the outer
            // select returns them oldest first; startTime, msgType and count are joined into the
            // SQL text, while the text itself is bound.
            String sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE "
                    + "_id" + " in ( SELECT " + "_id" + " FROM "
                    + dbHelper.getTableName() + " WHERE " + "content"
                    + " LIKE ? " + "AND " + "create_time" + " < " + startTime
                    + " AND " + "type" + " = " + msgType + " ORDER BY "
                    + "create_time" + " DESC " + "LIMIT " + count + ") ORDER BY "
                    + "create_time";

            // escape LIKE wildcards contained in the search text
            if (content.contains("_") || content.contains("%")) {
                // Example: the search "50%" becomes "50\%", and with the escape clause the bound
                // pattern "%50\%%" matches a literal percent sign instead of any text.
                content = content.replace("_", "\\_");
                content = content.replace("%", "\\%");
                sql = "SELECT * FROM " + dbHelper.getTableName() + " WHERE " + "_id"
                        + " in ( SELECT " + "_id" + " FROM " + dbHelper.getTableName()
                        + " WHERE " + "content" + " LIKE ? escape '\\' " + "AND "
                        + "create_time" + " < " + startTime
                        + " AND " + "type" + " = " + msgType + " ORDER BY "
                        + "create_time" + " DESC " + "LIMIT " + count
                        + ") ORDER BY " + "create_time";
            }
            // The wrapping percent signs turn the bound value into a contains-match on content.
            c = db.rawQuery(sql, new String[] {
                    "%" + content + "%"
            });
            gml = readCursorData(c);
        } catch (SQLException e) {
            BDebug.e(TAG, "getGroupMsgByContent()--->Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return gml;
    }

    /**
     * 根据Id更新消息文件状态
     * 
     * @param msgId
     * @param fileState
     * @return
     */
    public boolean updateGroupMsgFileStateById(String msgId, int fileState) {
        SQLiteDatabase db = null;
        int rltVal = 0;
        boolean isSuc = true;
        if (null != msgId && msgId.length() != 0) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "_id" + "=?";
                ContentValues cv = new ContentValues(1);
                // fileStatus is the column addGroupMsg fills from getFileDownloadStatus and
                // readCursorData reads back into setFileDownloadStatus.
                cv.put("fileStatus", fileState);
                rltVal = db.update(dbHelper.getTableName(), cv, whereClause, new String[] {
                        msgId
                });
            } catch (SQLException e) {
                BDebug.e(TAG, "updateChatMsgFileStateById() Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // False for a null or empty id, for a zero-row update, or when a SQLException left
            // rltVal at 0.
            if (rltVal <= 0) {
                isSuc = false;
            }
        } else
            isSuc = false;
        return isSuc;
    }

    /**
     * Renames the room on every stored message of this group; a null name returns false without
     * touching the database.
     */
    public boolean updateRoomName(String chatName) {
        boolean rlt = false;
        if (null != chatName) {
            SQLiteDatabase db = null;
            Cursor c = null;
            int count = 0;
            try {
                db = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues(1);
                cv.put("chatName", chatName);
                // With no where clause every row's chatName is replaced, and the true set below
                // does not depend on how many rows changed.
                db.update(dbHelper.getTableName(), cv, null, null);
                rlt = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (count != 0) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return rlt;
    }
}
