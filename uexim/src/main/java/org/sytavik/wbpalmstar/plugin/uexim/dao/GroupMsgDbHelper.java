package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

/**
 * Each group gets its own message table, named from the group name.
 */
public class GroupMsgDbHelper extends BaseMsgDbHelper {
    private String groupName;

    public static final String TABLE_PREFIX = "group_";

    public GroupMsgDbHelper(Context context, String groupName) {
        super(context);
        this.groupName = groupName;
    }

    /**
     * "team-a" becomes group_team_a, quoted as "group_team_a". Hyphens are replaced with
     * underscores, and any double quote is doubled so the name stays a single SQL identifier. A
     * null group name throws here.
     */
    public String getTableName() {
        String createName = groupName.replace("-","_");
        return quoteIdentifier(TABLE_PREFIX + createName);
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public String getGroupName() {
        return groupName;
    }

    public String getCreateTableSQL() {
        // The columns from fileDownloadUrl on must match the list in upgradeTableColumn, which adds
        // them to tables created before they existed.
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + "(_id PRIMARY KEY, sender, content, create_time, longitude, latitude, duration, type, bizcard_uid, is_send_message, msgStatus, voiceStatus, send_state, serverUrl, fileStatus, chatName, fileDownloadUrl, filePath, fileName, fileMD5, extraInfo, extraInfo1, extraInfo2, extraInfo3, extraInfo4, extraInfo5, extraInfo6, extraInfo7)";
        return sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTableSQL());
    }

    /**
     * Queries with limit 1 only to read the table's column names; these are available even when
     * the table has no rows. If extraInfo is already there the table counts as current and false
     * is returned; any exception also gives false. Otherwise the result comes from
     * alterTableColumn.
     */
    public boolean upgradeTableColumn() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            cursor = db.query(getTableName(), null, null, null, null, null,
                    null, "1");
            String[] columns = cursor.getColumnNames();
            boolean isNew = false;
            for (String column : columns) {
                LogUtils.i("uexIM_GroupMsgDBHelper", column + "");
                if ("extraInfo".equals(column)) {
                    isNew = true;
                }
            }
            if (isNew) {
                return false;
            }
            // These are the later columns at the end of the create statement; keep both lists in
            // the same order.
            String[] newColumns = new String[] { "fileDownloadUrl",
                    "filePath", "fileName", "fileMD5"
                    , "extraInfo",
                    "extraInfo1", "extraInfo2", "extraInfo3",
                    "extraInfo4", "extraInfo5", "extraInfo6",
                    "extraInfo7" };
            return alterTableColumn(getTableName(), newColumns);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }
}
