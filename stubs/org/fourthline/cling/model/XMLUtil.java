/*
 * Helper of the Cling stand-ins (the app does not call it): namespace-aware parsing and child
 * lookup by local name, for descriptions, SOAP and DIDL-Lite.
 */
package org.fourthline.cling.model;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtil {

	public static Element parse(InputStream in) throws Exception {
		return parse(new InputSource(in));
	}

	public static Element parse(String xml) throws Exception {
		return parse(new InputSource(new StringReader(xml)));
	}

	private static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(source).getDocumentElement();
	}

	/** The direct child elements of parent with that local name (all of them when name is null). */
	public static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(localName(n)))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	public static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child with that local name, or null. */
	public static String childText(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	public static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
