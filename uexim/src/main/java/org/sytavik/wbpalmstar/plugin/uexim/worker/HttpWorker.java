/*
 * Sends one form-encoded request to url and keeps the response body in result and its status in
 * responseCode. doInBackground adds fixed identity fields to params and sets app-verification, app
 * id and language headers. It writes the body for POST only, then reads the body on 200, or passes
 * the error body to workError for any other code. setUrl, setParams and setRequestMethod must be
 * called before the worker runs, because doInBackground reads their values when it starts.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sytavik.wbpalmstar.plugin.uexim.Constant.ErrorCode;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.util.CloseUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LanguageUtils;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class HttpWorker extends Worker {
	private static final String TAG = "uexIM_" + HttpWorker.class.getSimpleName();
	private Map<String, Object> params;
	private Context mContext;
	/**
	 * Only the exact string POST sends the encoded params as a body; any other method sends no
	 * body.
	 */
	private String requestMethod = "POST";
	private String result;
	private WWidgetData curWData;
	private String url;
	// 响应码
	private int responseCode;

	public HttpWorker(Context context,
			final WWidgetData widgetData, final String url) {
		mContext = context;
		curWData = widgetData;
		this.url = url;
	}

	/**
	 * Leaves url empty, so setUrl must supply the address before the worker runs.
	 */
	public HttpWorker(Context context, final WWidgetData widgetData) {
		this(context, widgetData, "");
	}

	public WWidgetData getCurWData() {
		return curWData;
	}

	public void setCurWData(WWidgetData curWData) {
		this.curWData = curWData;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getResult() {
		return result;
	}

	// 获取响应码
	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	@Override
	protected boolean doInBackground() {
		boolean state = false;
		try {
			LogUtils.i(TAG, "url: " + url);
			if (URLUtil.isHttpsUrl(url)) {
				HttpUtils.initHttpCertificateStatus(mContext, curWData.m_appId);
			}
			// A caller's map is filled in place, and the keys below replace any caller values of
			// the same name.
			if (params == null) {
				params = new ConcurrentHashMap<String, Object>();
			}
			// A ConcurrentHashMap made above rejects null values, so a null value in any put
			// throws, and the outer catch reports it as ERROR_CODE_FAIL.
			params.put("appidandkey", IMConfig.SERVER_NAME);
			params.put("appId", curWData.m_appId);
			params.put("softToken", IMUtility.getSoftToken(mContext));
			params.put("token",
					IMUtility.getAccessTokenByAppId(mContext, curWData.m_appId));
			params.put("tenantID", IMConfig.IM_TENANT_ID);
			String paramsString = HttpUtils.prepareParam(this.params);
			HttpURLConnection conn = null;
			PrintWriter printWriter = null;
			DataOutputStream outStream = null;
			InputStream is = null;
			try {
				conn = HttpUtils.getHttpURLConnection(mContext, url);
				conn.setReadTimeout(HttpUtils.TIME_OUT);
				conn.setConnectTimeout(HttpUtils.TIME_OUT);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod(requestMethod);
				conn.setRequestProperty("Charset", HttpUtils.UTF_8);
				conn.setRequestProperty("accept", "*/*");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				String appVerifyValue = HttpUtils.getAppVerifyValue(curWData, System.currentTimeMillis());
				conn.setRequestProperty("appverify", appVerifyValue);
				conn.setRequestProperty("x-mas-app-id", curWData.m_appId);
				String language = LanguageUtils.getAppLanguage(mContext);
				// Example: app language zh gives en;q=0.1,zh;q=0.5, which ranks the app language
				// above English.
				conn.setRequestProperty("Accept-Language", "en;q=0.1," + language + ";q=0.5");
				if ("POST".equals(requestMethod)) {
					printWriter = new PrintWriter(conn.getOutputStream());
					printWriter.write(paramsString);
					printWriter.flush();
				}
				// If a failure comes before this line, responseCode keeps its earlier value, which
				// is 0 on a new worker.
				responseCode = conn.getResponseCode();
				LogUtils.i(TAG, "url: " + url + "  responseCode : " + responseCode);
				if (responseCode == 200) {
					is = conn.getInputStream();
					result = InputStreamUtils.InputStreamTOString(is,
							HttpUtils.UTF_8);
					LogUtils.i(TAG, "url: " + url + "\nhttp result: " + result);
					state = true;
				} else {
					LogUtils.i(TAG, "请求服务器端失败 " + responseCode);
					// An error answer's body comes from the error stream.
					is = conn.getErrorStream();
					String errorString = InputStreamUtils.InputStreamTOString(is,
							HttpUtils.UTF_8);
					// workError receives the server's error text, and state stays false.
					workError(ErrorCode.ERROR_CODE_FAIL, errorString);
					LogUtils.o("url: " + url + "\nrequest fail: " + errorString);
				}
				// The finally block runs before this return, closing the streams and
				// disconnecting.
				return state;
			} catch (Throwable e) {
				e.printStackTrace();
				workError(ErrorCode.ERROR_CODE_FAIL, e.getMessage());
			} finally {
				CloseUtils.close(is);
				CloseUtils.close(outStream);
				CloseUtils.close(printWriter);
				CloseUtils.close(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (Throwable e) {
			// Handles failures before the connection exists, such as certificate setup or building
			// the parameters.
			e.printStackTrace();
			workError(ErrorCode.ERROR_CODE_FAIL, e.getMessage());
		}
		return false;
	}
}
