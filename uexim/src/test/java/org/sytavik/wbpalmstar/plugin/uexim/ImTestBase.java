package org.sytavik.wbpalmstar.plugin.uexim;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.stubserver.ImServer;

/**
 * Starts the stand-in IM server on free ports for each test, and gives the test a host with the
 * plug-in pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {

	protected ImServer server;
	protected ImHost host;
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	private final AtomicBoolean serverStopped = new AtomicBoolean();

	@Before
	public void startServerAndHost() throws Exception {
		server = new ImServer(ImServer.load("../stubs/im-server.properties"), 0, 0);
		host = new ImHost();
		host.call("setServerConfig", "{\"XMPPServer\":\"127.0.0.1:" + server.getXmppPort() + "\",\"HTTPServer\":\"http://127.0.0.1:"
				+ server.getHttpPort() + "\",\"serName\":\"localhost\"}");
		host.await("uexIM.cbSetServerConfig");
	}

	/**
	 * Smack 3.2.1's packet writer can miss the wake-up of disconnect() and never end its stream;
	 * disconnect() then waits on the reader until the server closes the socket, so a timer stops
	 * the server if the disconnects take longer than 5 seconds.
	 */
	@After
	public void stop() throws Exception {
		Timer rescue = new Timer(true);
		rescue.schedule(new TimerTask() {
			@Override
			public void run() {
				stopServer();
			}
		}, 5000);
		IMTool.closeConnection();
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
		rescue.cancel();
		stopServer();
	}

	private void stopServer() {
		if (serverStopped.compareAndSet(false, true)) {
			try {
				server.stop();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Logs the plug-in in as user and waits for cbLogin. */
	protected JSONObject login(String user) throws Exception {
		host.call("login", "{\"imId\":\"" + user + "\",\"imPassword\":\"" + user + "-pw\"}");
		return host.await("uexIM.cbLogin");
	}

	protected void loginOk(String user) throws Exception {
		assertEquals(0, login(user).getInt("errorCode"));
	}

	/** Waits for onSendStatus of that message with a final status (2 sent, 3 failed). */
	protected JSONObject sendResult(String msgId) throws Exception {
		while (true) {
			JSONObject json = host.await("uexIM.onSendStatus");
			if (msgId.equals(json.getString("msgId")) && json.getInt("status") != 1) {
				return json;
			}
		}
	}

	/** Waits for a callback of that name about that message (earlier ones are passed over). */
	protected JSONObject about(String name, String msgId) throws Exception {
		return where(name, "msgId", msgId);
	}

	/** Waits for a callback of that name whose key has that value (earlier ones are passed over). */
	protected JSONObject where(String name, String key, String value) throws Exception {
		while (true) {
			JSONObject json = host.await(name);
			if (value.equals(json.optString(key))) {
				return json;
			}
		}
	}

	/** Another user on a plain Smack connection, online. */
	protected XMPPConnection peer(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getXmppPort(), "localhost");
		config.setReconnectionAllowed(false);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(user, user + "-pw", "peer");
		peers.add(conn);
		return conn;
	}

	/** A one-to-one text message as the plug-in writes it, from a plain connection. */
	protected static void say(XMPPConnection from, String to, String msgId, String text, long time) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setPacketID(msgId);
		m.setBody("{\"msgType\":1,\"msgId\":\"" + msgId + "\",\"content\":\"" + text + "\",\"timestamp\":" + time + "}");
		from.sendPacket(m);
	}

	/**
	 * Carol's room with alice a member, made before alice logs in: the login joins it. (A join
	 * asked for while the login's own join of the same room runs would add a second listener.)
	 */
	protected static MultiUserChat carolsRoom(XMPPConnection carol, String room) throws Exception {
		MultiUserChat muc = new MultiUserChat(carol, room + "@muc.localhost");
		muc.create("carol");
		muc.grantMembership("alice@localhost", null);
		return muc;
	}

	protected static PacketCollector messages(XMPPConnection conn) {
		return conn.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	/** The next message with a body that the collector got, within 20 seconds. */
	protected static Message next(PacketCollector collector) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Message m = (Message) collector.nextResult(200);
			if (m != null && m.getBody() != null) {
				return m;
			}
		}
		throw new AssertionError("no message");
	}
}
