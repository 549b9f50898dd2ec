package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

/**
 * Asks the server for the stored one-to-one messages between two users before a time.
 */
public class ChatHistoryMessage extends HistoryQuery<ChatHistoryMessage.Item> {

	public static final String NAMESPACE = "urn:uexim:chat:history";

	public ChatHistoryMessage() {
		super(NAMESPACE);
	}

	public static class Item extends HistoryQuery.StampedMessage {
	}

	public static class History extends HistoryElement {
		public History() {
			super(NAMESPACE);
		}
	}
}
