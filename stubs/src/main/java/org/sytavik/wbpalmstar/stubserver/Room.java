package org.sytavik.wbpalmstar.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in IM server: one room of the room service (XEP-0045) with its occupants,
 * affiliations, configuration, subject and stored messages, and the client's own room history,
 * revoke and member queries.
 */
final class Room {

	private static final String NS_MUC = "http://jabber.org/protocol/muc";
	private static final String NS_OWNER = "http://jabber.org/protocol/muc#owner";
	private static final String NS_ADMIN = "http://jabber.org/protocol/muc#admin";
	private static final String NS_DATA = "jabber:x:data";
	private static final String NS_HISTORY = "urn:uexim:muc:history";
	private static final String NS_REVOKE = "urn:uexim:muc:revoke";
	private static final String NS_MEMBER = "urn:uexim:muc:member";
	/** var, type, default value; the fields the client answers when it creates or renames a room. */
	private static final String[][] FIELDS = {
			{ "muc#roomconfig_roomname", "text-single", "" }, { "muc#roomconfig_roomdesc", "text-single", "" },
			{ "muc#roomconfig_persistentroom", "boolean", "1" }, { "muc#roomconfig_publicroom", "boolean", "1" },
			{ "muc#roomconfig_moderatedroom", "boolean", "0" }, { "muc#roomconfig_membersonly", "boolean", "0" },
			{ "muc#roomconfig_passwordprotectedroom", "boolean", "0" }, { "muc#roomconfig_roomsecret", "text-private", "" },
			{ "muc#roomconfig_changesubject", "boolean", "1" }, { "muc#roomconfig_enablelogging", "boolean", "1" },
			{ "tigase#presence_filtering", "boolean", "0" },
			{ "tigase#presence_filtered_affiliations", "list-multi", "", "owner,admin,member,none,outcast" },
			{ "muc#maxhistoryfetch", "text-single", "50" },
			{ "tigase#presence_delivery_logic", "list-single", "PREFERE_LOCAL", "PREFERE_LOCAL,PREFERE_PRIORITY,PREFERE_LAST" } };

	private final ImServer server;
	final String name;
	final String jid;
	private final Map<String, List<String>> config = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> affiliations = new LinkedHashMap<String, String>();
	private final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
	private final List<ImServer.Stored> history = new ArrayList<ImServer.Stored>();
	private String subject;
	private boolean fresh = true;

	private static final class Occupant {
		String fullJid;
		String nick;
		String role;
	}

	Room(ImServer server, String name, String creatorBare) {
		this.server = server;
		this.name = name;
		this.jid = name + "@" + server.mucDomain;
		for (String[] f : FIELDS) {
			config.put(f[0], new ArrayList<String>(f[2].isEmpty() ? new ArrayList<String>() : Arrays.asList(f[2])));
		}
		config.get("muc#roomconfig_roomname").add(name);
		affiliations.put(creatorBare, "owner");
	}

	private String value(String var) {
		List<String> v = config.get(var);
		return v == null || v.isEmpty() ? "" : v.get(0);
	}

	String displayName() {
		return value("muc#roomconfig_roomname");
	}

	boolean involves(String bareJid) {
		return affiliations.containsKey(bareJid) && !"outcast".equals(affiliations.get(bareJid)) || byJid(bareJid) != null;
	}

	private String affiliation(String fullOrBare) {
		String a = affiliations.get(ImServer.bare(fullOrBare));
		return a == null ? "none" : a;
	}

	private Occupant byJid(String jidOrBare) {
		for (Occupant o : occupants.values()) {
			if (o.fullJid.equals(jidOrBare) || ImServer.bare(o.fullJid).equals(jidOrBare)) {
				return o;
			}
		}
		return null;
	}

	private String roleFor(String affiliation) {
		if ("owner".equals(affiliation) || "admin".equals(affiliation)) {
			return "moderator";
		}
		return "1".equals(value("muc#roomconfig_moderatedroom")) && "none".equals(affiliation) ? "visitor" : "participant";
	}

