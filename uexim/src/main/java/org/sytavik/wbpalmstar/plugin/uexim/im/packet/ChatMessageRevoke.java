package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

/**
 * Revokes a one-to-one message the user sent.
 */
public class ChatMessageRevoke extends RevokeQuery {

	public static final String NAMESPACE = "urn:uexim:chat:revoke";

	public ChatMessageRevoke() {
		super(NAMESPACE);
	}

	public static class Item extends RevokeQuery.Item {
	}
}
