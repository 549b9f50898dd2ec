package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Stand-in for the modified Smack library's room occupant: unlike Smack 3.2.1 it can be built
 * from a muc#admin item by the plug-in's own code.
 */
public class Occupant {

	private final String jid;
	private final String affiliation;
	private final String role;
	private final String nick;

	public Occupant(MUCAdmin.Item item) {
		jid = item.getJid();
		affiliation = item.getAffiliation();
		role = item.getRole();
		nick = item.getNick();
	}

	Occupant(Presence presence) {
		MUCUser.Item item = ((MUCUser) presence.getExtension("x", MultiUserChat.NS_USER)).getItem();
		jid = item.getJid();
		affiliation = item.getAffiliation();
		role = item.getRole();
		nick = StringUtils.parseResource(presence.getFrom());
	}

	public String getJid() {
		return jid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getRole() {
		return role;
	}

	public String getNick() {
		return nick;
	}
}
