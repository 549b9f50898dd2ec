package org.sytavik.wbpalmstar.plugin.uexim.im;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.ChatHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCNotDisturbOrShield;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.RevokeInformation;
import org.sytavik.wbpalmstar.plugin.uexim.im.provider.ChatHistoryMessageProvider;
import org.sytavik.wbpalmstar.plugin.uexim.im.provider.MUCHistoryMessageProvider;
import org.sytavik.wbpalmstar.plugin.uexim.im.provider.MUCNotDisturbOrShieldProvider;
import org.sytavik.wbpalmstar.plugin.uexim.im.provider.RevokeInformationProvider;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

/**
 * Holds the one XMPP connection of the plug-in, to IMConfig.SERVER_IP:SERVER_PORT for the service
 * IMConfig.SERVER_NAME. It is handed out connected (Jabber logs in on it without connecting);
 * closing it drops it, and the next call opens a new one.
 */
public class IMTool {

	private static final String TAG = "IMTool";
	private static XMPPConnection connection;
	private static ConnectionListener connectionListener;

	static {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", ChatHistoryMessage.NAMESPACE, new ChatHistoryMessageProvider());
		pm.addIQProvider("query", MUCHistoryMessage.NAMESPACE, new MUCHistoryMessageProvider());
		pm.addIQProvider("query", MUCNotDisturbOrShield.NAMESPACE, new MUCNotDisturbOrShieldProvider());
		pm.addExtensionProvider(RevokeInformation.ELEMENT, RevokeInformation.NAMESPACE, new RevokeInformationProvider());
	}

	/**
	 * The connection, connected if the server can be reached. One that went down is replaced, not
	 * connected again: Smack would log that one in again by itself, ending the login that took
	 * its place elsewhere.
	 */
	public static synchronized XMPPConnection getConnection() {
		if (connection == null || !connection.isConnected()) {
			ConnectionConfiguration config = new ConnectionConfiguration(IMConfig.SERVER_IP, IMConfig.SERVER_PORT,
					IMConfig.SERVER_NAME);
			config.setSecurityMode(IMConfig.START_TLS ? ConnectionConfiguration.SecurityMode.enabled
					: ConnectionConfiguration.SecurityMode.disabled);
			// the service logs in again itself when the network comes back
			config.setReconnectionAllowed(false);
			config.setSendPresence(false);
			connection = new XMPPConnection(config);
			try {
				connection.connect();
			} catch (Exception e) {
				LogUtils.e(TAG, "connect failed: " + e.getMessage());
			}
		}
		return connection;
	}

	public static String getServiceName() {
		return IMConfig.SERVER_NAME;
	}

	public static synchronized void closeConnection() {
		if (connection != null) {
			XMPPConnection closing = connection;
			connection = null;
			closing.disconnect();
		}
	}

	/** Replaces the listener set before, on the current connection. */
	public static synchronized void setConnectionListener(ConnectionListener listener) {
		XMPPConnection conn = getConnection();
		if (connectionListener != null) {
			conn.removeConnectionListener(connectionListener);
		}
		connectionListener = listener;
		conn.addConnectionListener(listener);
	}
}
