package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

/**
 * Asks a room for its stored messages before a time.
 */
public class MUCHistoryMessage extends HistoryQuery<MUCHistoryMessage.Item> {

	public static final String NAMESPACE = "urn:uexim:muc:history";

	public MUCHistoryMessage() {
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