	private boolean mayModerate(Session session) {
		Occupant o = byJid(session.jid);
		String a = affiliation(session.jid);
		return "owner".equals(a) || "admin".equals(a) || o != null && "moderator".equals(o.role);
	}

	// ---- presence ----

	/** newNick: the nickname o changes to (status 303), or null. */
	private String presenceXml(Occupant o, String to, boolean unavailable, String status, String itemChildren, String newNick) {
		return "<presence from='" + Xml.esc(jid + "/" + o.nick) + "' to='" + Xml.esc(to) + "'"
				+ (unavailable ? " type='unavailable'" : "") + "><x xmlns='" + ImServer.NS_MUC_USER + "'><item affiliation='"
				+ affiliation(o.fullJid) + "' role='" + (unavailable ? "none" : o.role) + "' jid='" + Xml.esc(o.fullJid) + "'"
				+ Xml.attr("nick", newNick) + (itemChildren == null ? "/>" : ">" + itemChildren + "</item>")
				+ (status == null ? "" : "<status code='" + status + "'/>") + "</x></presence>";
	}

	/** Tells every occupant of o's presence; o itself hears it with its own status. */
	private void broadcast(Occupant o, boolean unavailable, String selfStatus, String status, String itemChildren) {
		for (Occupant each : new ArrayList<Occupant>(occupants.values())) {
			send(each.fullJid, presenceXml(o, each.fullJid, unavailable, each == o ? selfStatus : status, itemChildren, null));
		}
		if (unavailable && !occupants.containsValue(o)) {
			send(o.fullJid, presenceXml(o, o.fullJid, true, selfStatus, itemChildren, null));
		}
	}

	private void send(String fullJid, String xml) {
		Session s = server.online(ImServer.local(fullJid));
		if (s != null && s.jid.equals(fullJid)) {
			s.send(xml);
		}
	}

	void handlePresence(Session session, Xml presence, String to) {
		String nick = to.indexOf('/') < 0 ? null : to.substring(to.indexOf('/') + 1);
		Occupant me = byJid(session.jid);
		if ("unavailable".equals(presence.attr("type"))) {
			if (me != null) {
				occupants.remove(me.nick);
				broadcast(me, true, "110", null, null);
			}
			return;
		}
		if (me != null && nick != null && !nick.isEmpty() && !nick.equals(me.nick)) {
			changeNick(session, me, nick, to);
			return;
		}
		// A join without a nickname is ignored silently here. XEP-0045 answers it with a
		// jid-malformed error.
		if (me != null || nick == null || nick.isEmpty()) {
			return;
		}
		String affiliation = affiliation(session.jid);
		Xml x = presence.child("x", NS_MUC);
		String password = x == null ? null : x.childText("password");
		String refusal = null;
		if ("outcast".equals(affiliation)) {
			refusal = "forbidden";
		} else if (occupants.containsKey(nick)) {
			refusal = "conflict";
		} else if ("1".equals(value("muc#roomconfig_membersonly")) && "none".equals(affiliation)) {
			refusal = "registration-required";
		} else if ("1".equals(value("muc#roomconfig_passwordprotectedroom"))
				&& !value("muc#roomconfig_roomsecret").equals(password)) {
			refusal = "not-authorized";
		}
		if (refusal != null) {
			refuse(session, to, refusal);
			return;
		}
		for (Occupant other : occupants.values()) {
			session.send(presenceXml(other, session.jid, false, null, null, null));
		}
		Occupant o = new Occupant();
		o.fullJid = session.jid;
		o.nick = nick;
		o.role = roleFor(affiliation);
		occupants.put(nick, o);
		// The first occupant gets status 201 alone, where XEP-0045 sends 110 and 201 together in
		// the self-presence. The new room is not locked awaiting the owner's configuration, which
		// XEP-0045 requires of a newly created room.
		broadcast(o, false, fresh ? "201" : "110", null, null);
		fresh = false;
		Xml h = x == null ? null : x.child("history");
		sendHistory(session, h);
		// The subject is sent only once one has been set. XEP-0045 sends a subject message on
		// every join, empty when there is none.
		if (subject != null) {
			session.send("<message type='groupchat' from='" + Xml.esc(jid) + "' to='" + Xml.esc(session.jid) + "'><subject>"
					+ Xml.esc(subject) + "</subject></message>");
		}
	}

