package org.sytavik.wbpalmstar.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the vendor's IM server and its file agent, which can't be had. One process serves,
 * on 127.0.0.1 only: XMPP (SASL PLAIN, roster and subscriptions, presence, chat messages echoed
 * to the sender as the send acknowledgement, stored messages delivered after login, privacy
 * lists, rooms at muc.DOMAIN, and the client's own history, revoke, do-not-disturb and member
 * queries) and HTTP (file upload and download, user privileges). Accounts, room lists,
 * privileges and ports come from a properties file; everything else lives in memory.
 *
 * <p>Run: {@code java ... ImServer [data file]} (default {@code stubs/im-server.properties}).
 */
public class ImServer {

	static final String NS_ROSTER = "jabber:iq:roster";
	static final String NS_PRIVACY = "jabber:iq:privacy";
	static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
	static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	// the client's own queries, as its im/packet classes name them
	static final String NS_LOGIN_HISTORY = "urn:uexim:login:history";
	static final String NS_CHAT_HISTORY = "urn:uexim:chat:history";
	static final String NS_CHAT_REVOKE = "urn:uexim:chat:revoke";
	static final String NS_NOT_DISTURB = "urn:uexim:muc:notdisturb";
	static final long REVOKE_WINDOW = 2 * 60 * 1000L;

	final String domain;
	final String mucDomain;
	final Properties data;
	private final ServerSocket serverSocket;
	private final FileAgent fileAgent;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Every open connection, logged in or not. */
	private final Set<Session> connections = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, RosterItem>> rosters = new HashMap<String, Map<String, RosterItem>>();
	private final Map<String, List<String>> pending = new HashMap<String, List<String>>();
	private final List<Stored> chats = new ArrayList<Stored>();
	private final Map<String, Map<String, List<Xml>>> privacyLists = new HashMap<String, Map<String, List<Xml>>>();
	private final Map<String, String> activeLists = new HashMap<String, String>();
	final Map<String, Room> rooms = new HashMap<String, Room>();

	/** A message kept for history, login delivery and revoke. */
	static final class Stored {
		String id;
		String from;
		String to;
		String body;
		long stamp;
		boolean revoked;
	}

	static final class RosterItem {
		String name;
		List<String> groups = new ArrayList<String>();
		boolean to;
		boolean from;
		boolean ask;
	}

	public ImServer(Properties data, int xmppPort, int httpPort) throws IOException {
		this.data = data;
		this.domain = data.getProperty("domain", "localhost");
		this.mucDomain = "muc." + domain;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(xmppPort, 50, loopback);
		fileAgent = new FileAgent(this, loopback, httpPort);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "im-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		Properties data = load(args.length > 0 ? args[0] : "stubs/im-server.properties");
		ImServer server = new ImServer(data, Integer.parseInt(data.getProperty("xmpp.port", "5222")),
				Integer.parseInt(data.getProperty("http.port", "8080")));
		System.out.println("IM server on 127.0.0.1:" + server.getXmppPort() + " (XMPP, domain " + server.domain
				+ "), file agent on http://127.0.0.1:" + server.getHttpPort());
		Thread.currentThread().join();
	}

