/*
 * Downloads the file attached to a chat message over HTTP into the message's cache path, unless a
 * usable copy already exists. doInBackground first asks isDownload whether a cached copy can be
 * reused. Otherwise it streams the response into the file and reports progress through
 * workerPercentage. After a complete download it makes a thumbnail for picture messages and
 * records the file's MD5 in FileMD5Mgr for all but voice messages. The download status becomes 1
 * when fetching starts, and the workFinish and workError overrides set it to 2 or 3.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileMD5Bean;
import org.sytavik.wbpalmstar.plugin.uexim.manager.FileMD5Mgr;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class DownloaderWorker extends BaseWorker {
	private static final String TAG = "uexIM_"
			+ DownloaderWorker.class.getName();
	/**
	 * Read timeout of 5 minutes (5 × 60000 ms); the connect timeout set below is 1 minute.
	 */
	private static final int TIME_OUT = 5 * 60000;
	/**
	 * Checked before each buffer read, so setting it stops the copy after the current chunk of at
	 * most 64 KB.
	 */
	private boolean isCancel;
	private Context mContext;
	private long lastPercentageTime;
	private WWidgetData curWData;
	/**
	 * Extra request headers. addHeader must run before doInBackground builds the request, and a
	 * repeated key keeps the last value.
	 */
	private final Map<String, String> headersMap = new HashMap<String, String>();

	public DownloaderWorker(final ChatMsg msg, final Context mContext,
			final WWidgetData curWData) {
		super(msg);
		this.mContext = mContext.getApplicationContext();
		this.curWData = curWData;
	}

	public void setCancel(boolean cancel) {
		isCancel = cancel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	@Override
	protected boolean doInBackground() {
		// A reusable cached copy counts as success without any network access, and the status is
		// never set to downloading.
		if (isDownload()) {
			return true;
		}
		// 1: 下载中
		msg.setFileDownloadStatus(1);
		int fileSize;
		long downLoaderSize;
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		RandomAccessFile outputStream = null;
		int fileOffset = 0;
		try {
			downLoaderSize = 0;
			// The download yields to other threads.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			String url = msg.getDownloadUrl();
			LogUtils.i(TAG, "downLoader url:" + url);
			if (URLUtil.isHttpsUrl(url)) {
				HttpUtils.initHttpCertificateStatus(mContext,
						curWData.m_appId);
			}
			conn = HttpUtils.getHttpURLConnection(mContext,
					url);
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(1 * 60000);
			conn.setDoInput(true);
			// A GET sends no body; with output on, Android's connection would send a POST.
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			String cookie = HttpUtils.getCookie(msg
					.getDownloadUrl());
			if (cookie != null && cookie.length() != 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// These are added after the cookie, and setRequestProperty overwrites a key, so a
			// Cookie entry here replaces the stored cookie.
			addHeaders(conn);
			File cachePath = new File(msg.getCachePath());
			// RandomAccessFile does not create missing directories, so the parent folders are made
			// first.
			if (!cachePath.getParentFile().exists()) {
				cachePath.getParentFile().mkdirs();
			}
			File file = new File(msg.getCachePath());
			// Mode rw does not truncate, so an older, longer file left here would keep its
			// trailing bytes after the new data; deleting it first avoids that.
			if (file.exists()) {
				file.delete();
			}
			conn.connect();
			int responseCode = conn.getResponseCode();
			LogUtils.i(TAG, "downLoader url:" + url + "  responseCode : " + responseCode);
			if (responseCode == 200
					|| responseCode == 206) {
				// getContentLength gives -1 when the server sends no length, and progress is then
				// not reported.
				fileSize = conn.getContentLength();
				msg.setFileSize(fileSize);
				is = conn.getInputStream();
				if (fileOffset == 0) {
					outputStream = new RandomAccessFile(msg.getCachePath(),
							"rw");
				}
				bis = new BufferedInputStream(is);
				byte[] buf = new byte[65536];
				int numRead = -1;
				while ((!isCancel()) && (-1 != (numRead = bis.read(buf)))) {
					downLoaderSize += numRead;
					outputStream.write(buf, 0, numRead);
					if (fileSize != -1) {
						workerPercentage(fileSize,
								(int) downLoaderSize);
					}
				}
				LogUtils.o("fileSize: " + fileSize  + "  downLoaderSize" + downLoaderSize);
				// With a known length, a copy stopped by cancel before the end leaves
				// downLoaderSize below fileSize and goes to the error path. With a length of -1,
				// this test passes for any byte count.
				if (fileSize <= downLoaderSize) {
					if (fileSize != -1) {
						workerPercentage(fileSize, (int) downLoaderSize);
					}
					// 2: 图片消息
					if (2 == msg.getType()) {
						File thumbnailFile = new File(msg.getThumbnailPath());
						if (!thumbnailFile.exists()) {
							boolean isSaveThumbnailSuccess = IMUtility.savePictureThumbnail(
									100,
									msg.getCachePath(),
									msg.getThumbnailPath());
							LogUtils.i(TAG, "save Thumbnail " + isSaveThumbnailSuccess);
						}
					}
					// 3: 语音消息
					if (3 != msg.getType()) {
						FileMD5Bean fileBean = FileMD5Mgr.getInstance()
								.getFileInfoByFileKey(msg.getFileKey());
						boolean addFileInfo = false;
						// With no record for this file key, the new file's MD5 is computed and a
						// record pointing at the cache file is added.
						if (fileBean == null) {
							// 本地无缓存记录，由下载的文件计算MD5值
							String fileMD5 = IMUtility.getMD5Code(file);
							LogUtils.i(TAG, "fileMD5 : " + fileMD5);
							msg.setSrcPath(msg.getCachePath());
							msg.setFileMD5(fileMD5);
							addFileInfo = FileMD5Mgr.getInstance().addFileInfo(
									msg);
						}
						// When a record already existed, or adding one failed, the record found by
						// MD5 is pointed at the new cache path.
						if (!addFileInfo) {
							fileBean = FileMD5Mgr.getInstance()
									.getFileInfoByMD5(msg.getFileMD5());
							fileBean.setCachePath(msg.getCachePath());
							FileMD5Mgr.getInstance().updateFileCache(fileBean);
						}
					}
					return true;
				}
			} else {
				// Other codes are failures. The body is read only to log it, and a read that
				// throws is logged as well.
				try {
					is = conn.getInputStream();
					String responseStr = InputStreamUtils
							.InputStreamTOString(is, "UTF-8");
					LogUtils.o(responseStr);
				} catch (Exception e) {
					LogUtils.o(e.getMessage() + "");
				}
			}
		} catch (Throwable e) {
			// Catches Throwable, so runtime errors also end in the error report below instead of
			// escaping the worker.
			e.printStackTrace();
			LogUtils.o(e.getMessage() + "");
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					LogUtils.o(e.getMessage() + "");
				}
			}
			CloseUtils.close(is);
			CloseUtils.close(bis);
			CloseUtils.close(outputStream);
		}
		// Reached from each path that did not return true: another response code, a short
		// download, or a caught failure, all after the finally block has closed everything.
		workError(ErrorCode.ERROR_CODE_FAIL, null);
		return false;
	}

	/**
	 * A voice message is reused only if its own cache path holds a file. Other types are looked up
	 * by file key in FileMD5Mgr, and a hit whose cached file still exists redirects the message to
	 * that path. In both cases the size is taken from the file on disk.
	 */
	private boolean isDownload() {
		// 3: 语音消息
		if (3 == msg.getType()) {
			File cachePath = new File(msg.getCachePath());
			if (cachePath.exists()) {
				msg.setFileSize(cachePath.length());
				return true;
			}
		} else {
			FileMD5Bean fileBean = FileMD5Mgr.getInstance().getFileInfoByFileKey(msg.getFileKey());
			if (fileBean != null) {
				File cachePath = new File(fileBean.getCachePath());
				if (cachePath.exists()) {
					msg.setCachePath(fileBean.getCachePath());
					msg.setFileSize(cachePath.length());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void workError(int type, String error) {
		// 3: 下载失败
		msg.setFileDownloadStatus(3);
		super.workError(type, error);
	}

	@Override
	protected void workFinish() {
		// 2: 下载成功
		msg.setFileDownloadStatus(2);
		super.workFinish();
	}

	private void workerPercentage(int fileSize, int downLoaderSize) {
		int percentageInteger;
		// 100 * fileSize is computed in int. For example, fileSize 30 000 000 gives 3 000 000 000,
		// which wraps negative, so the percent is taken as downLoaderSize / 300 000. Otherwise the
		// long product is used, and 250 of 1000 bytes gives 25000 / 1000 = 25.
		if ((100 * fileSize) < 0) {
			percentageInteger = downLoaderSize / (fileSize / 100);
		} else {
			percentageInteger = (int) (downLoaderSize * 100L / fileSize);
		}
		long nowTime = System.currentTimeMillis();
		// Reports at most once per second. lastPercentageTime starts at 0, so the first report
		// always passes.
		if (nowTime - lastPercentageTime >= 1000) {
			lastPercentageTime = nowTime;
			super.workPercentage(fileSize, percentageInteger);
		}
	}

	public void addHeader(String key, String value) {
		headersMap.put(key, value);
	}

	/**
	 * Copies every stored header onto the connection before connect is called.
	 */
	private void addHeaders(HttpURLConnection conn) {
		Set<Map.Entry<String, String>> entrySet = headersMap.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}
}