	private static void refuse(Session session, String to, String refusal) {
		session.send("<presence type='error' from='" + Xml.esc(to) + "'><x xmlns='" + NS_MUC + "'/>"
				+ ImServer.errorXml(refusal.equals("conflict") ? "cancel" : "auth", refusal, null) + "</presence>");
	}

	/** An occupant's presence to another nickname: gone under the old one (303), back under the new. */
	private void changeNick(Session session, Occupant me, String nick, String to) {
		if (occupants.containsKey(nick)) {
			refuse(session, to, "conflict");
			return;
		}
		for (Occupant each : new ArrayList<Occupant>(occupants.values())) {
			send(each.fullJid, presenceXml(me, each.fullJid, true, "303", null, nick));
		}
		occupants.remove(me.nick);
		me.nick = nick;
		occupants.put(nick, me);
		broadcast(me, false, "110", null, null);
	}

	private void sendHistory(Session session, Xml h) {
		List<ImServer.Stored> list = new ArrayList<ImServer.Stored>();
		long since = h == null || h.attr("since") == null ? -1 : ImServer.parseTime(h.attr("since"));
		for (ImServer.Stored s : history) {
			if (s.stamp >= since) {
				list.add(s);
			}
		}
		if (h != null && h.attr("maxstanzas") != null) {
			int max = Integer.parseInt(h.attr("maxstanzas"));
			list = list.subList(Math.max(0, list.size() - max), list.size());
		}
		for (ImServer.Stored s : list) {
			session.send(messageXml(s, session.jid, "<delay xmlns='urn:xmpp:delay' from='" + Xml.esc(jid) + "' stamp='"
					+ ImServer.stamp(s.stamp) + "'/>"));
		}
	}

	private String nickOf(String bareJid) {
		Occupant o = byJid(bareJid);
		return o == null ? ImServer.local(bareJid) : o.nick;
	}

	private String messageXml(ImServer.Stored s, String to, String extra) {
		return "<message type='groupchat' id='" + Xml.esc(s.id) + "' from='" + Xml.esc(jid + "/" + nickOf(s.from)) + "' to='"
				+ Xml.esc(to) + "'><body>" + Xml.esc(s.body) + "</body>"
				+ (s.revoked ? "<revoke xmlns='urn:xmpp:revoke' stamp='" + ImServer.stamp(s.stamp) + "'/>" : "") + extra
				+ "</message>";
	}

	/** A session closed: its occupant leaves. */
	void gone(String fullJid) {
		Occupant o = byJid(fullJid);
		if (o != null && o.fullJid.equals(fullJid)) {
			occupants.remove(o.nick);
			broadcast(o, true, "110", null, null);
		}
	}

	// ---- messages ----

