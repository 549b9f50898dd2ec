/*
 * Prepares an image chat message's file before upload. It derives an MD5 for the picture and, when
 * the FileMD5Mgr registry already knows a cached copy, points the message at that copy. Otherwise
 * it writes the image to the message's cache path and adds a 100×100 thumbnail. doInBackground
 * runs this flow and calls compress to shrink wide non-original images to 640 px width. The MD5
 * comes from that scaled bitmap when there is one, and from the raw file bytes otherwise; the
 * registry is then added to or updated.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.manager.FileMD5Mgr;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class PictureWorker extends FileWorker {

    private final static String TAG = "uexIM_" + PictureWorker.class
            .getName();

    public PictureWorker(ChatMsg msg) {
        super(msg);
    }

    @Override
    protected boolean doInBackground() {
        String srcPath = msg.getSrcPath();
        String cachePath = msg.getCachePath();
        //如果 图片不需要缩放   直接取获取md5值
        File srcFile = new File(srcPath);
        // Matching source and cache paths mean the file was prepared in place, so a registry entry
        // for that path supplies the MD5 without reading the image.
        if (srcPath.equals(cachePath)) {
            FileMD5Bean fileBean = FileMD5Mgr.getInstance()
                    .getFileInfoByCachePath(cachePath);
            if (fileBean != null) {
                msg.setFileMD5(fileBean.getFileMD5());
                return true;
            }
        }
        InputStream in = null;
        Bitmap bmp = null;
        try {
            in = new FileInputStream(srcFile);
            //如果原图  不需要压缩
            if (!msg.isOriginalImage()) {
                // compress returns null for images 640 px wide or narrower, which leads to the
                // raw-bytes MD5 branch below.
                bmp = compress((FileInputStream) in, 640.0F);
            }
            String fileMd5 = null;
            if (bmp != null) {
                fileMd5 = IMUtility.getMD5Code(bmp);
            } else if (in.available() > 0) {
                fileMd5 = IMUtility.getMD5Code(in);
            }
            msg.setFileMD5(fileMd5);
            LogUtils.i(TAG, "fileMd5 : " + fileMd5);
            // Lookup is by content hash, so different source files with equal content share one
            // cache file.
            FileMD5Bean fileBean = FileMD5Mgr.getInstance().getFileInfoByMD5(fileMd5);
            if (fileBean != null) {
                File cacheFile = new File(fileBean.getCachePath());
                if (cacheFile.exists()) {//存在缓存文件  直接复用
                    // Reusing the cached file skips the write and thumbnail steps; its file name
                    // becomes the message content.
                    cachePath = fileBean.getCachePath();
                    msg.setCachePath(cachePath);
                    msg.setContent(cacheFile.getName());
                    return true;
                }
            }
            File cacheFile = new File(cachePath);
            if (bmp == null) {
                //未压缩时重新打开流  解码原图
                CloseUtils.close(in);
                in = new FileInputStream(srcFile);
                bmp = BitmapFactory.decodeStream(in);
            }
            // Null here means the file could not be decoded as an image, which is reported as a
            // generic failure.
            if (bmp == null) {
                workError(ErrorCode.ERROR_CODE_FAIL, null);
                return false;
            }
            FileUtils.writeBitmapToFile(bmp, cacheFile);
            //缩略图大小 100*100
            if (bmp.getWidth() > 100 || bmp.getHeight() > 100) {
                //创建缩略图
                bmp = ThumbnailUtils.extractThumbnail(bmp, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            // With OPTIONS_RECYCLE_INPUT the full bitmap is recycled, so from here bmp holds only
            // the thumbnail, which the finally block frees.
            File thumbnailFile = new File(msg.getThumbnailPath());
            FileUtils.writeBitmapToFile(bmp, thumbnailFile);
            // A registry entry whose cache file is gone is repointed at the new paths rather than
            // added a second time.
            if (fileBean == null) {
                FileMD5Mgr.getInstance().addFileInfo(msg);
            } else {
                fileBean.setSrcPath(srcPath);
                fileBean.setCachePath(cachePath);
                FileMD5Mgr.getInstance().updateFileCache(fileBean);
            }
            return true;
        } catch (Throwable e) {
            // Any Throwable, including OutOfMemoryError while decoding, falls through to the error
            // report after cleanup.
            e.printStackTrace();
        } finally {
            CloseUtils.close(in);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        workError(ErrorCode.ERROR_CODE_FAIL, null);
        return false;
    }

    /**
     * 1、先读取图片获取图片大小
     * 2、缩放图片
     *
     * @throws java.io.IOException
     * @throws OutOfMemoryError
     */
    private Bitmap compress(FileInputStream is, float divisor)
            throws OutOfMemoryError, IOException {
        FileDescriptor fileDescriptor = is.getFD();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only fills in the dimensions, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
        if (divisor == -1) {
            divisor = 640.0F;
        }
        // Example: a 2000 px wide image gives 2000 / 640 = 3.125, so inSampleSize becomes 3. Any
        // width of 640 or less clamps to 1.
        float scaleSize = opts.outWidth / divisor;
        scaleSize = scaleSize > 1 ? scaleSize : 1;

        Bitmap dstbmp = null;
        // A factor of 1 skips decoding and returns null, leaving the caller to hash and decode the
        // original.
        if (scaleSize != 1) {
            opts.inSampleSize = (int) scaleSize;
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;

            Bitmap srcbmp = BitmapFactory.decodeFileDescriptor(fileDescriptor,
                    null, opts);
            if (srcbmp != null) {
                int srcWidth = srcbmp.getWidth();
                int srcHeight = srcbmp.getHeight();
                // The sampled width is rarely exactly the divisor, so an exact scale follows. For
                // example, a decoded 1000×750 gives 0.64 and produces 640×480.
                float destSizeScale = divisor
                        / srcWidth;
                if (destSizeScale != 1) {
                    int destWidth = (int) (srcWidth * destSizeScale);
                    int destHeight = (int) (srcHeight * destSizeScale);
                    dstbmp = Bitmap.createScaledBitmap(srcbmp, destWidth,
                            destHeight, false);
                    // The sampled intermediate is freed at once, so only the final scaled bitmap
                    // stays in memory.
                    if (srcbmp != null && !srcbmp.isRecycled()) {
                        srcbmp.recycle();
                    }
                } else {
                    dstbmp = srcbmp;
                }
            }

        }
        return dstbmp;
    }

}
