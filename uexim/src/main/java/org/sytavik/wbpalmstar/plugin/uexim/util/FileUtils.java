package org.sytavik.wbpalmstar.plugin.uexim.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static void copyFileContent(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			writeInputToFile(in, dst);
		} finally {
			CloseUtils.close(in);
		}
	}

	/** Writes the whole stream to the file, creating its folder; the stream stays open. */
	public static void writeInputToFile(InputStream in, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			CloseUtils.close(out);
		}
	}

	/** Saves the bitmap as a JPEG, the format the picture cache uses. */
	public static void writeBitmapToFile(Bitmap bitmap, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			CloseUtils.close(out);
		}
	}
}
