package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks a room for one member's affiliation and role by JID: {@code <query xmlns="..." node="jid"/>}.
 * The room answers with a muc#admin query holding that member's item.
 */
public class MemberMUCAdmin extends IQ {

	public static final String NAMESPACE = "urn:uexim:muc:member";

	private String node;

	public void setNode(String node) {
		this.node = node;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"" + NAMESPACE + "\" node=\"" + StringUtils.escapeForXML(node) + "\"/>";
	}
}