	void handleMessage(Session session, Xml message) {
		Xml x = message.child("x", ImServer.NS_MUC_USER);
		Xml invitation = x == null ? null : x.child("invite") != null ? x.child("invite") : x.child("decline");
		if (invitation != null) {
			// an invitation or a decline goes on to the user it names, from the room
			String to = invitation.attr("to");
			server.deliver(ImServer.local(to), "<message from='" + Xml.esc(jid) + "' to='" + Xml.esc(ImServer.bare(to))
					+ "'><x xmlns='" + ImServer.NS_MUC_USER + "'><" + invitation.name + " from='" + Xml.esc(session.bare())
					+ "'><reason>" + Xml.esc(invitation.childText("reason")) + "</reason></" + invitation.name
					+ "></x></message>", true);
			return;
		}
		// Messages of other types, such as a private chat addressed to an occupant's nickname, are
		// dropped without an error. XEP-0045 routes private messages between occupants.
		if (!"groupchat".equals(message.attr("type"))) {
			return;
		}
		Occupant sender = byJid(session.jid);
		String body = message.childText("body");
		String newSubject = message.childText("subject");
		String refusal = sender == null ? "not-acceptable" : "visitor".equals(sender.role) ? "forbidden" : null;
		if (refusal == null && newSubject != null && body == null && !"1".equals(value("muc#roomconfig_changesubject"))
				&& !mayModerate(session)) {
			refusal = "forbidden";
		}
		if (refusal != null) {
			session.send("<message type='error'" + Xml.attr("id", message.attr("id")) + " from='" + Xml.esc(jid) + "'>"
					+ ImServer.errorXml("cancel", refusal, null) + "</message>");
			return;
		}
		if (newSubject != null && body == null) {
			subject = newSubject;
			for (Occupant each : occupants.values()) {
				send(each.fullJid, "<message type='groupchat'" + Xml.attr("id", message.attr("id")) + " from='"
						+ Xml.esc(jid + "/" + sender.nick) + "' to='" + Xml.esc(each.fullJid) + "'><subject>" + Xml.esc(subject)
						+ "</subject></message>");
			}
			return;
		}
		if (body == null) {
			return;
		}
		ImServer.Stored s = new ImServer.Stored();
		s.id = message.attr("id");
		s.from = session.bare();
		s.to = jid;
		s.body = body;
		s.stamp = System.currentTimeMillis();
		history.add(s);
		broadcastMessage(s);
	}

	/** To every occupant whose privacy list lets the room's messages in, the sender included. */
	private void broadcastMessage(ImServer.Stored s) {
		for (Occupant each : new ArrayList<Occupant>(occupants.values())) {
			if (!server.blocked(ImServer.local(each.fullJid), jid, "message")) {
				send(each.fullJid, messageXml(s, each.fullJid, ""));
			}
		}
	}

	// ---- iq ----

	void handleIq(Session session, Xml iq, Xml query) {
		String type = iq.attr("type");
		String ns = query == null ? "" : query.ns;
		if (ImServer.NS_DISCO_INFO.equals(ns)) {
			server.result(session, iq, "<query xmlns='" + ImServer.NS_DISCO_INFO + "'><identity category='conference' type='text'"
					+ Xml.attr("name", displayName()) + "/><feature var='" + NS_MUC + "'/><x xmlns='" + NS_DATA + "' type='result'>"
					+ field("FORM_TYPE", "hidden", "http://jabber.org/protocol/muc#roominfo")
					+ field("muc#roominfo_description", null, value("muc#roomconfig_roomdesc"))
					+ field("muc#roominfo_subject", null, subject == null ? "" : subject)
					+ field("muc#roominfo_occupants", null, String.valueOf(occupants.size())) + "</x></query>");
		} else if (NS_OWNER.equals(ns)) {
			if (!"owner".equals(affiliation(session.jid))) {
				server.error(session, iq, "auth", "forbidden", null);
			} else if ("get".equals(type)) {
				server.result(session, iq, configForm());
			} else if (query.child("destroy") != null) {
				destroy(query.child("destroy"));
				server.result(session, iq, "");
			} else {
				applyConfig(query.child("x", NS_DATA));
				server.result(session, iq, "");
			}
		} else if (NS_ADMIN.equals(ns)) {
			if ("get".equals(type)) {
				server.result(session, iq, adminList(query.child("item")));
			} else {
				adminSet(session, iq, query);
			}
		} else if (NS_HISTORY.equals(ns)) {
			Xml h = query.child("history", NS_HISTORY);
			long before = h == null || h.attr("since") == null ? Long.MAX_VALUE : ImServer.parseTime(h.attr("since"));
			int max = h == null || h.attr("maxstanzas") == null ? 10 : Integer.parseInt(h.attr("maxstanzas"));
			List<ImServer.Stored> found = new ArrayList<ImServer.Stored>();
			for (ImServer.Stored s : history) {
				if (s.stamp < before) {
					found.add(s);
				}
			}
			server.result(session, iq, ImServer.historyXml(NS_HISTORY, found.subList(Math.max(0, found.size() - max), found.size())));
		} else if (NS_REVOKE.equals(ns)) {
			revoke(session, iq, query);
		} else if (NS_MEMBER.equals(ns)) {
			String node = ImServer.bare(query.attr("node"));
			String member = node.contains("@") ? node : node + "@" + server.domain;
			Occupant o = byJid(member);
			String a = affiliation(member);
			server.result(session, iq, "<query xmlns='" + NS_ADMIN + "'>" + (o == null && "none".equals(a) ? ""
					: "<item affiliation='" + a + "' role='" + (o == null ? "none" : o.role) + "' jid='" + Xml.esc(member) + "'"
							+ Xml.attr("nick", o == null ? null : o.nick) + "/>") + "</query>");
		} else {
			server.error(session, iq, "cancel", "service-unavailable", null);
		}
	}

