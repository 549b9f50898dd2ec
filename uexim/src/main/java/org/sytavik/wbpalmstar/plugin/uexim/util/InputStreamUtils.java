/*
 * Reads a stream to its end into memory, either as raw bytes or as a string decoded with the given
 * charset.
 */
package org.sytavik.wbpalmstar.plugin.uexim.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

	public static String InputStreamTOString(InputStream in, String charset) throws IOException {
		return new String(toByteArray(in), charset);
	}

	/** The rest of the stream; the stream stays open. */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Copies in 8 KB chunks until read returns -1, so the whole content is held in memory.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
