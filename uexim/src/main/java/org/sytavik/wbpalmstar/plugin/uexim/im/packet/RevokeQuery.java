/*
 * Builds a revoke request IQ under a namespace that the subclass supplies. Callers add items, and
 * getChildElementXML writes them in the order they were added, inside one query element.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the server to revoke sent messages:
 * {@code <query xmlns="..."><item revokeid="msgId"><reason>..</reason></item></query>}. An error
 * answer tells why it was refused.
 */
public abstract class RevokeQuery extends IQ {

	private final String namespace;
	private final List<Item> items = new ArrayList<Item>();

	RevokeQuery(String namespace) {
		this.namespace = namespace;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + namespace + "\">");
		for (Item item : items) {
			// Each item opens with its escaped revokeid attribute.
			buf.append("<item revokeid=\"").append(StringUtils.escapeForXML(item.revokeid)).append("\"");
			// An item with no reason closes itself. An item with a reason gets a nested reason
			// element instead, e.g. <item revokeid="m1"><reason>typo</reason></item>.
			if (item.reason == null) {
				buf.append("/>");
			} else {
				buf.append("><reason>").append(StringUtils.escapeForXML(item.reason)).append("</reason></item>");
			}
		}
		return buf.append("</query>").toString();
	}

	public static class Item {

		private String revokeid;
		private String reason;

		public void setRevokeid(String revokeid) {
			this.revokeid = revokeid;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}
	}
}
