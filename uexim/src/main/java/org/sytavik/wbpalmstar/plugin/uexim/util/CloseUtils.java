package org.sytavik.wbpalmstar.plugin.uexim.util;

import java.io.Closeable;

/**
 * Closes streams, cursors and databases quietly; null is allowed.
 */
public class CloseUtils {

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
