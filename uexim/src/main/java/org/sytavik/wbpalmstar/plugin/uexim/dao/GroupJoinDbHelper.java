/*
 * Defines the join_info table, an autoincrement _id plus group_name, for the database that
 * BaseMsgDbHelper's constructor sets up. onCreate creates the table only when that database file
 * is first made, so GroupJoinDao also runs the statement before it inserts.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GroupJoinDbHelper extends BaseMsgDbHelper {
    public static final String TABLE_GROUP_JOIN = "join_info";
    public static final String FIELD_GROUP_NAME = "group_name";
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_GROUP_JOIN + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FIELD_GROUP_NAME
            + ")";

    public GroupJoinDbHelper(Context context) {
        super(context);
    }

    public String getCreateTableSQL() {
        return CREATE_TABLE_SQL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

}
