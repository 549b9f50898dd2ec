package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The history element the custom queries and the login presence carry:
 * {@code <history xmlns="..." since="XEP-0082 time" maxstanzas="n" from="..." to="..."/>}.
 * The server answers with the stored messages older than since (queries) or newer (login).
 */
public class HistoryElement implements PacketExtension {

	public static final String ELEMENT = "history";

	private final String namespace;
	private Date since;
	private int maxStanzas = -1;
	private String from;
	private String to;

	HistoryElement(String namespace) {
		this.namespace = namespace;
	}

	public void setForward(Date since) {
		this.since = since;
	}

	public void setMaxStanzas(int maxStanzas) {
		this.maxStanzas = maxStanzas;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return namespace;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<" + ELEMENT + " xmlns=\"" + namespace + "\"");
		if (since != null) {
			buf.append(" since=\"").append(StringUtils.formatXEP0082Date(since)).append("\"");
		}
		if (maxStanzas >= 0) {
			buf.append(" maxstanzas=\"").append(maxStanzas).append("\"");
		}
		if (from != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
		}
		if (to != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
		}
		return buf.append("/>").toString();
	}
}
