/*
 * Static HTTP helpers: form-encoding parameters, opening a connection for a URL, building the
 * verification value from the widget's app id and key, setting the default HTTPS socket factory,
 * and reading the WebView cookie store. The only state they touch beyond their arguments is the
 * JVM-wide default SSL factory, which the certificate method sets.
 */
package org.sytavik.wbpalmstar.plugin.uexim.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class HttpUtils {

	public static final int TIME_OUT = 30 * 1000;
	public static final String UTF_8 = "UTF-8";

	/** Form-encodes the map as k1=v1&k2=v2; a null value is sent empty. */
	public static String prepareParam(Map<String, Object> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			Object value = entry.getValue();
			// Keys and values are URL-encoded in UTF-8, so {a: "x y", b: null} becomes a=x+y&b=.
			// Pairs follow the map's iteration order.
			sb.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), UTF_8));
		}
		return sb.toString();
	}

	public static HttpURLConnection getHttpURLConnection(Context context, String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** "md5(appId:appKey:time);time", the value of the appverify header. */
	public static String getAppVerifyValue(WWidgetData data, long timeMillis) {
		// A missing app key becomes empty, so for app id "id" and time 1700 the text passed to
		// getMD5Code is "id::1700".
		String appKey = data.m_appkey == null ? "" : data.m_appkey;
		return IMUtility.getMD5Code(data.m_appId + ":" + appKey + ":" + timeMillis) + ";" + timeMillis;
	}

	/** HTTPS requests of this app trust the system's certificates. */
	public static void initHttpCertificateStatus(Context context, String appId) throws Exception {
		// Sets the process-wide default factory from the default SSLContext, which affects every
		// later HttpsURLConnection.
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
	}

	public static String getCookie(String url) {
		return CookieManager.getInstance().getCookie(url);
	}
}
