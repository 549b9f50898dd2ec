/*
 * Prepares a local file for sending by giving the message its MD5 and a cache copy, reusing a copy
 * FileMD5Mgr already knows. When the source already is the cache file and a record exists for that
 * path, only the stored MD5 is taken. Otherwise the MD5 is computed from the source and looked up.
 * A record whose cached file still exists redirects the message there; if there is none, the
 * source is copied to the cache path and a record is added or updated.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.manager.FileMD5Mgr;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class FileWorker extends BaseWorker {
	private static final String TAG = "uexIM_" + FileWorker.class.getName();
	public FileWorker(ChatMsg msg) {
		super(msg);
	}

	@Override
	protected boolean doInBackground() {
		String srcPath = msg.getSrcPath();
		String cachePath = msg.getCachePath();
		File srcFile = new File(srcPath);
		if (srcPath.equals(cachePath)) {
			// 如果缓存文件是当前的源文件，则不需重新生成缓存文件
			FileMD5Bean fileBean = FileMD5Mgr.getInstance()
					.getFileInfoByCachePath(cachePath);
			if (fileBean != null) {
				msg.setFileMD5(fileBean.getFileMD5());
				return true;
			}
		}
		InputStream input = null;
		try {
			input = new FileInputStream(srcFile);

			String fileMd5 = IMUtility.getMD5Code(input);
			msg.setFileMD5(fileMd5);
			LogUtils.i(TAG, "fileMd5 " + fileMd5);
			FileMD5Bean fileBean = FileMD5Mgr.getInstance().getFileInfoByMD5(
					fileMd5);
			File cacheFile;
			if (fileBean == null || !new File(fileBean.getCachePath()).exists()) {
				// 本地无缓存文件，由源文件生成缓存文件
				cacheFile = new File(cachePath);
				// A source that already is the cache file is not copied onto itself, which would
				// empty it.
				if (!srcPath.equals(cachePath)) {
					// The MD5 step read the stream to its end, so a fresh stream is opened to copy
					// from the start.
					CloseUtils.close(input);
					input = new FileInputStream(srcFile);
					FileUtils.writeInputToFile(input, cacheFile);
				}
				// If adding the record fails, the method still succeeds through the final return
				// true.
				if (fileBean == null && FileMD5Mgr.getInstance().addFileInfo(msg)) {
					return true;
				}
				if (fileBean != null) {
					fileBean.setSrcPath(srcPath);
					fileBean.setCachePath(cachePath);
					FileMD5Mgr.getInstance().updateFileCache(fileBean);
				}
			} else {
				// 存在MD5信息
				cachePath = fileBean.getCachePath();
				msg.setCachePath(cachePath);
				msg.setContent(new File(cachePath).getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			workError(ErrorCode.ERROR_CODE_FAIL, null);
			return false;
		} finally {
			CloseUtils.close(input);
		}
		return true;
	}
}
