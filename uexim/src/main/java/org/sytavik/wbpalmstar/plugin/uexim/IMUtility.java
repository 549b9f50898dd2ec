/*
 * Static helpers with no shared state: network and foreground checks through Android system
 * services, recursive deletion, whole-file reads, thumbnail scaling and MD5 digests. Every digest
 * overload ends in toHex, so strings, streams, files and bitmaps all give 32 lowercase hex
 * characters. The device tokens chain two digests: getAccessTokenByAppId hashes the app id
 * together with getSoftToken's digest of the Android id and package name.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;

/**
 * Helpers of the plug-in: network state, MD5 digests, thumbnails, files and the device tokens
 * sent to the file server.
 */
public class IMUtility {

	/**
	 * Returns false when the connectivity service is missing or there is no active network, so
	 * callers never get a null.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/** Deletes the folder (or file) and everything below it. */
	public static void deleteAllFiles(File file) {
		// listFiles is null for a plain file, so a file goes straight to delete. Children are
		// deleted first because File.delete removes a directory only once it is empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		file.delete();
	}

	/** Identifies this device: the MD5 of its Android id and the app's package. */
	public static String getSoftToken(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return getMD5Code(androidId + ":" + context.getPackageName());
	}

	/** The token of this device for the given app. */
	public static String getAccessTokenByAppId(Context context, String appId) {
		return getMD5Code(appId + ":" + getSoftToken(context));
	}

	public static String getMD5Code(String text) {
		try {
			// Any failure is rethrown unchecked as IllegalStateException, including the
			// NullPointerException from a null text.
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks and leaves it open. Closing it is the
	 * caller's job, as getMD5Code(File) does.
	 */
	public static String getMD5Code(InputStream in) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			digest.update(buffer, 0, n);
		}
		return toHex(digest.digest());
	}

	public static String getMD5Code(Bitmap bitmap) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The digest covers the PNG re-encoding, so it depends on the pixels rather than on the
		// bytes of any file the bitmap came from.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return toHex(MessageDigest.getInstance("MD5").digest(out.toByteArray()));
	}

	public static String getMD5Code(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return getMD5Code(in);
		} finally {
			CloseUtils.close(in);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask makes the byte unsigned, so byte 0xFF becomes 255 and prints "ff". The 16
			// MD5 bytes give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Scales the picture so that its longer side is at most size pixels and saves it. */
	public static boolean savePictureThumbnail(int size, String srcPath, String thumbPath) throws IOException {
		Bitmap src = BitmapFactory.decodeFile(srcPath);
		if (src == null) {
			return false;
		}
		// The scale is capped at 1, so small pictures are not enlarged. For size 200 and an
		// 800x600 picture, scale is 0.25, giving 200x150. A 100x50 picture keeps scale 1.
		float scale = Math.min(1f, (float) size / Math.max(src.getWidth(), src.getHeight()));
		// Math.max keeps each side at least 1. At size 100, a 4000x2 picture gets height
		// round(0.05)=0, which is raised to 1.
		Bitmap thumb = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
		FileUtils.writeBitmapToFile(thumb, new File(thumbPath));
		return true;
	}

	public static byte[] getFileBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return InputStreamUtils.toByteArray(in);
		} finally {
			CloseUtils.close(in);
		}
	}

	/** True unless this app's process is in the foreground. */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// Also true when no process list comes back or this package is not in it.
		return true;
	}
}
