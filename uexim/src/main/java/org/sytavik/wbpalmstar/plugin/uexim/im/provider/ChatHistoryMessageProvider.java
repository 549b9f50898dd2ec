/*
 * Turns a chat history query result into a ChatHistoryMessage. parseIQ walks parser events until
 * the closing query tag, passing each item element to parseItem and storing any reason text.
 * parseItem reads the item's attributes and text body, attaches a RevokeInformation when revoke is
 * "true", and returns with the parser on the item's end tag so the outer loop resumes after it.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.ChatHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.RevokeInformation;

public class ChatHistoryMessageProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ChatHistoryMessage mucHistory = new ChatHistoryMessage();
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

	private ChatHistoryMessage.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		ChatHistoryMessage.Item item = new ChatHistoryMessage.Item();
		item.setFrom(parser.getAttributeValue("", "from"));
		item.setTo(parser.getAttributeValue("", "to"));
		item.setStamp(parser.getAttributeValue("", "stamp"));
		item.setPacketID(parser.getAttributeValue("", "id"));
		String revoke = parser.getAttributeValue("", "revoke");
		// A missing revoke attribute, or any value other than exactly "true", leaves the item
		// without the extension.
		if ("true".equals(revoke)) { // 撤回消息
			item.addExtension(new RevokeInformation(item.getStamp()));
		}
		// nextText consumes the body and normally stops on the item's own end tag, so the skip
		// loop below runs only when the parser stopped somewhere else.
		item.setBody(parser.nextText());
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
