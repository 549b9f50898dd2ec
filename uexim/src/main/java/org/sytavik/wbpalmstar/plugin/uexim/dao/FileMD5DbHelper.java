/*
 * Opens the per-user SQLite database that FileMD5Dao uses and defines the schema of its chat_file
 * table. The file location comes from the IM user id saved in shared preferences and is resolved
 * once, when the constructor runs. A helper created before that id is saved therefore opens a
 * different file than one created after. onCreate builds the table, and getCreateTableSQL exposes
 * the same statement so the DAO can run it again.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;

public class FileMD5DbHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper as the schema version stored in the database file.
     */
    private static final int VERSION_CODE = 1;
    private static final String DB_NAME = "Chatfile.db";
    private static final String TAG = "FileMD5DbHelper";

    /**
     * FileMD5Dao builds every SQL statement and ContentValues key from these constants, so
     * renaming one changes the schema and the DAO together.
     */
    public static final String FIELD_FILE_MD5 = "fileMD5"; // 文件Md5
    public static final String FIELD_FILE_UPLOAD_TIME = "uploadTime"; // 文件上传时间
    public static final String FIELD_FILE_UPLOAD_STATE = "uploadState"; // 文件上传状态
    public static final String FIELD_FILE_UPLOAD_PATH = "uploadPath"; // 文件上传路径
    public static final String FIELD_FILE_PATH_SRC = "srcPath"; // 文件原路径
    public static final String FIELD_FILE_PATH_CACHE = "cachePath"; // 文件缓存记录

    public static final String FIELD_FILE_EXTRAINFO1 = "extraInfo1"; // 预留字段1
    public static final String FIELD_FILE_EXTRAINFO2 = "extraInfo2"; // 预留字段2
    public static final String FIELD_FILE_EXTRAINFO3 = "extraInfo3"; // 预留字段3
    public static final String FIELD_FILE_EXTRAINFO4 = "extraInfo4"; // 预留字段4
    public static final String FIELD_FILE_EXTRAINFO5 = "extraInfo5"; // 预留字段5
    public static final String FIELD_FILE_EXTRAINFO = "extraInfo"; // 预留字段
    public static final String FIELD_FILE_FILE_KEY = "fileKey"; //文件唯一标识
    public static final String FIELD_FILE_SIZE = "fileSize"; //文件大小
    public static final String TABLE_CHAT_FILE = "chat_file";

    /**
     * Columns are declared without types, which SQLite allows, so each value keeps the type it was
     * written with. Making fileMD5 the PRIMARY KEY limits the table to one row per MD5.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CHAT_FILE
            + "("
            + FIELD_FILE_MD5
            + " PRIMARY KEY,"
            + FIELD_FILE_UPLOAD_TIME
            + ", "
            + FIELD_FILE_UPLOAD_STATE
            + ", "
            + FIELD_FILE_UPLOAD_PATH
            + ", "
            + FIELD_FILE_PATH_CACHE
            + ", "
            + FIELD_FILE_PATH_SRC
            + ", "
            + FIELD_FILE_FILE_KEY
            + ", "
            + FIELD_FILE_SIZE
            + ", "
            + FIELD_FILE_EXTRAINFO
            + ", "
            + FIELD_FILE_EXTRAINFO1
            + ", "
            + FIELD_FILE_EXTRAINFO2
            + ", "
            + FIELD_FILE_EXTRAINFO3
            + ", "
            + FIELD_FILE_EXTRAINFO4
            + ", " + FIELD_FILE_EXTRAINFO5 + ")";

    public FileMD5DbHelper(Context context) {
        super(context, getDatabaseName(context), null, VERSION_CODE);
    }

    /**
     * With imid "u1" in the xmpp_info preferences, the name becomes
     * <filesDir>/<SERVER_NAME>/u1/Chatfile.db, giving each user a separate database. Without an
     * imid, the bare "Chatfile.db" is returned and the platform places it in the app's default
     * database folder.
     */
    public static String getDatabaseName(Context context){
        String databasename = DB_NAME;
        String username = context.getSharedPreferences("xmpp_info", context.MODE_PRIVATE).getString("imid",null);
        if (username != null) {
            String dbPath = context.getFilesDir().getPath() + "/" + IMConfig.SERVER_NAME + "/" + username + "/";
            File dbp = new File(dbPath);
            // SQLite does not create missing parent folders, so the user's folder must exist
            // before the helper opens the file.
            if (!dbp.exists()) {
                dbp.mkdirs();
            }
            databasename = dbPath + DB_NAME;
        } else {
            Log.e(TAG, "username is null!!!");
        }
        return  databasename;
    }

    /**
     * Lets FileMD5Dao rerun the same IF NOT EXISTS statement before inserting.
     */
    public String getCreateTableSQL(){
        return CREATE_TABLE_SQL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure is only logged, so opening the database still succeeds without the table;
        // addFileRecord creates it again later.
        try {
            db.execSQL(CREATE_TABLE_SQL);
        } catch (SQLException e) {
            BDebug.e(TAG, "onCreate() Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    // 数据库升级不变对象表操作
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
