/*
 * Keeps a record for each file MD5 of where a chat file was uploaded and where its local copy is,
 * in the chat_file table of FileMD5DbHelper's per-user database. addFileRecord inserts a full row,
 * and runs the table's CREATE IF NOT EXISTS first. updateUploadFile and updateFileCache then
 * rewrite separate sets of columns in the row whose fileMD5 matches. The lookups search by MD5,
 * cache path or file key and share readCursorData, which turns the first matching row into a
 * FileMD5Bean. Each query or update method opens its own connection, closes it in finally, and
 * turns a SQLException into a -1 or null result rather than throwing.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;

public class FileMD5Dao {
    private static final String TAG = FileMD5Dao.class.getName();
    /**
     * Source of a connection for each call; every method gets a database from it and hands it to
     * CloseUtils in finally.
     */
    private FileMD5DbHelper dbHelper;

    public FileMD5Dao(Context context) {
        this.dbHelper = new FileMD5DbHelper(context);
    }

    /**
     * 存储文件的缓存Bean
     *
     * @param bean
     * @return
     */
    public long addFileRecord(FileMD5Bean bean) {
        // Stays -1 for a null bean or when the insert does not happen.
        long result = -1;
        if (bean == null) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            // The CREATE TABLE IF NOT EXISTS run next makes sure chat_file exists before
            // inserting, and does nothing when the table is already there.
            db = dbHelper.getWritableDatabase();
            // // 建表
            db.execSQL(dbHelper.getCreateTableSQL());
            ContentValues cv = new ContentValues();
            cv.put(FileMD5DbHelper.FIELD_FILE_MD5, bean.getFileMD5());
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_TIME, bean.getUploadTime());
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_STATE,
                    bean.getUploadState());
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_PATH,
                    bean.getUploadPath());
            cv.put(FileMD5DbHelper.FIELD_FILE_PATH_CACHE, bean.getCachePath());
            cv.put(FileMD5DbHelper.FIELD_FILE_PATH_SRC, bean.getSrcPath());
            cv.put(FileMD5DbHelper.FIELD_FILE_FILE_KEY, bean.getFileKey());
            cv.put(FileMD5DbHelper.FIELD_FILE_SIZE, bean.getFileSize());
            // insert returns the new row id, or -1 on failure. fileMD5 is the table's primary key,
            // so a second record for the same MD5 fails with -1 instead of replacing the first;
            // change an existing record with updateUploadFile or updateFileCache.
            result = db.insert(FileMD5DbHelper.TABLE_CHAT_FILE, null, cv);
        } catch (SQLException e) {
            BDebug.e(TAG, "addFileRecord() Exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result;
    }

    /**
     * 更新文件的云端<br>
     * 更新上云文件相关信息<br>
     * fileMD5,uploadPath,fileKey,uploadState,uploadTime
     *
     * @param bean
     * @return
     */
    public long updateUploadFile(FileMD5Bean bean) {
        // Holds the count of rows changed. Because fileMD5 is the primary key, that is 1 when a
        // record for the MD5 exists and 0 when none does; it stays -1 for a null bean or a
        // SQLException.
        long result = -1;
        if (bean == null) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The MD5 is bound as an argument, not pasted into the SQL text.
            String where = FileMD5DbHelper.FIELD_FILE_MD5 + "=?";
            ContentValues cv = new ContentValues();
            // Only the upload time, upload path, state and file key are written; the cache path,
            // source path and size in the row keep their values.
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_TIME, bean.getUploadTime());
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_PATH,
                    bean.getUploadPath());
            cv.put(FileMD5DbHelper.FIELD_FILE_UPLOAD_STATE,
                    bean.getUploadState());
            cv.put(FileMD5DbHelper.FIELD_FILE_FILE_KEY, bean.getFileKey());
            result = db.update(FileMD5DbHelper.TABLE_CHAT_FILE, cv, where,
                    new String[]{bean.getFileMD5()});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result;
    }

    /**
     * 根据md5更新文件缓存位置<br>
     * 更该上云文件在本地的缓存路径
     *
     * @param bean
     * @return
     */
    public long updateFileCache(FileMD5Bean bean) {
        // Same result rules as updateUploadFile: 1 or 0 rows changed, or -1 for a null bean or an
        // error.
        long result = -1;
        if (bean == null) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String where = FileMD5DbHelper.FIELD_FILE_MD5 + "=?";
            ContentValues cv = new ContentValues();
            // Only the two path columns change; the upload columns set by updateUploadFile are
            // left as they are.
            cv.put(FileMD5DbHelper.FIELD_FILE_PATH_CACHE, bean.getCachePath());
            cv.put(FileMD5DbHelper.FIELD_FILE_PATH_SRC, bean.getSrcPath());
            result = db.update(FileMD5DbHelper.TABLE_CHAT_FILE, cv, where,
                    new String[]{bean.getFileMD5()});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
        }
        return result;
    }

    /**
     * 根据所给md5文件在本地的缓存位置
     *
     * @param msg
     * @return 文件在本地的存在位置，若不存在返回null
     */
    public String getCacheFilePath(ChatMsg msg) {
        // Stays null for a null msg, for an MD5 with no record, or after a SQLException.
        String result = null;
        if (msg == null) {
            return result;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT " + FileMD5DbHelper.FIELD_FILE_PATH_CACHE
                    + " FROM " + FileMD5DbHelper.TABLE_CHAT_FILE + " WHERE "
                    + FileMD5DbHelper.FIELD_FILE_MD5 + " = ?";
            // The lookup key is the message's file MD5, so the message must carry the same MD5
            // that was stored with addFileRecord.
            cursor = db.rawQuery(sql, new String[]{msg.getFileMD5()});
            if (cursor != null) {
                int columnIndex = cursor
                        .getColumnIndex(FileMD5DbHelper.FIELD_FILE_PATH_CACHE);
                // fileMD5 is the primary key, so at most one row can match; the column index is
                // looked up by name before the row is read.
                if (cursor.moveToNext()) {
                    result = cursor.getString(columnIndex);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
            CloseUtils.close(cursor);
        }
        return result;
    }

    /**
     * 根据所给文件缓存位置查询数据库中记录，<br>
     * 记录可反映当前文件的uploadPath等信息
     *
     * @param cachePath
     * @return 记录的文件缓存记录；否则返回null
     */
    public FileMD5Bean getFileInfoByCachePath(String cachePath) {
        // Returns null when no row has this cache path or a SQLException occurs.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM " + FileMD5DbHelper.TABLE_CHAT_FILE
                    + " WHERE " + FileMD5DbHelper.FIELD_FILE_PATH_CACHE
                    + " = ?";
            // cachePath is not a key column, so several rows can match; readCursorData keeps only
            // the first one the query returns.
            cursor = db.rawQuery(sql, new String[]{cachePath});
            if (cursor == null) {
                return null;
            }
            // readCursorData builds the whole bean before the finally block closes the cursor and
            // database, so the returned object no longer depends on them.
            return readCursorData(cursor);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
            CloseUtils.close(cursor);
        }
        return null;
    }

    /**
     * 根据fileKey读取缓存记录
     *
     * @param fileKey
     * @return
     */
    public FileMD5Bean getFileInfoByFileKey(String fileKey) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM " + FileMD5DbHelper.TABLE_CHAT_FILE
                    + " WHERE " + FileMD5DbHelper.FIELD_FILE_FILE_KEY
                    + " = ?";
            // fileKey is not declared unique either, so when several rows share a key, only the
            // first returned is used.
            cursor = db.rawQuery(sql, new String[]{fileKey});
            if (cursor == null) {
                return null;
            }
            return readCursorData(cursor);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
            CloseUtils.close(cursor);
        }
        return null;
    }

    /**
     * 根据所给md5文件读取数据库中记录，<br>
     * 记录可反映当前文件的uploadPath等信息
     *
     * @param fileMD5
     * @return
     */
    public FileMD5Bean getFileInfoByMD5(String fileMD5) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM " + FileMD5DbHelper.TABLE_CHAT_FILE
                    + " WHERE " + FileMD5DbHelper.FIELD_FILE_MD5 + " = ?";
            // Matches zero or one row, since fileMD5 is the primary key.
            cursor = db.rawQuery(sql, new String[]{fileMD5});
            if (cursor == null) {
                return null;
            }
            return readCursorData(cursor);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.close(db);
            CloseUtils.close(cursor);
        }
        return null;
    }

    /**
     * 读取游标数据，封装成FileMD5Bean返回
     *
     * @param cursor
     * @return
     */
    private FileMD5Bean readCursorData(Cursor cursor) {
        // Stays null when the cursor has no rows, which is how callers learn that no record
        // exists.
        FileMD5Bean bean = null;
        // The break at the end means at most one row is read; this works like an if on the first
        // moveToNext.
        while (cursor.moveToNext()) {
            // Indexes are found by column name, so the table's column order does not matter; with
            // SELECT * all eight columns are present.
            int colIndex_md5 = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_MD5);
            int colIndex_upLoadTime = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_UPLOAD_TIME);
            int colIndex_uploadState = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_UPLOAD_STATE);
            int colIndex_uploadPath = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_UPLOAD_PATH);
            int colIndex_cachePath = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_PATH_CACHE);

            int colIndex_srcPath = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_PATH_SRC);
            int colIndex_fileSize = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_SIZE);
            int colIndex_filekey = cursor
                    .getColumnIndex(FileMD5DbHelper.FIELD_FILE_FILE_KEY);

            bean = new FileMD5Bean();
            bean.setFileMD5(cursor.getString(colIndex_md5));
            bean.setUploadTime(cursor.getLong(colIndex_upLoadTime));
            bean.setUploadState(cursor.getInt(colIndex_uploadState));
            bean.setUploadPath(cursor.getString(colIndex_uploadPath));
            bean.setCachePath(cursor.getString(colIndex_cachePath));
            bean.setSrcPath(cursor.getString(colIndex_srcPath));
            bean.setFileKey(cursor.getString(colIndex_filekey));
            bean.setFileSize(cursor.getLong(colIndex_fileSize));
            break;
        }
        return bean;
    }
}