	private static String field(String var, String type, String value) {
		return "<field var='" + var + "'" + Xml.attr("type", type) + "><value>" + Xml.esc(value) + "</value></field>";
	}

	private String configForm() {
		StringBuilder sb = new StringBuilder("<query xmlns='" + NS_OWNER + "'><x xmlns='" + NS_DATA + "' type='form'>"
				+ field("FORM_TYPE", "hidden", "http://jabber.org/protocol/muc#roomconfig"));
		for (String[] f : FIELDS) {
			sb.append("<field var='").append(f[0]).append("' type='").append(f[1]).append("'>");
			for (String v : config.get(f[0])) {
				sb.append("<value>").append(Xml.esc(v)).append("</value>");
			}
			if (f.length > 3) {
				for (String option : f[3].split(",")) {
					sb.append("<option><value>").append(option).append("</value></option>");
				}
			}
			sb.append("</field>");
		}
		return sb.append("</x></query>").toString();
	}

	private void applyConfig(Xml form) {
		if (form == null || "cancel".equals(form.attr("type"))) {
			return;
		}
		for (Xml field : form.children) {
			if (config.containsKey(field.attr("var"))) {
				List<String> values = new ArrayList<String>();
				for (Xml v : field.children) {
					values.add("true".equals(v.text.toString()) ? "1" : "false".equals(v.text.toString()) ? "0" : v.text.toString());
				}
				config.put(field.attr("var"), values);
			}
		}
	}

	private void destroy(Xml destroy) {
		String extra = "<destroy" + Xml.attr("jid", destroy.attr("jid")) + ">"
				+ (destroy.childText("reason") == null ? "" : "<reason>" + Xml.esc(destroy.childText("reason")) + "</reason>")
				+ "</destroy>";
		for (Occupant o : new ArrayList<Occupant>(occupants.values())) {
			send(o.fullJid, "<presence type='unavailable' from='" + Xml.esc(jid + "/" + o.nick) + "' to='" + Xml.esc(o.fullJid)
					+ "'><x xmlns='" + ImServer.NS_MUC_USER + "'><item affiliation='none' role='none'/>" + extra + "</x></presence>");
		}
		occupants.clear();
		server.rooms.remove(name);
	}

