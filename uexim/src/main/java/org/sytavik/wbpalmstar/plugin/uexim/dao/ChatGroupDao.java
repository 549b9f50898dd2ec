/*
 * Keeps one summary row per group chat in t_chatgroup, holding the last message's content, time
 * and type, an unread counter, a pin flag, a status, the room name and the sender. addChatGroup is
 * the main write path: it updates the group's row or inserts one, bumps the unread counter for new
 * unread messages, and on a failed write may upgrade columns and call itself again. The other
 * methods list the groups ordered by pin and then time, sum or read unread counts, fetch one
 * group, or change the pin, room name or count. Each method gets a database from dbHelper and
 * closes it in its own finally block, so no connection is held between calls.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;

/**
 * Stores one summary row per group in t_chatgroup, keyed by im_group_id. Every method opens and
 * closes its own database connection.
 */
public class ChatGroupDao {

    /**
     * Built once per DAO; each method asks it for a database and closes that database before
     * returning.
     */
    private ChatGroupDbHelper dbHelper = null;
    public static final String TAG = "ChatGroupDao";
    /**
     * Stored as the application context and used only by addChatGroup, to build a UserChatDbHelper
     * on the retry path.
     */
    private Context context;

    public ChatGroupDao(Context context) {
        dbHelper = new ChatGroupDbHelper(context.getApplicationContext());
        this.context = context.getApplicationContext();

    }