	public static Properties load(String path) throws IOException {
		Properties data = new Properties();
		InputStream in = new FileInputStream(new File(path));
		try {
			data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		return data;
	}

	public int getXmppPort() {
		return serverSocket.getLocalPort();
	}

	public int getHttpPort() {
		return fileAgent.getPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		fileAgent.stop();
		for (Session s : connections) {
			s.close();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Session session = new Session(this, socket);
				connections.add(session);
				Thread t = new Thread(session, "im-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	boolean checkPassword(String user, String password) {
		return password.equals(data.getProperty("user." + user));
	}

	// ---- sessions ----

	synchronized void bound(Session session) {
		// Sessions are keyed by account, so a second login ends the first with a conflict, whereas
		// an RFC 6120 server may keep several resources of one account online at once.
		Session old = sessions.put(session.user, session);
		if (old != null && old != session) {
			old.conflict();
		}
	}

	synchronized void closed(Session session) {
		connections.remove(session);
		if (sessions.get(session.user) != session) {
			return;
		}
		sessions.remove(session.user);
		if (session.available) {
			broadcastPresence(session.user, "<presence type='unavailable' from='" + Xml.esc(session.jid) + "'/>");
		}
		for (Room room : new ArrayList<Room>(rooms.values())) {
			room.gone(session.jid);
		}
	}

	Session online(String user) {
		return sessions.get(user);
	}

	/** Sends to the user's session, or keeps it for the next login when offline. */
	void deliver(String user, String xml, boolean keep) {
		Session s = sessions.get(user);
		if (s != null && s.available) {
			s.send(xml);
		} else if (keep) {
			List<String> list = pending.get(user);
			if (list == null) {
				list = new ArrayList<String>();
				pending.put(user, list);
			}
			list.add(xml);
		}
	}

	synchronized void handle(Session session, Xml stanza) {
		if ("iq".equals(stanza.name)) {
			handleIq(session, stanza);
		} else if ("message".equals(stanza.name)) {
			handleMessage(session, stanza);
		} else if ("presence".equals(stanza.name)) {
			handlePresence(session, stanza);
		}
	}

	// ---- iq ----

	private void handleIq(Session session, Xml iq) {
		String to = iq.attr("to");
		Xml query = iq.children.isEmpty() ? null : iq.children.get(0);
		if ("result".equals(iq.attr("type")) || "error".equals(iq.attr("type"))) {
			return;
		}
		if (to != null && to.endsWith("@" + mucDomain)) {
			Room room = rooms.get(local(to));
			if (room == null) {
				error(session, iq, "cancel", "item-not-found", null);
			} else {
				room.handleIq(session, iq, query);
			}
		} else if (mucDomain.equals(to)) {
			handleMucServiceIq(session, iq, query);
		} else if (query == null) {
			error(session, iq, "cancel", "service-unavailable", null);
		} else if ("session".equals(query.name)) {
			result(session, iq, "");
		} else if (NS_ROSTER.equals(query.ns)) {
			handleRoster(session, iq, query);
		} else if (NS_PRIVACY.equals(query.ns)) {
			handlePrivacy(session, iq, query);
		} else if (NS_CHAT_HISTORY.equals(query.ns)) {
			chatHistory(session, iq, query.child("history", NS_CHAT_HISTORY));
		} else if (NS_CHAT_REVOKE.equals(query.ns)) {
			chatRevoke(session, iq, query);
		} else if (NS_DISCO_ITEMS.equals(query.ns) && (to == null || domain.equals(to))) {
			result(session, iq, "<query xmlns='" + NS_DISCO_ITEMS + "'><item jid='" + mucDomain + "'/></query>");
		} else {
			error(session, iq, "cancel", "service-unavailable", null);
		}
	}

	void result(Session session, Xml iq, String child) {
		session.send("<iq type='result'" + Xml.attr("id", iq.attr("id")) + Xml.attr("from", iq.attr("to"))
				+ Xml.attr("to", session.jid) + ">" + child + "</iq>");
	}

	void error(Session session, Xml iq, String type, String condition, String text) {
		error(session, iq, "", type, condition, text);
	}

	/** An error answer that carries the payload given, e.g. the request's query (XEP-0016). */
	private void error(Session session, Xml iq, String payload, String type, String condition, String text) {
		session.send("<iq type='error'" + Xml.attr("id", iq.attr("id")) + Xml.attr("from", iq.attr("to"))
				+ Xml.attr("to", session.jid) + ">" + payload + errorXml(type, condition, text) + "</iq>");
	}

	static String errorXml(String type, String condition, String text) {
		return "<error type='" + type + "'><" + condition + " xmlns='" + NS_STANZAS + "'/>"
				+ (text == null ? "" : "<text xmlns='" + NS_STANZAS + "'>" + Xml.esc(text) + "</text>") + "</error>";
	}

	static String local(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String stamp(long time) {
		return StringUtils.formatXEP0082Date(new Date(time));
	}

	static long parseTime(String stamp) {
		try {
			return StringUtils.parseXEP0082Date(stamp).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- roster and subscriptions ----

	private Map<String, RosterItem> roster(String user) {
		Map<String, RosterItem> r = rosters.get(user);
		if (r == null) {
			r = new LinkedHashMap<String, RosterItem>();
			rosters.put(user, r);
		}
		return r;
	}

	private RosterItem item(String user, String contactBare) {
		RosterItem item = roster(user).get(contactBare);
		if (item == null) {
			item = new RosterItem();
			roster(user).put(contactBare, item);
		}
		return item;
	}

	private static String itemXml(String contact, RosterItem item) {
		String sub = item == null ? "remove" : item.to && item.from ? "both" : item.to ? "to" : item.from ? "from" : "none";
		StringBuilder sb = new StringBuilder("<item jid='" + Xml.esc(contact) + "'" + Xml.attr("name", item == null ? null : item.name)
				+ " subscription='" + sub + "'" + (item != null && item.ask ? " ask='subscribe'" : "") + ">");
		if (item != null) {
			for (String g : item.groups) {
				sb.append("<group>").append(Xml.esc(g)).append("</group>");
			}
		}
		return sb.append("</item>").toString();
	}

	private void push(String user, String contact) {
		Session s = sessions.get(user);
		if (s != null) {
			s.send("<iq type='set' id='push" + System.nanoTime() + "'><query xmlns='" + NS_ROSTER + "'>"
					+ itemXml(contact, roster(user).get(contact)) + "</query></iq>");
		}
	}

	private void handleRoster(Session session, Xml iq, Xml query) {
		String user = session.user;
		if ("get".equals(iq.attr("type"))) {
			StringBuilder sb = new StringBuilder("<query xmlns='" + NS_ROSTER + "'>");
			for (Map.Entry<String, RosterItem> e : roster(user).entrySet()) {
				sb.append(itemXml(e.getKey(), e.getValue()));
			}
			result(session, iq, sb.append("</query>").toString());
			return;
		}
		Xml x = query.child("item");
		String contact = bare(x.attr("jid"));
		if (contact.startsWith("@")) {
			error(session, iq, "modify", "jid-malformed", null);
			return;
		}
		if ("remove".equals(x.attr("subscription"))) {
			// Removing an item only changes the contact's stored roster and pushes it. Under RFC
			// 6121 the server also sends the contact unsubscribe and unsubscribed presence
			// stanzas, and this stub sends neither.
			RosterItem old = roster(user).remove(contact);
			result(session, iq, "");
			push(user, contact);
			String contactUser = local(contact);
			if (old != null && old.to) {
				unsubscribe(user, contactUser, false);
			}
			if (old != null && old.from) {
				unsubscribe(contactUser, user, false);
			}
			return;
		}
		RosterItem item = item(user, contact);
		item.name = x.attr("name");
		item.groups.clear();
		for (Xml g : x.children) {
			if ("group".equals(g.name)) {
				item.groups.add(g.text.toString());
			}
		}
		result(session, iq, "");
		push(user, contact);
	}

	/** user no longer sees contact's presence: user's "to" and contact's "from" end. */
	private void unsubscribe(String user, String contact, boolean pushToUser) {
		String userBare = user + "@" + domain;
		String contactBare = contact + "@" + domain;
		RosterItem mine = roster(user).get(contactBare);
		if (mine != null) {
			mine.to = false;
			mine.ask = false;
			if (pushToUser) {
				push(user, contactBare);
			}
		}
		RosterItem theirs = roster(contact).get(userBare);
		if (theirs != null) {
			theirs.from = false;
			push(contact, userBare);
		}
	}

	private void handleSubscription(Session session, Xml presence, String type) {
		String user = session.user;
		String contactBare = bare(presence.attr("to"));
		String contact = local(contactBare);
		String userBare = session.bare();
		if (!data.containsKey("user." + contact)) {
			return;
		}
		String forward = "<presence type='" + type + "' from='" + Xml.esc(userBare) + "' to='" + Xml.esc(contactBare) + "'/>";
		if ("subscribe".equals(type)) {
			RosterItem item = item(user, contactBare);
			if (!item.to) {
				item.ask = true;
			}
			push(user, contactBare);
			deliver(contact, forward, true);
		} else if ("subscribed".equals(type)) {
			RosterItem theirs = roster(contact).get(userBare);
			if (theirs == null || !theirs.ask) {
				return;
			}
			item(user, contactBare).from = true;
			push(user, contactBare);
			theirs.to = true;
			theirs.ask = false;
			push(contact, userBare);
			deliver(contact, forward, true);
			if (session.available) {
				deliver(contact, "<presence from='" + Xml.esc(session.jid) + "' to='" + Xml.esc(contactBare) + "'/>", false);
			}
		} else if ("unsubscribe".equals(type)) {
			unsubscribe(user, contact, true);
			deliver(contact, forward, true);
		} else if ("unsubscribed".equals(type)) {
			unsubscribe(contact, user, false);
			push(user, contactBare);
			deliver(contact, forward, true);
		}
	}

	// ---- presence ----

	private void handlePresence(Session session, Xml presence) {
		String to = presence.attr("to");
		String type = presence.attr("type");
		if (to != null && to.contains("@" + mucDomain)) {
			String roomName = local(to);
			Room room = rooms.get(roomName);
			if (room == null && !"unavailable".equals(type)) {
				room = new Room(this, roomName, session.bare());
				rooms.put(roomName, room);
			}
			if (room != null) {
				room.handlePresence(session, presence, to);
			}
			return;
		}
		if (type != null && type.startsWith("subscri") || "unsubscribe".equals(type) || "unsubscribed".equals(type)) {
			handleSubscription(session, presence, type);
			return;
		}
		// Directed presence to a user is dropped here, whereas RFC 6121 has the server route it to
		// the addressee.
		if (to != null) {
			return;
		}
		boolean login = !session.available && type == null;
		session.available = type == null;
		String open = "<presence" + (type == null ? "" : " type='" + type + "'") + " from='" + Xml.esc(session.jid) + "'";
		StringBuilder inner = new StringBuilder();
		for (Xml c : presence.children) {
			if (c.ns.isEmpty() || "jabber:client".equals(c.ns)) {
				inner.append(c.toXml("jabber:client"));
			}
		}
		broadcastPresence(session.user, open + ">" + inner + "</presence>");
		if (login) {
			for (Map.Entry<String, RosterItem> e : roster(session.user).entrySet()) {
				Session contact = sessions.get(local(e.getKey()));
				if (e.getValue().to && contact != null && contact.available) {
					session.send("<presence from='" + Xml.esc(contact.jid) + "' to='" + Xml.esc(session.jid) + "'/>");
				}
			}
			List<String> waiting = pending.remove(session.user);
			if (waiting != null) {
				for (String xml : waiting) {
					session.send(xml);
				}
			}
			deliverStored(session, presence.child("history", NS_LOGIN_HISTORY));
		}
	}

	/** Sends the presence to the user's subscribers. */
	private void broadcastPresence(String user, String presence) {
		for (Map.Entry<String, RosterItem> e : roster(user).entrySet()) {
			if (e.getValue().from) {
				deliver(local(e.getKey()), presence, false);
			}
		}
	}

	/** After a login: the stored messages since the given time, or only the newest ones. */
	private void deliverStored(Session session, Xml history) {
		if (history == null) {
			return;
		}
		String bareJid = session.bare();
		List<Stored> mine = new ArrayList<Stored>();
		long since = history.attr("since") == null ? -1 : parseTime(history.attr("since"));
		for (Stored s : chats) {
			if ((s.to.equals(bareJid) || s.from.equals(bareJid)) && s.stamp > since && !blocked(session.user, s.from, "message")) {
				mine.add(s);
			}
		}
		if (history.attr("maxstanzas") != null) {
			int max = Integer.parseInt(history.attr("maxstanzas"));
			mine = mine.subList(Math.max(0, mine.size() - max), mine.size());
		}
		for (Stored s : mine) {
			session.send(chatXml(s, true));
		}
	}

	private String chatXml(Stored s, boolean delayed) {
		return "<message type='chat' id='" + Xml.esc(s.id) + "' from='" + Xml.esc(s.from) + "/stored' to='" + Xml.esc(s.to)
				+ "'><body>" + Xml.esc(s.body) + "</body>"
				+ (s.revoked ? "<revoke xmlns='urn:xmpp:revoke' stamp='" + stamp(s.stamp) + "'/>" : "")
				+ (delayed ? "<delay xmlns='urn:xmpp:delay' from='" + domain + "' stamp='" + stamp(s.stamp) + "'/>" : "")
				+ "</message>";
	}

	// ---- messages ----

	private void handleMessage(Session session, Xml message) {
		String to = message.attr("to");
		if (to == null) {
			return;
		}
		if (to.contains("@" + mucDomain)) {
			Room room = rooms.get(local(to));
			if (room == null) {
				session.send("<message type='error'" + Xml.attr("id", message.attr("id")) + " from='" + Xml.esc(to) + "'>"
						+ errorXml("cancel", "item-not-found", null) + "</message>");
			} else {
				room.handleMessage(session, message);
			}
			return;
		}
		String peer = local(to);
		if (!data.containsKey("user." + peer)) {
			session.send("<message type='error'" + Xml.attr("id", message.attr("id")) + " from='" + Xml.esc(to) + "'>"
					+ errorXml("cancel", "item-not-found", null) + "</message>");
			return;
		}
		String body = message.childText("body");
		if (body == null) {
			return;
		}
		Stored s = new Stored();
		s.id = message.attr("id");
		s.from = session.bare();
		s.to = bare(to);
		s.body = body;
		s.stamp = System.currentTimeMillis();
		chats.add(s);
		String xml = "<message type='chat'" + Xml.attr("id", s.id) + " from='" + Xml.esc(session.jid) + "' to='"
				+ Xml.esc(s.to) + "'>" + innerOf(message) + "</message>";
		if (!blocked(peer, s.from, "message")) {
			deliver(peer, xml, false);
		}
		// the copy back is the sender's acknowledgement
		session.send(xml);
	}

	static String innerOf(Xml stanza) {
		StringBuilder sb = new StringBuilder();
		for (Xml c : stanza.children) {
			sb.append(c.toXml("jabber:client"));
		}
		return sb.toString();
	}

	// ---- history and revoke ----

	private void chatHistory(Session session, Xml iq, Xml history) {
		String peer = history == null ? null : bare(history.attr("to"));
		long before = history == null || history.attr("since") == null ? Long.MAX_VALUE : parseTime(history.attr("since"));
		int max = history == null || history.attr("maxstanzas") == null ? 10 : Integer.parseInt(history.attr("maxstanzas"));
		List<Stored> found = new ArrayList<Stored>();
		String me = session.bare();
		for (Stored s : chats) {
			boolean between = s.from.equals(me) && s.to.equals(peer) || s.from.equals(peer) && s.to.equals(me);
			if (between && s.stamp < before) {
				found.add(s);
			}
		}
		result(session, iq, historyXml(NS_CHAT_HISTORY, found.subList(Math.max(0, found.size() - max), found.size())));
	}

	static String historyXml(String ns, List<Stored> items) {
		StringBuilder sb = new StringBuilder("<query xmlns='" + ns + "'>");
		for (Stored s : items) {
			sb.append("<item from='").append(Xml.esc(s.from)).append("' to='").append(Xml.esc(s.to)).append("' stamp='")
					.append(stamp(s.stamp)).append("' id='").append(Xml.esc(s.id)).append("'")
					.append(s.revoked ? " revoke='true'" : "").append(">").append(Xml.esc(s.body)).append("</item>");
		}
		return sb.append("</query>").toString();
	}

	/** The error text for a refused revoke, or null when the message may be revoked. */
	static String revokeRefusal(Stored s, String requester) {
		if (s == null || !s.from.equals(requester)) {
			return "The revoked message does not exist";
		} else if (s.revoked) {
			return "The message has been revoked";
		} else if (System.currentTimeMillis() - s.stamp > REVOKE_WINDOW) {
			return "The revoked message more than 2 minutes";
		}
		return null;
	}

	private void chatRevoke(Session session, Xml iq, Xml query) {
		if (!"set".equals(iq.attr("type"))) {
			error(session, iq, "cancel", "bad-request", "not support operation get");
			return;
		}
		Xml item = query.child("item");
		String id = item == null ? null : item.attr("revokeid");
		Stored found = null;
		for (Stored s : chats) {
			if (s.id != null && s.id.equals(id)) {
				found = s;
			}
		}
		String refusal = revokeRefusal(found, session.bare());
		if (refusal != null) {
			error(session, iq, "cancel", "not-allowed", refusal);
			return;
		}
		found.revoked = true;
		result(session, iq, "");
		deliver(local(found.to), chatXml(found, false), true);
	}

	// ---- privacy lists ----

	private Map<String, List<Xml>> lists(String user) {
		Map<String, List<Xml>> l = privacyLists.get(user);
		if (l == null) {
			l = new LinkedHashMap<String, List<Xml>>();
			privacyLists.put(user, l);
		}
		return l;
	}

	private void handlePrivacy(Session session, Xml iq, Xml query) {
		String user = session.user;
		Map<String, List<Xml>> lists = lists(user);
		if ("get".equals(iq.attr("type"))) {
			Xml wanted = query.child("list");
			StringBuilder sb = new StringBuilder("<query xmlns='" + NS_PRIVACY + "'>");
			if (wanted == null) {
				sb.append(activeLists.containsKey(user) ? "<active name='" + Xml.esc(activeLists.get(user)) + "'/>" : "<active/>");
				// The default list is always reported empty, and a set that names only a default
				// list is answered with success without effect. XEP-0016 supports a default list.
				sb.append("<default/>");
				for (String name : lists.keySet()) {
					sb.append("<list name='").append(Xml.esc(name)).append("'/>");
				}
			} else {
				List<Xml> items = lists.get(wanted.attr("name"));
				if (items == null) {
					error(session, iq, query.toXml(""), "cancel", "item-not-found", null);
					return;
				}
				sb.append("<list name='").append(Xml.esc(wanted.attr("name"))).append("'>");
				for (Xml item : items) {
					sb.append(item.toXml(NS_PRIVACY));
				}
				sb.append("</list>");
			}
			result(session, iq, sb.append("</query>").toString());
			return;
		}
		Xml active = query.child("active");
		Xml list = query.child("list");
		// The active list is stored per account, not per connected resource as in XEP-0016.
		if (active != null) {
			String name = active.attr("name");
			if (name == null) {
				activeLists.remove(user);
			} else if (lists.containsKey(name)) {
				activeLists.put(user, name);
			} else {
				error(session, iq, query.toXml(""), "cancel", "item-not-found", null);
				return;
			}
		} else if (list != null) {
			List<Xml> items = new ArrayList<Xml>();
			for (Xml c : list.children) {
				if ("item".equals(c.name)) {
					items.add(c);
				}
			}
			// A list that is active may still be emptied or replaced without refusal, where
			// XEP-0016 answers conflict for a list in use. Once it is gone, blocked finds no items
			// and lets everything through.
			if (items.isEmpty()) {
				lists.remove(list.attr("name"));
			} else {
				lists.put(list.attr("name"), items);
			}
		}
		result(session, iq, "");
	}

	/**
	 * Whether the user's active privacy list denies this kind of stanza from the sender; items name
	 * a user or a room as LOCALPART@DOMAIN.
	 */
	boolean blocked(String user, String senderJid, String kind) {
		String name = activeLists.get(user);
		List<Xml> items = name == null ? null : lists(user).get(name);
		if (items == null) {
			return false;
		}
		String who = local(bare(senderJid)) + "@" + domain;
		List<Xml> ordered = new ArrayList<Xml>(items);
		Collections.sort(ordered, (a, b) -> Integer.compare(Integer.parseInt(a.attr("order")), Integer.parseInt(b.attr("order"))));
		for (Xml item : ordered) {
			// Any item whose type is not jid, including group and subscription items, matches
			// every sender, since groups and subscription states are never checked as XEP-0016
			// requires. A jid item matches only the LOCALPART@DOMAIN form, never a bare domain or
			// full JID. Only messages are ever checked against these lists; presence and iq are
			// not filtered.
			boolean matches = !"jid".equals(item.attr("type")) || who.equalsIgnoreCase(item.attr("value"));
			if (matches && (item.children.isEmpty() || item.child(kind) != null)) {
				return "deny".equals(item.attr("action"));
			}
		}
		return false;
	}

	// ---- the room service ----

	private void handleMucServiceIq(Session session, Xml iq, Xml query) {
		if (query != null && NS_DISCO_INFO.equals(query.ns)) {
			result(session, iq, "<query xmlns='" + NS_DISCO_INFO + "'><identity category='conference' type='text' name='Rooms'/>"
					+ "<feature var='http://jabber.org/protocol/muc'/></query>");
		} else if (query != null && NS_DISCO_ITEMS.equals(query.ns)) {
			String node = query.attr("node");
			StringBuilder sb = new StringBuilder("<query xmlns='" + NS_DISCO_ITEMS + "'" + Xml.attr("node", node) + ">");
			for (Room room : rooms.values()) {
				if (node == null || room.involves(bare(node))) {
					sb.append("<item jid='").append(Xml.esc(room.jid)).append("'").append(Xml.attr("name", room.displayName()))
							.append("/>");
				}
			}
			result(session, iq, sb.append("</query>").toString());
		} else if (query != null && NS_NOT_DISTURB.equals(query.ns)) {
			Xml item = query.child("item");
			String type = item == null ? null : item.attr("type");
			StringBuilder sb = new StringBuilder("<query xmlns='" + NS_NOT_DISTURB + "'>");
			String list = type == null ? null : data.getProperty(type + "." + session.user);
			if (list != null && !list.trim().isEmpty()) {
				for (String roomName : Arrays.asList(list.split(","))) {
					sb.append("<item jid='").append(Xml.esc(roomName.trim() + "@" + mucDomain)).append("' type='")
							.append(Xml.esc(type)).append("'/>");
				}
			}
			result(session, iq, sb.append("</query>").toString());
		} else {
			error(session, iq, "cancel", "service-unavailable", null);
		}
	}
}
