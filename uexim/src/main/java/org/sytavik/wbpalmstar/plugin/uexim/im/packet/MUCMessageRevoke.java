package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

/**
 * Revokes a message the user sent to a room.
 */
public class MUCMessageRevoke extends RevokeQuery {

	public static final String NAMESPACE = "urn:uexim:muc:revoke";

	public MUCMessageRevoke() {
		super(NAMESPACE);
	}

	public static class Item extends RevokeQuery.Item {
	}
}