    /**
     * Updates the group's row if one exists, otherwise inserts it. Returns false for a null id, an
     * SQLException or a row that could not be written.
     */
    public boolean addChatGroup(String imGroupId, String roomName, String lastMsgContent,
                                String extraInfo, long lastMsgTime, int lastMsgType, boolean isReaded, String sender) {
        if (imGroupId == null) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // -1 marks failure for both branches: insert returns -1 on failure, and update returns
            // a row count, so an update that matches zero rows still counts as success.
            long success = -1;
            db = dbHelper.getWritableDatabase();
            // The statement from getCreateTableSQL() runs before the lookup on every call;
            // updateMessageTop and updateMessageRoomName do the same, but the read methods do not.
            db.execSQL(dbHelper.getCreateTableSQL());
            String sql = "SELECT * FROM t_chatgroup where im_group_id=?";
            cursor = db.rawQuery(sql, new String[]{imGroupId});
            // Only the first matching row decides the branch; any further rows for the same id are
            // handled in the delete loop below.
            if (cursor.moveToNext()) {
                // 更新最后消息
                ContentValues cv = new ContentValues();
                cv.put("lastmsgcontent", lastMsgContent);
                cv.put("lastmsgtime", lastMsgTime);
                cv.put("lastmsgtype", lastMsgType);
                // roomName is written on every update, so passing null stores NULL over the
                // previous name.
                cv.put("roomName", roomName);
                // 判断是否有新消息，如果有，则增加未读消息计数，否则不修改未读消息计数
                if (!isReaded && -1 != lastMsgType) {
                    // The count is read from the first matching row, the one that is kept.
                    int unreadMsgCount = cursor.getInt(cursor
                            .getColumnIndex("unreadcount"));
                    // Example: a stored count of 3 with isReaded false and lastMsgType 0 writes 4;
                    // with isReaded true or lastMsgType -1 the column stays out of cv and keeps 3.
                    cv.put("unreadcount", unreadMsgCount + 1);
                }
                cv.put("extraInfo", extraInfo);
                // The sender goes to extraInfo1 in both branches, but neither getChatGroupList nor
                // getChatGroupByRoomJid reads extraInfo or extraInfo1 back.
                cv.put("extraInfo1", sender);
                String whereClause = "im_group_id=?";
                try {
                    // Update errors are swallowed. success then stays -1, which triggers the
                    // column upgrade below.
                    success = db.update("t_chatgroup", cv, whereClause,
                            new String[]{imGroupId});
                } catch (Exception e) {
                }
                // 删除所有重复的其他项
                while (cursor.moveToNext()) {
                    // Rows after the first are deleted one at a time by their _id, leaving a
                    // single row for the group.
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    db.delete("t_chatgroup", "_id=?", new String[]{_id + ""});
                }

            } else {
                ContentValues cv = new ContentValues();
                cv.put("im_group_id", imGroupId);
                cv.put("lastmsgcontent", lastMsgContent);
                cv.put("lastmsgtime", lastMsgTime);
                cv.put("lastmsgtype", lastMsgType);
                // A new unread group starts with unreadcount 1 and msgStatus 1; a read one starts
                // with 0 and 2. chatType is always 2 in this table.
                cv.put("unreadcount", isReaded ? 0 : 1);
                cv.put("msgTop", 0);
                cv.put("msgStatus", isReaded ? 2 : 1);
                cv.put("roomName", roomName);
                cv.put("chatType", 2);
                cv.put("extraInfo", extraInfo);
                cv.put("extraInfo1", sender);
                success = db.insert("t_chatgroup", null, cv);
            }
            // If the write failed and upgradeTableColumn() reports true, the user chat table is
            // upgraded too and the whole call is repeated.
            if (success == -1 && dbHelper.upgradeTableColumn()) {
                // A new UserChatDbHelper is built from the stored context, and the result of its
                // upgradeTableColumn() is not checked.
                UserChatDbHelper chatDbHelper = new UserChatDbHelper(context);
                chatDbHelper.upgradeTableColumn();
                // The repeated call opens its own database through dbHelper, while this call's
                // cursor and database stay open until its finally block runs after the return.
                return addChatGroup(imGroupId, roomName, lastMsgContent, extraInfo, lastMsgTime, lastMsgType, isReaded, sender);
            }
            return success != -1;
        } catch (SQLException e) {
            BDebug.e(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Reached only after an SQLException has been caught.
        return false;
    }

    /**
     * Overwrites the count rather than adding to it. A null id does nothing.
     */
    public void updateChatGroupUnreadCount(String imGroupID, int count) {
        if (imGroupID == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String whereClause = "im_group_id=?";
            ContentValues cv = new ContentValues(1);
            cv.put("unreadcount", count);
            // Every row with this id gets the new count; a group with no row is not created, and
            // the affected-row count is not returned.
            db.update("t_chatgroup", cv, whereClause, new String[]{imGroupID});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Deletes every row for the id, duplicates included, and returns false for a null id, no match
     * or an SQLException.
     */
    public boolean deleteChatGroupByImGroupID(String imGroupID) {
        if (imGroupID == null) {
            return false;
        }
        SQLiteDatabase db = null;
        int success = 0;
        try {
            db = dbHelper.getWritableDatabase();
            String whereClause = "im_group_id=?";
            success = db.delete("t_chatgroup", whereClause, new String[]{imGroupID});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // True only when at least one row was deleted.
        if (success > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Clears the whole group list. Errors are only printed, so the caller cannot tell whether rows
     * were removed.
     */
    public void deleteAllChatGroup() {

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null where clause removes every row.
            db.delete("t_chatgroup", null, new String[]{});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Always returns a list, which is empty when there are no rows or the query fails before the
     * first row.
     */
    public List<ChatUser> getChatGroupList() {
        List<ChatUser> list = new ArrayList<ChatUser>();
        // Pinned groups (msgTop 1) come first, then the newest last message.
        String sql = "SELECT * FROM t_chatgroup ORDER BY msgTop DESC ,lastmsgtime DESC ";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{});

            if (cursor != null) {
                // Column indexes are looked up once before the loop. A missing column gives -1,
                // the getters below then throw, and the catch returns the rows gathered so far.
                int imid = cursor.getColumnIndex("im_group_id");
                int lastMsgContent = cursor.getColumnIndex("lastmsgcontent");
                int lastMsgTime = cursor.getColumnIndex("lastmsgtime");
                int lastMsgType = cursor.getColumnIndex("lastmsgtype");
                int unReadMsgCount = cursor.getColumnIndex("unreadcount");
                int isTop = cursor.getColumnIndex("msgTop");
                int msgStatus = cursor.getColumnIndex("msgStatus");
                int roomName = cursor.getColumnIndex("roomName");
                int chatType = cursor.getColumnIndex("chatType");
                while (cursor.moveToNext()) {

                    ChatUser chatGroup = new ChatUser();
                    chatGroup.setImID(cursor.getString(imid));
                    chatGroup.setLastMsgContent(cursor.getString(lastMsgContent));
                    // lastmsgtime is read as a long, matching the millisecond value that
                    // updateMessageTop writes.
                    chatGroup.setLastMsgTime(cursor.getLong(lastMsgTime));
                    chatGroup.setLastMsgType(cursor.getInt(lastMsgType));
                    chatGroup.setUnReadCount(cursor.getInt(unReadMsgCount));
                    chatGroup.setMsgTop(cursor.getInt(isTop));
                    chatGroup.setMsgStatus(cursor.getInt(msgStatus));
                    chatGroup.setRoomName(cursor.getString(roomName));
                    // The room name doubles as the username for groups.
                    chatGroup.setUsername(cursor.getString(roomName));
                    // chatType becomes the message type; every insert in this class writes 2.
                    chatGroup.setMessageType(cursor.getInt(chatType));
                    list.add(chatGroup);

                }

            }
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
        return list;
    }

    /**
     * Returns 0 for a group with no row or when any exception is thrown.
     */
    public int getGroupUnreadCount(String imGroupId) {
        int unreadCount = 0;
        String sql = "SELECT unreadcount FROM t_chatgroup WHERE im_group_id=?";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(sql, new String[]{imGroupId});
            if (cursor != null) {

                // With duplicate rows the last one wins. The result is 0 when the group has no
                // row.
                while (cursor.moveToNext()) {
                    unreadCount = cursor.getInt(cursor
                            .getColumnIndex("unreadcount"));

                }
            }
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
        return unreadCount;
    }

    /**
     * Sums unread counts across all groups. For example, rows holding 2, 0 and 3 give 5.
     */
    public int getUnreadMsgCount() {
        int unreadMsgCount = 0;
        String sql = "SELECT unreadcount FROM t_chatgroup";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int count = cursor.getInt(cursor
                            .getColumnIndex("unreadcount"));
                    unreadMsgCount += count;
                }
            }
        } catch (Exception e) {
            // On an exception the partial sum gathered so far is returned, not 0.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return unreadMsgCount;
    }

    /**
     * When no row exists, a placeholder is inserted so the pin state has somewhere to live.
     */
    public void updateMessageTop(String imGroupID, boolean isTop) {
        if (imGroupID == null) {
            return;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.execSQL(dbHelper.getCreateTableSQL());
            String sql = "SELECT * FROM t_chatgroup where im_group_id=?";
            cursor = db.rawQuery(sql, new String[]{imGroupID});
            // This branch changes only msgTop, so the last message, unread count and room name
            // stay as they were.
            if (cursor.moveToNext()) {
                String whereClause = "im_group_id=?";
                ContentValues cv = new ContentValues(1);
                cv.put("msgTop", isTop ? 1 : 0);
                db.update("t_chatgroup", cv, whereClause, new String[]{imGroupID});

            } else {
                // The placeholder has empty content and room name and lastmsgtype 1. A later
                // addChatGroup for this id takes its update branch and fills these in, and since
                // that update never writes msgTop, the pin is kept.
                ContentValues cv = new ContentValues();
                cv.put("im_group_id", imGroupID);
                cv.put("lastmsgcontent", "");
                // The placeholder's time is now, so it sorts among the most recent groups.
                cv.put("lastmsgtime", System.currentTimeMillis());
                cv.put("lastmsgtype", 1);
                cv.put("unreadcount", 0);
                cv.put("msgTop", isTop ? 1 : 0);
                // msgStatus 2 is the same value addChatGroup writes for a new group that is
                // already read.
                cv.put("msgStatus", 2);
                cv.put("roomName", "");
                cv.put("chatType", 2);
                db.insert("t_chatgroup", null, cv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Never creates a row; returns false when the group is absent or on an SQLException.
     */
    public boolean updateMessageRoomName(String imGroupID, String changeRoomName) {
        if (imGroupID == null) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.execSQL(dbHelper.getCreateTableSQL());
            String sql = "SELECT * FROM t_chatgroup where im_group_id=?";
            cursor = db.rawQuery(sql, new String[]{imGroupID});
            if (cursor.moveToNext()) {
                String whereClause = "im_group_id=?";
                ContentValues cv = new ContentValues(1);
                cv.put("roomName", changeRoomName);
                // The row count from update is not checked, so true means a matching row was
                // found, not that a value changed.
                db.update("t_chatgroup", cv, whereClause,
                        new String[]{imGroupID});
            } else {
                // Returning inside the try still runs the finally block, which closes the cursor
                // and the database.
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return true;

    }


    /**
     * Returns null when no row matches, or the last row when there are duplicates.
     */
    public ChatUser getChatGroupByRoomJid(String roomJid) {
        String sql = "SELECT * FROM t_chatgroup WHERE im_group_id=?";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ChatUser chatGroup = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{roomJid});
            if (cursor != null) {
                int imidIndex = cursor.getColumnIndex("im_group_id");
                int lastMsgContent = cursor.getColumnIndex("lastmsgcontent");
                int lastMsgTime = cursor.getColumnIndex("lastmsgtime");
                int lastMsgType = cursor.getColumnIndex("lastmsgtype");
                int unReadMsgCount = cursor.getColumnIndex("unreadcount");
                int isTop = cursor.getColumnIndex("msgTop");
                int msgStatus = cursor.getColumnIndex("msgStatus");
                int roomName = cursor.getColumnIndex("roomName");
                int chatType = cursor.getColumnIndex("chatType");
                while (cursor.moveToNext()) {
                    // Each row is mapped the same way as in getChatGroupList, with the room name
                    // used as both room name and username.
                    chatGroup = new ChatUser();
                    chatGroup.setImID(cursor.getString(imidIndex));
                    chatGroup.setLastMsgContent(cursor
                            .getString(lastMsgContent));
                    chatGroup.setLastMsgTime(cursor.getLong(lastMsgTime));
                    chatGroup.setLastMsgType(cursor.getInt(lastMsgType));
                    chatGroup.setUnReadCount(cursor.getInt(unReadMsgCount));
                    chatGroup.setMsgTop(cursor.getInt(isTop));
                    chatGroup.setMsgStatus(cursor.getInt(msgStatus));
                    chatGroup.setRoomName(cursor.getString(roomName));
                    chatGroup.setUsername(cursor
                            .getString(roomName));
                    chatGroup.setMessageType(cursor.getInt(chatType));
                }

            }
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
        // Also null when an exception is thrown before the first row is mapped; an exception in a
        // later row returns the group mapped from the earlier row.
        return chatGroup;
    }

}
