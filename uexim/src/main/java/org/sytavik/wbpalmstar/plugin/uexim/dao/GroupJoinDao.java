/*
 * Stores the names of the groups the user has joined in the join_info table of GroupJoinDbHelper.
 * addJoinInfo and deleteJoinInfo change one name at a time. syncServerGroups replaces the whole
 * set with the caller's array, and getAllJoinedGroup reads the set back as a list. Each method
 * opens the database, closes it in finally, and only prints a SQLException, so callers never see
 * an error. addJoinInfo is the only method that runs the create-table statement itself.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class GroupJoinDao {

    /**
     * Creates a connection for each call; no connection is kept between calls.
     */
    private GroupJoinDbHelper dbHelper = null;

    public GroupJoinDao(Context ctx) {
        dbHelper = new GroupJoinDbHelper(ctx);
    }

    public void addJoinInfo(String groupName) {
        if (null != groupName) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // The table is created here if missing, because onCreate only runs when the
                // database file is first made.
                db = dbHelper.getWritableDatabase();
                // // 建表
                db.execSQL(dbHelper.getCreateTableSQL());
                String querySql = "SELECT * FROM "
                        + GroupJoinDbHelper.TABLE_GROUP_JOIN
                        + " where " + GroupJoinDbHelper.FIELD_GROUP_NAME + "=?";
                cursor = db.rawQuery(querySql, new String[]{groupName});
                // A row is inserted only when no row with this name exists. group_name has no
                // unique constraint, so this check is what stops repeats: adding "g1" twice leaves
                // a single row.
                if (cursor == null || !cursor.moveToNext()) {
                    ContentValues cv = new ContentValues(1);
                    cv.put(GroupJoinDbHelper.FIELD_GROUP_NAME, groupName);
                    db.insert(GroupJoinDbHelper.TABLE_GROUP_JOIN, null, cv);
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
    }

    /**
     * A null or empty array returns with the stored rows untouched, so an empty server list does
     * not clear the table; deleteAllJoinInfo does that.
     */
    public void syncServerGroups(String[] groups) {
        if (null == groups || groups.length == 0) {
            return;
        }
        // The old rows are deleted through a separate connection, and that delete takes effect
        // before the transaction below begins.
        deleteAllJoinInfo();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // endTransaction commits the inserts only if setTransactionSuccessful was reached,
            // otherwise it rolls them back. Names are inserted exactly as given, duplicates
            // included, without the check addJoinInfo makes.
            db.beginTransaction();
            for (String groupName : groups) {
                ContentValues cv = new ContentValues(1);
                cv.put(GroupJoinDbHelper.FIELD_GROUP_NAME, groupName);
                db.insert(GroupJoinDbHelper.TABLE_GROUP_JOIN, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    public void deleteJoinInfo(String groupName) {
        if (null != groupName) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                String where = GroupJoinDbHelper.FIELD_GROUP_NAME + "=?";
                // Removes every row with this name, including any repeats.
                db.delete(GroupJoinDbHelper.TABLE_GROUP_JOIN, where,
                        new String[]{groupName});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Always returns a list, which is empty when there are no rows or a SQLException occurs.
     */
    public List<String> getAllJoinedGroup() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<String> list = new ArrayList<String>();
        try {
            db = dbHelper.getReadableDatabase();
            String querySql = "SELECT * FROM "
                    + GroupJoinDbHelper.TABLE_GROUP_JOIN;
            cursor = db.rawQuery(querySql, new String[]{});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor
                            .getColumnIndex(GroupJoinDbHelper.FIELD_GROUP_NAME)));
                }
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
        return list;
    }


    /**
     * A null where clause makes delete remove every row in join_info; this is also the first step
     * of syncServerGroups.
     */
    public void deleteAllJoinInfo() {
            SQLiteDatabase db = null;
            String where = null;
            String[] whereArgs = new String[]{};
            try {
                db = dbHelper.getWritableDatabase();
                db.delete(GroupJoinDbHelper.TABLE_GROUP_JOIN, where, whereArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
    }


}
