/*
 * Copies a voice message's source file to its cache path so that a file exists there. The copy is
 * skipped when both paths are the same and the file is already present.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.FileUtils;

public class VoiceWorker extends FileWorker {
    public VoiceWorker(ChatMsg msg) {
        super(msg);
    }

    @Override
    protected boolean doInBackground() {
        String srcPath = msg.getSrcPath();
        String cachePath = msg.getCachePath();
        if (srcPath.equals(cachePath)) {
            File srcFile = new File(srcPath);
            if (srcFile.exists()) {
                return true;
            }
        }
        File cacheFile = new File(cachePath);
        // A leftover cache file is deleted first, so the copy starts from an empty target.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        InputStream in = null;
        try {
            File srcFile = new File(srcPath);
            in = new FileInputStream(srcFile);
            FileUtils.writeInputToFile(in, cacheFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            workError(ErrorCode.ERROR_CODE_FAIL, null);
        } finally {
            CloseUtils.close(in);
        }
        return false;
    }
}
