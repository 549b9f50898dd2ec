/*
 * Saves the last message sync time for each conversation id in SharedPreferences. The preferences
 * file is named after the IM user id, so each user has separate times; with no saved id, the file
 * name is just "MessageAsynTime".
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class MessageAsyncDao {
    private static final String MESSAGEASYN_TIME = "MessageAsynTime";
    private SharedPreferences sp = null;

    public MessageAsyncDao(Context mContext) {
        String username = mContext.getSharedPreferences("xmpp_info", mContext.MODE_PRIVATE)
                .getString("imid", "");
        if(TextUtils.isEmpty(username)){
            Log.i("MessageAsyncDao","username is null!!!");
        }
        sp = mContext.getApplicationContext().
                getSharedPreferences(username+ MESSAGEASYN_TIME, Context.MODE_PRIVATE);
    }

    public void saveMessageAsyncTime(String conversationid, long time) {
        // commit writes the value to disk before returning.
        sp.edit().putLong(conversationid, time).commit();
    }

    public long getMessageAsyncTime(String conversationid) {
        // Returns 0 for a conversation that has never been saved.
        return sp.getLong(conversationid, 0l);
    }
}
