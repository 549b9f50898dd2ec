package org.sytavik.wbpalmstar.stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Part of the stand-in IM server: one client connection. It opens the stream, authenticates with
 * SASL PLAIN, binds a resource, opens a session and hands every later stanza to the server.
 */
final class Session implements Runnable {

	private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

	private final ImServer server;
	private final Socket socket;
	private final OutputStream out;
	String user;
	String jid;
	volatile boolean available;

	Session(ImServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	public void run() {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
			int depth = 0;
			int stanzaDepth = -1;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					if ("stream".equals(reader.getLocalName())) {
						stanzaDepth = depth + 1;
						openStream();
					} else if (depth == stanzaDepth) {
						Xml stanza = Xml.read(reader);
						depth--;
						handle(stanza);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					depth--;
					if ("stream".equals(reader.getLocalName())) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			close();
		}
	}

	private void openStream() {
		StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' id='s" + System.nanoTime() + "' from='"
				+ server.domain + "' version='1.0'><stream:features>");
		if (user == null) {
			sb.append("<mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism></mechanisms>");
		} else {
			sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
					+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
		}
		send(sb.append("</stream:features>").toString());
	}

	private void handle(Xml stanza) {
		if (user == null) {
			if ("auth".equals(stanza.name)) {
				authenticate(stanza);
			}
			return;
		}
		if ("iq".equals(stanza.name) && jid == null) {
			Xml bind = stanza.child("bind", "urn:ietf:params:xml:ns:xmpp-bind");
			if (bind != null) {
				String resource = bind.childText("resource");
				jid = user + "@" + server.domain + "/" + (resource == null || resource.isEmpty() ? "res" : resource);
				server.bound(this);
				send("<iq type='result'" + Xml.attr("id", stanza.attr("id")) + "><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
						+ Xml.esc(jid) + "</jid></bind></iq>");
				return;
			}
		}
		server.handle(this, stanza);
	}

	private void authenticate(Xml auth) {
		String[] parts = new String(Base64.getDecoder().decode(auth.text.toString().trim()), StandardCharsets.UTF_8)
				.split("\0", -1);
		// The authorization identity in the first PLAIN field is ignored; only the name and
		// password reach the server's check.
		String name = parts.length == 3 ? parts[1] : null;
		if (name != null && server.checkPassword(name, parts[2])) {
			user = name;
			send("<success xmlns='" + NS_SASL + "'/>");
		} else {
			send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
		}
	}

	String bare() {
		return user + "@" + server.domain;
	}

	void send(String xml) {
		try {
			synchronized (out) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	/** Ends the stream with a conflict error: the same account logged in elsewhere. */
	void conflict() {
		send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
		close();
	}

	void close() {
		if (socket.isClosed()) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		server.closed(this);
	}
}
