/*
 * Integer result codes shared by the plugin, numbered from 0 for success upward; each value is
 * distinct, so one number identifies exactly one outcome.
 */
package org.sytavik.wbpalmstar.plugin.uexim.Constant;

public class ErrorCode {
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_FAIL = 1;
	public static final int ERROR_CODE_NOT_LOGIN = 2;
	public static final int ERROR_CODE_OFFLINE = 3;
	public static final int ERROR_CODE_FILE_NOT_FOUND = 4;
	public static final int ERROR_CODE_FILE_TOO_LARGE = 5;
	public static final int ERROR_CODE_FILE_UPLOAD_FAIL = 6;
	public static final int ERROR_CODE_FILE_EMPTY = 7;
	public static final int ERROR_CODE_ERROR_PARAMS = 8;
}
