/*
 * Turns the answer to a not-disturb-or-shield query into a MUCNotDisturbOrShield. It pulls parser
 * events until the closing query tag and adds one item, with its jid and type, for each item start
 * tag.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCNotDisturbOrShield;

/**
 * Reads the room service's answer to MUCNotDisturbOrShield: one item per room.
 */
public class MUCNotDisturbOrShieldProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCNotDisturbOrShield answer = new MUCNotDisturbOrShield();
		// The loop ends only at the query end tag; every other event, item end tags included, is
		// passed over.
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
				MUCNotDisturbOrShield.Item item = new MUCNotDisturbOrShield.Item();
				item.setJid(parser.getAttributeValue("", "jid"));
				item.setType(parser.getAttributeValue("", "type"));
				answer.addItem(item);
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
				return answer;
			}
		}
	}
}
