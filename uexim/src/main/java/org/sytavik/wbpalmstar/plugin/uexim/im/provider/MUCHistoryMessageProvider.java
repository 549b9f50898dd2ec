/*
 * Parses a group chat history query into a MUCHistoryMessage, item by item, along with an optional
 * reason. parseIQ loops over events until the query end tag. For each item start tag it calls
 * parseItem, which copies the id, from, to and stamp attributes, marks revoked items with a
 * RevokeInformation extension, stores the text body, and leaves the parser positioned on the item
 * end tag.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.RevokeInformation;

public class MUCHistoryMessageProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCHistoryMessage mucHistory = new MUCHistoryMessage();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					mucHistory.addItem(parseItem(parser));
				}
				if (parser.getName().equals("reason")) {
					mucHistory.setReason(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return mucHistory;
	}

	private MUCHistoryMessage.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		MUCHistoryMessage.Item item = new MUCHistoryMessage.Item();
		item.setPacketID(parser.getAttributeValue("", "id"));
		item.setFrom(parser.getAttributeValue("", "from"));
		item.setTo(parser.getAttributeValue("", "to"));
		item.setStamp(parser.getAttributeValue("", "stamp"));
		String revoke = parser.getAttributeValue("", "revoke");
		// Only the exact string "true" marks a revoked item. The extension is built from the stamp
		// already stored on the item.
		if ("true".equals(revoke)) { // 撤回消息
			item.addExtension(new RevokeInformation(item.getStamp()));
		}
		item.setBody(parser.nextText());
		// When nextText has not ended on the item end tag, the events are skipped until that tag
		// is reached, so parseIQ never sees the inside of an item.
		int eventType = parser.getEventType();
		if (eventType != XmlPullParser.END_TAG
				|| !parser.getName().equals("item")) {
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("item")) {
						done = true;
					}
				}
			}
		}
		return item;
	}
}
