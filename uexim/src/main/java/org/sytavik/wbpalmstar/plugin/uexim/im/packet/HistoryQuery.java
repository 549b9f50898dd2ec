package org.sytavik.wbpalmstar.plugin.uexim.im.packet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A history query ({@code <query xmlns="...">} holding a history element) and its answer: the
 * stored messages as items, each {@code <item from="" to="" stamp="" id="" revoke="true">BODY</item>},
 * and an optional reason.
 */
public abstract class HistoryQuery<T extends HistoryQuery.StampedMessage> extends IQ {

	private final String namespace;
	private final List<T> items = new ArrayList<T>();
	private String reason;

	HistoryQuery(String namespace) {
		this.namespace = namespace;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public Iterator<T> getItems() {
		return new ArrayList<T>(items).iterator();
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/** The history element travels inside the query: an IQ does not write its extensions. */
	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"" + namespace + "\">" + getExtensionsXML() + "</query>";
	}

	/** A stored message with the time the server stamped it. */
	public static class StampedMessage extends Message {

		private Date stamp;

		/** An unreadable stamp is kept as null. */
		public void setStamp(String stamp) {
			try {
				this.stamp = stamp == null ? null : StringUtils.parseXEP0082Date(stamp);
			} catch (ParseException e) {
				this.stamp = null;
			}
		}

		public Date getStamp() {
			return stamp;
		}
	}
}