	private String adminList(Xml item) {
		String wantAffiliation = item == null ? null : item.attr("affiliation");
		String wantRole = item == null ? null : item.attr("role");
		StringBuilder sb = new StringBuilder("<query xmlns='" + NS_ADMIN + "'>");
		if (wantRole != null) {
			for (Occupant o : occupants.values()) {
				if (wantRole.equals(o.role)) {
					sb.append("<item role='").append(o.role).append("' nick='").append(Xml.esc(o.nick)).append("' jid='")
							.append(Xml.esc(ImServer.bare(o.fullJid))).append("' affiliation='").append(affiliation(o.fullJid))
							.append("'/>");
				}
			}
		} else {
			for (Map.Entry<String, String> e : affiliations.entrySet()) {
				if (wantAffiliation == null ? !"outcast".equals(e.getValue()) : wantAffiliation.equals(e.getValue())) {
					Occupant o = byJid(e.getKey());
					sb.append("<item affiliation='").append(e.getValue()).append("' jid='").append(Xml.esc(e.getKey())).append("'")
							.append(Xml.attr("nick", o == null ? null : o.nick)).append(Xml.attr("role", o == null ? null : o.role))
							.append("/>");
				}
			}
			if (wantAffiliation == null || "none".equals(wantAffiliation)) {
				for (Occupant o : occupants.values()) {
					if ("none".equals(affiliation(o.fullJid))) {
						sb.append("<item affiliation='none' role='").append(o.role).append("' nick='").append(Xml.esc(o.nick))
								.append("' jid='").append(Xml.esc(ImServer.bare(o.fullJid))).append("'/>");
					}
				}
			}
		}
		return sb.append("</query>").toString();
	}

	private void adminSet(Session session, Xml iq, Xml query) {
		String requester = affiliation(session.jid);
		for (Xml item : query.children) {
			String role = item.attr("role");
			String affiliation = item.attr("affiliation");
			String reason = item.childText("reason");
			String itemChildren = "<actor jid='" + Xml.esc(session.bare()) + "'/>"
					+ (reason == null ? "" : "<reason>" + Xml.esc(reason) + "</reason>");
			// Any moderator may set any role for any occupant, owners and admins included.
			// XEP-0045 refuses a moderator who tries to kick or demote an occupant whose
			// affiliation is at or above the moderator's own.
			if (role != null && item.attr("nick") != null) {
				Occupant o = occupants.get(item.attr("nick"));
				if (!mayModerate(session)) {
					server.error(session, iq, "auth", "forbidden", null);
					return;
				}
				if (o == null) {
					server.error(session, iq, "cancel", "item-not-found", null);
					return;
				}
				if ("none".equals(role)) {
					occupants.remove(o.nick);
					broadcast(o, true, "307", "307", itemChildren);
				} else {
					o.role = role;
					broadcast(o, false, null, null, null);
				}
			} else if (affiliation != null && item.attr("jid") != null) {
				String target = ImServer.bare(item.attr("jid"));
				// owners and admins change affiliations; anybody may drop their own (leaving a room)
				if (!"owner".equals(requester) && !"admin".equals(requester)
						&& !("none".equals(affiliation) && target.equals(session.bare()))) {
					server.error(session, iq, "auth", "forbidden", null);
					return;
				}
				if ("none".equals(affiliation)) {
					affiliations.remove(target);
				} else {
					affiliations.put(target, affiliation);
				}
				Occupant o = byJid(target);
				if (o != null && "outcast".equals(affiliation)) {
					occupants.remove(o.nick);
					broadcast(o, true, "301", "301", itemChildren);
				} else if (o != null) {
					o.role = roleFor(affiliation);
					broadcast(o, false, null, null, null);
				}
			}
		}
		server.result(session, iq, "");
	}

	private void revoke(Session session, Xml iq, Xml query) {
		if (!"set".equals(iq.attr("type"))) {
			server.error(session, iq, "cancel", "bad-request", "not support operation get");
			return;
		}
		Xml item = query.child("item");
		String id = item == null ? null : item.attr("revokeid");
		ImServer.Stored found = null;
		for (ImServer.Stored s : history) {
			if (s.id != null && s.id.equals(id)) {
				found = s;
			}
		}
		String refusal = ImServer.revokeRefusal(found, session.bare());
		if (refusal != null) {
			server.error(session, iq, "cancel", "not-allowed", refusal);
			return;
		}
		found.revoked = true;
		server.result(session, iq, "");
		broadcastMessage(found);
	}
}
