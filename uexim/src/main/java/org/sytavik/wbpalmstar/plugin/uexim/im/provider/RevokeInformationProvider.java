/*
 * Builds a RevokeInformation extension from its element. The stamp attribute is parsed as an
 * XEP-0082 date, the from attribute is copied, and the text content becomes the reason.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im.provider;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.RevokeInformation;

public class RevokeInformationProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(final XmlPullParser parser)
			throws Exception {
		final String stampString = parser.getAttributeValue("", "stamp");
		Date stamp = null;
		try {
			stamp = StringUtils.parseXEP0082Date(stampString);
		} catch (final ParseException e) {
			if (stamp == null) {
				stamp = new Date(0L);
			}
		}

		final RevokeInformation info = new RevokeInformation(stamp);
		info.setFrom(parser.getAttributeValue("", "from"));
		String reason = parser.nextText();
		// Empty text is stored as null, so a reason is either null or non-empty.
		if ("".equals(reason)) {
			reason = null;
		}
		info.setReason(reason);
		return info;
	}

}
