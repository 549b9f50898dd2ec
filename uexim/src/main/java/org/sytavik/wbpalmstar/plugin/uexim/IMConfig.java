/*
 * Holds the plugin's process-wide connection settings as mutable static fields, with compiled
 * defaults for the XMPP server and fixed extension element names and namespaces. The static block
 * runs once, on first use of the class, and reads the "im_http_host" and "im_tcp_host" strings
 * through EUExUtil.getString. The HTTP value becomes IM_URL and the TCP value is handed to
 * setTcpHost. Any failure is caught and leaves the defaults in place.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.text.TextUtils;
import android.util.Log;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class IMConfig {
	
	
	public static String SERVER_IP = "192.168.1.171";
	public static int SERVER_PORT = 5223;
	public static String SERVER_NAME = "localhost";
	public static String SERVER_RESOURCE = "AppCan";

	
			

	public static String HTTP_IP = "";
	
	public static String IM_URL = "";
	
	public static String IM_TENANT_ID = "";

	public static boolean START_TLS = true;
	//extend
	public static final String URL_GROUP_CHAT_HEAD = "http://203.0.113.10/forum/rpc/forum.php?mod=ajax&action=avatar&im_username=";//群聊成员头像根url
	public static final String URL_GROUP_CHAT_ATTACHMENTS = "http://203.0.113.10/forum/rpc/forum.php?mod=ajax&action=upload&type=";//群聊附件上传根url
	public static final String EXTENSION_ELEMENT_X = "x";
	public static final String EXTENSION_ELEMENT_NAMESPACE = "http://jabber.org/protocol/muc#user";
	
	public static final String EXTENSION_ELEMENT_DELAY_NAMESPACE = "urn:xmpp:delay";
	public static final String EXTENSION_ELEMENT_DELAY = "delay";
	

	// Preference File
	public static final String SP_NAME = "xmpp_info";

	// file server
	public final static int FILE_SIZE = 100;
	// notify
	public static final String KEY_NOTIFY_TYPE = "notify_type";
	public static final String KEY_NOTIFY_CUSTOMSOUND = "notify_customSound";
	public static final int NOTIFY_TYPE_MUTE = 0;
	public static final int NOTIFY_TYPE_RINGTONE = 1;
	public static final int NOTIFY_TYPE_VIBRATE = 2;
	public static final int NOTIFY_TYPE_BOTH = 3;

	public static final String NOTIFY_DEFAULTSOUND = null;

	public static final String DEFAULT_GROUP = "Friend";
	public static final String DEFAULT_GROUP_CHAT_BASE = "@muc.";

	static {
		Log.i("uexIM", "IMConfig Init");
		String httpHost = "";//http://ip:port
		try {
			httpHost = EUExUtil.getString("im_http_host");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!TextUtils.isEmpty(httpHost)){
			if(httpHost.endsWith("/")){
				httpHost = httpHost.substring(0, httpHost.length()-1);
			}
			IM_URL = httpHost;
		}
		
		String ip_port = "";
		try {
			ip_port = EUExUtil.getString("im_tcp_host");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTcpHost(ip_port);
	}

	/**
	 * Sets SERVER_IP and SERVER_PORT from "ip:port" or "http://ip:port".
	 */
	public static void setTcpHost(String ip_port) {
		try {
			// A null string, or one with no colon, ends in the catch below with both fields
			// unchanged; for example "host" splits into one element, so split[1] throws.
			if(ip_port.endsWith("/")){
				//去除最后面的斜杠
				ip_port = ip_port.substring(0, ip_port.length()-1);
			}
			String[] split = ip_port.split(":");
			if(split.length > 2){
				//http://ip:port
				if(split[0].startsWith("http")){
					//去除ip开头的双斜杠
					if(split[1].startsWith("//")){
						split[1]  =split[1].substring(2, split[1].length());
					}
					// The port is parsed first, so a bad value changes neither.
					SERVER_PORT = Integer.parseInt(split[2]);
					SERVER_IP = split[1];
				}
			}else{
				//ip:port
				SERVER_PORT = Integer.parseInt(split[1]);
				SERVER_IP = split[0];
			}
		
		} catch (Exception e) {
			LogUtils.e("uexIM","IMConfig im_tcp_host error : "+ip_port);
			e.printStackTrace();
		}
	}
	
	
}
