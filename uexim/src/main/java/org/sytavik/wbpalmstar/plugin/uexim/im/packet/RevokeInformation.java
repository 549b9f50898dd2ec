/*
 * Holds the revocation mark carried on a message as a packet extension and writes it as XML. The
 * stamp is fixed when the object is built, while the sender and the reason are set afterwards.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Marks a message as revoked: {@code <revoke xmlns="urn:xmpp:revoke" from="..." stamp="...">reason</revoke>}.
 */
public class RevokeInformation implements PacketExtension {

	public static final String ELEMENT = "revoke";
	public static final String NAMESPACE = "urn:xmpp:revoke";

	private final Date stamp;
	private String from;
	private String reason;

	public RevokeInformation(Date stamp) {
		this.stamp = stamp;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<revoke xmlns=\"" + NAMESPACE + "\"");
		if (from != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
		}
		// A null stamp leaves the attribute out; a set stamp is written in XEP-0082 form.
		if (stamp != null) {
			buf.append(" stamp=\"").append(StringUtils.formatXEP0082Date(stamp)).append("\"");
		}
		buf.append(">");
		// With no reason the element stays empty and is closed with a separate end tag, not
		// self-closed.
		if (reason != null) {
			buf.append(StringUtils.escapeForXML(reason));
		}
		return buf.append("</revoke>").toString();
	}
}
