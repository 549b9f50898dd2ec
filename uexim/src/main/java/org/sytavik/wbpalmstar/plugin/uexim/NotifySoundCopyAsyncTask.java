/*
 * Copies a notification sound into a NotifySound folder under the app's external alarms directory
 * and records the copy's path under "notify_customSound" in the "xmpp_info" preferences. The first
 * task parameter names the source: a path starting with "/" is read from the file system, anything
 * else from the app's assets. If a file with the same name is already in the folder, nothing is
 * copied and only the path is stored again. The task returns true on success and false on failure,
 * but onPostExecute ignores the result, so callers see the outcome only through the stored
 * preference.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class NotifySoundCopyAsyncTask extends
        AsyncTask<Object, Integer, Boolean> {
    /**
     * Supplies the external files directory, the assets and, through its application context, the
     * preferences.
     */
    private Context mContext;
    private static final String NOTIFY_SOUND_FOLDER = "NotifySound";

    public NotifySoundCopyAsyncTask(Context cxt) {
        mContext = cxt;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // The first parameter is required: calling with no parameters or with a null first element
        // throws before any file work.
        String sourceSoundName = params[0].toString();
        int index = sourceSoundName.lastIndexOf("/");
        // The name after the last slash, or the whole name: "sounds/ding.mp3" and "ding.mp3" both
        // give "ding.mp3".
        String soundName = sourceSoundName.substring(index + 1);

        // This can be null when shared storage is unavailable, and then no folder is created.
        File alarmsFolder = mContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        File soundFolder = null;
        if (alarmsFolder != null) {
            try {
                soundFolder = new File(alarmsFolder, NOTIFY_SOUND_FOLDER);
                if (!soundFolder.exists())
                    soundFolder.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        File targetFile = new File(soundFolder, soundName);
        // A file with the same final name counts as already copied, so a different source that
        // ends in the same name reuses the old file.
        if (targetFile.exists()) {
            SharedPreferences sp = mContext.getApplicationContext()
                    .getSharedPreferences("xmpp_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("notify_customSound",
                    targetFile.getPath());
            // commit writes synchronously, which is acceptable here because doInBackground runs
            // off the main thread.
            edit.commit();
            return true;
        } else {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // Absolute paths are read from the file system, anything else from the assets
                if (sourceSoundName.startsWith("/")) {
                    in = new FileInputStream(sourceSoundName);
                } else {
                	in = mContext.getAssets().open(sourceSoundName);
                }
                out = new FileOutputStream(targetFile);
                // Each pass writes only the len bytes actually read, so a last read of 300 bytes
                // writes 300, not 5120.
                byte[] buffer = new byte[1024 * 5];
                int len = -1;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();

                // The path is stored only after the whole stream has been copied and flushed.
                SharedPreferences sp = mContext.getApplicationContext()
                        .getSharedPreferences("xmpp_info",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("notify_customSound",
                        targetFile.getPath());
                edit.commit();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A part-written copy would be reused as the sound by the next run.
                targetFile.delete();
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }

}
