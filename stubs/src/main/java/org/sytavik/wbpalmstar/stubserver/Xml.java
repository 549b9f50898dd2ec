package org.sytavik.wbpalmstar.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Part of the stand-in IM server: one XML element read from a client stream (name, namespace,
 * attributes, children, text), and the escaping used to write answers.
 */
final class Xml {

	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Xml> children = new ArrayList<Xml>();
	final StringBuilder text = new StringBuilder();

	Xml(String name, String ns) {
		this.name = name;
		this.ns = ns == null ? "" : ns;
	}

	/** Reads the element whose start tag the reader is on, up to and including its end tag. */
	static Xml read(XMLStreamReader reader) throws XMLStreamException {
		Xml element = new Xml(reader.getLocalName(), reader.getNamespaceURI());
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			element.attrs.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				element.children.add(read(reader));
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				element.text.append(reader.getText());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				return element;
			}
		}
	}

	String attr(String key) {
		return attrs.get(key);
	}

	Xml child(String childName) {
		for (Xml c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	Xml child(String childName, String childNs) {
		for (Xml c : children) {
			if (c.name.equals(childName) && c.ns.equals(childNs)) {
				return c;
			}
		}
		return null;
	}

	String childText(String childName) {
		Xml c = child(childName);
		return c == null ? null : c.text.toString();
	}

	/** Writes the element back as XML, its namespace declared where it differs from the parent's. */
	String toXml(String parentNs) {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (!ns.equals(parentNs)) {
			sb.append(" xmlns=\"").append(esc(ns)).append('"');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
		}
		if (children.isEmpty() && text.length() == 0) {
			return sb.append("/>").toString();
		}
		sb.append('>').append(esc(text.toString()));
		for (Xml c : children) {
			sb.append(c.toXml(ns));
		}
		return sb.append("</").append(name).append('>').toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String attr(String key, String value) {
		return value == null ? "" : " " + key + "=\"" + esc(value) + "\"";
	}
}
