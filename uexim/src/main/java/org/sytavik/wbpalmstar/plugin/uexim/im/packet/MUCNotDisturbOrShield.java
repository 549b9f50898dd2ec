package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the room service which rooms a user has set to "notify" (do not disturb) or "shield":
 * {@code <query xmlns="..."><item jid="user" type="notify"/></query>}. The answer lists one item
 * per room, its jid the room's.
 */
public class MUCNotDisturbOrShield extends IQ {

	public static final String NAMESPACE = "urn:uexim:muc:notdisturb";

	private final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	public Iterator<Item> getItems() {
		return new ArrayList<Item>(items).iterator();
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
		for (Item item : items) {
			buf.append("<item");
			if (item.jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(item.jid)).append("\"");
			}
			if (item.type != null) {
				buf.append(" type=\"").append(StringUtils.escapeForXML(item.type)).append("\"");
			}
			buf.append("/>");
		}
		return buf.append("</query>").toString();
	}

	public static class Item {

		private String jid;
		private String type;

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getJid() {
			return jid;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
