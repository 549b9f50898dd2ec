/*
 * Abstract SQLite helper for the IM message store. It defines the database name, schema version,
 * column-name constants and the "msg_" table prefix. The constructor resolves a per-user database
 * file from the "imid" value in the "xmpp_info" preferences, moving any older file into the new
 * per-server directory first. Upgrades step through each version in turn, and alterTableColumn
 * adds columns to an existing table one statement at a time.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.util.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public abstract class BaseMsgDbHelper extends SQLiteOpenHelper {

    // 数据库名
    public static final String DB_NAME = "message.db";

    // 数据库版本
    public static final int VERSION = 2;

    /**
     * Column names for message tables; upgrade2to3 writes extraInfo and extraInfo1 as literals, so
     * renaming these constants would not change it.
     */
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_BIZCARD_UID = "bizcard_uid";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_CREATE_TIME = "create_time";
    public static final String FIELD_SEND_STATE = "send_state";
    public static final String FIELD_IS_SEND_MESSAGE = "is_send_message";

    public static final String FIELD_MSG_STATUS = "msgStatus";
    public static final String FIELD_MSG_FILESTATUS = "fileStatus";
    public static final String FIELD_MSG_VOICESTATUS = "voiceStatus";
    public static final String FIELD_MSG_FILE_NAME = "fileName";
    public static final String FIELD_MSG_FILE_LOCALPATH = "filePath";
    public static final String FIELD_MSG_FILE_DOWNLOAD_RUL = "fileDownloadUrl";
    public static final String FIELD_MSG_SERVERURL = "serverUrl";
    public static final String FIELD_MSG_FILE_MD5 = "fileMD5";
    public static final String FIELD_MSG_CHATNAME = "chatName";
    public static final String FIELD_MSG_EXTRAINFO = "extraInfo";
    public static final String FIELD_MSG_EXTRAINFO_1 = "extraInfo1";
    public static final String FIELD_MSG_EXTRAINFO_2 = "extraInfo2";
    public static final String FIELD_MSG_EXTRAINFO_3 = "extraInfo3";
    public static final String FIELD_MSG_EXTRAINFO_4 = "extraInfo4";
    public static final String FIELD_MSG_EXTRAINFO_5 = "extraInfo5";
    public static final String FIELD_MSG_EXTRAINFO_6 = "extraInfo6";
    public static final String FIELD_MSG_EXTRAINFO_7 = "extraInfo7";

    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";

    // 消息表前缀
    public static final String TABLE_PREFIX = "msg_";
    private static final String TAG = "BaseMsgDbHelper";

    /**
     * The name has to come from a static method because no instance state exists before the super
     * constructor runs.
     */
    public BaseMsgDbHelper(Context context) {
        super(context, getMyDatabaseName(context), null, VERSION);
    }

    /**
     * Example: for a saved imid "u1", the result is filesDir + "/" + IMConfig.SERVER_NAME +
     * "/u1/message.db".
     */
    public static String getMyDatabaseName(Context context) {
        String databasename = DB_NAME;
		// With no saved imid, the bare DB_NAME is returned, and SQLiteOpenHelper places it in the
		// app's default database directory.
		String username = context.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE).getString("imid",
				null);
        if (username != null) {
            String dbPath = context.getFilesDir().getPath() + "/" + IMConfig.SERVER_NAME + "/" + username + "/";
            File dbp = new File(dbPath);
            if (!dbp.exists()) {
                // The directory has to exist before SQLite can create the database file inside it.
                dbp.mkdirs();
            }
            databasename = dbPath + DB_NAME;
            // 旧的数据库位于 files/用户名/ 下，为了保留记录，把旧数据库拷贝到新目录
            try {
                File filedb = new File(databasename);
                // Migration runs only while the new file is absent, so an existing database at the
                // new path is never overwritten.
                if (!filedb.exists()) {
                    String dbPathOld = context.getFilesDir().getPath() + "/" + username + "/" + DB_NAME;
                    File file = new File(dbPathOld);
                    if (file.exists()) {
                        // The old file is deleted only after the copy returns. If the copy throws,
                        // the old file stays, the error is logged, and the new path is still
                        // returned.
                        FileUtils.copyFileContent(file, filedb);
                        file.delete();
                    }

                }

            } catch (Exception e) {
                Log.e(TAG, "db error !!!");
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "username is null!!!");
        }
        return databasename;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.o("uexIM DB upgrade : oldVersion " + oldVersion + "  newVersion " + newVersion);
        // Each version from oldVersion up to newVersion - 1 is handled in order. With only a
        // default branch, every step falls through and no schema change is made.
        for (int v = oldVersion; v < newVersion; v++) {
            switch (v) {
                default:
                    break;
            }
        }
    }

    /**
     * Lists every table in sqlite_master and runs the same ALTER statement on those whose names
     * start with the message, group, chat-group or chat-user prefixes. Any exception stops the
     * scan and is only logged, and the cursor is always closed.
     */
    private void upgrade2to3(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String sql = "select name from sqlite_master where type = 'table'";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String tableName = cursor.getString(0);
                    String sql_add = "ALTER TABLE " + tableName + " ADD COLUMN extraInfo text , extraInfo1 text ;";
                    if (tableName.startsWith(TABLE_PREFIX)) {
                        db.execSQL(sql_add);
                    } else if (tableName.startsWith("group_")) {
                        db.execSQL(sql_add);
                    } else if (tableName.startsWith("t_chatgroup")) {
                        db.execSQL(sql_add);
                    } else if (tableName.startsWith("t_chatuser")) {
                        db.execSQL(sql_add);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.oe("upgrade2to3", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 逐条执行 ALTER TABLE 增加列，每条语句只能增加一列
     */
    public boolean alterTableColumn(String tableName, String[] columns) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // Each entry is a full column definition such as "name text". Statements run in order
            // and stop at the first failure, which returns false; columns added before that point
            // remain in the table.
            for (String column : columns) {
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + column;
                db.execSQL(sql);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The writable database is closed on both the success and failure paths.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

}
