package com.meldevik.util;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for reading and writing the XML used by the server's replies and by saved layouts.
 * 
 * Several methods take a path.  In a path a String names the first direct child element with that
 * tag, and an int after it picks the n-th (0-based) direct child with that tag.  Every getter
 * accepts a null element and returns its default.
 */
public class XmlHelper {

	private static final Logger logger = Logger.getLogger(XmlHelper.class.getName());

	/**
	 * Compared by reference: a caller passes it as the default and checks with ==.
	 */
	private static final Color INVALID_COLOR = new Color(0, 0, 0, 0);

	/**
	 * Only static methods; no instances.
	 */
	private XmlHelper() {
	}

	/**
	 * A fresh builder on every call, since a DocumentBuilder is not meant to be shared between
	 * threads.
	 */
	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Parse errors are reported by the exception alone, not also printed to stderr.
		builder.setErrorHandler(new DefaultHandler());
		// External entities and DTDs resolve to empty content, nothing is read from files or hosts.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	/**
	 * Parse a server reply.
	 * @return The root element, or null for a null, empty or unparsable body.
	 */
	public static Element get(byte[] body) {
		if (null == body || body.length == 0)
			return null;
		try {
			// Any parse or read failure ends here, logged only at debug level.
			return newBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			logger.debug("Unable to parse XML: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Parse a string, for example a saved layout.
	 * @return The root element, or null for a null, empty or unparsable string.
	 */
	public static Element get(String xml) {
		if (null == xml || xml.isEmpty())
			return null;
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			logger.debug("Unable to parse XML: " + e.getMessage());
			return null;
		}
	}

	public static Document createEmptyDocument(String root) {
		try {
			Document document = newBuilder().newDocument();
			document.appendChild(document.createElement(root));
			return document;
		} catch (Exception e) {
			// The builder can't be made, so there is no document to return, and this is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static String write(Node node, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter result = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(result));
			return result.toString();
		} catch (Exception e) {
			logger.error("Unable to write XML", e);
			// Callers of toString and getOuterXml get null when writing fails.
			return null;
		}
	}

	public static String toString(Document document) {
		return write(document, false);
	}

	/**
	 * @return The element and its contents as XML text.
	 */
	public static String getOuterXml(Element element, boolean indent) {
		if (null == element)
			return "";
		return write(element, indent);
	}

	/**
	 * @return The element that the path reaches, or null.
	 */
	public static Element findElement(Element element, Object... path) {
		// Example: findElement(e, "a", 1, "b") picks the second <a> child of e, then that
		// element's first <b>. The walk stops once an element is null. Every step must start with
		// a String, so an Integer that does not follow a name fails the cast.
		for (int i = 0; i < path.length && null != element; i++) {
			String name = (String) path[i];
			int index = 0;
			if (i + 1 < path.length && path[i + 1] instanceof Integer) {
				// The ++i consumes the index, so the loop moves on to the next name.
				index = (Integer) path[++i];
			}
			Element found = null;
			for (Element child : getChildElements(element)) {
				// The index counts down only on children with a matching tag. A negative index
				// never reaches 0 and finds nothing.
				if (child.getTagName().equals(name) && index-- == 0) {
					found = child;
					break;
				}
			}
			element = found;
		}
		return element;
	}

	public static Element getChildElement(Element element, String name) {
		return findElement(element, name);
	}

	/**
	 * @return The element children, in document order, of the element that the path reaches.
	 *     Empty if there is no such element.
	 */
	public static List<Element> getChildElements(Element element, Object... path) {
		List<Element> result = new ArrayList<Element>();
		// With no path, the given element's own children are listed.
		if (path.length > 0)
			element = findElement(element, path);
		if (null == element)
			return result;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text, comments and other non-element nodes are skipped.
			if (children.item(i) instanceof Element)
				result.add((Element) children.item(i));
		}
		return result;
	}

	public static Element newElement(Element parent, String name) {
		// The parent must not be null, because the new element is created in the parent's
		// document.
		Element result = parent.getOwnerDocument().createElement(name);
		parent.appendChild(result);
		return result;
	}

	public static String getText(Element element, String def) {
		if (null == element)
			return def;
		// getTextContent joins the text of all descendants, not only the direct text.
		return element.getTextContent();
	}

	/**
	 * @param path optional: read the attribute from the element this path reaches.
	 */
	public static String getStringAttribute(Element element, String name, String def, Object... path) {
		if (path.length > 0)
			element = findElement(element, path);
		// getAttribute returns "" for a missing attribute, so hasAttribute is what tells missing
		// apart from empty.
		if (null == element || !element.hasAttribute(name))
			return def;
		return element.getAttribute(name);
	}

	/**
	 * "1" and "true" are true, "0" and "false" are false, anything else gives the default.
	 */
	public static boolean getBooleanAttribute(Element element, String name, boolean def) {
		// A missing attribute reads as "", which matches none of the cases below and so gives def.
		String value = getStringAttribute(element, name, "");
		if (value.equals("1") || value.equalsIgnoreCase("true"))
			return true;
		if (value.equals("0") || value.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	/**
	 * @return The attribute as an Integer, or null if it is missing or not a number.
	 */
	public static Integer getIntegerAttribute(Element element, String name) {
		try {
			// Surrounding spaces are allowed. An empty value, a fraction such as "1.5", or a
			// number outside int range gives null.
			return Integer.valueOf(getStringAttribute(element, name, "").trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int getIntAttribute(Element element, String name, int def, Object... path) {
		if (path.length > 0)
			element = findElement(element, path);
		Integer result = getIntegerAttribute(element, name);
		return null == result ? def : result;
	}

	public static double getDoubleAttribute(Element element, String name, double def) {
		try {
			return Double.parseDouble(getStringAttribute(element, name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static Color getInvalidColor() {
		return INVALID_COLOR;
	}

	/**
	 * Reads a color written by {@link #setAttribute(Element, String, Color)}, or by GradientInfo:
	 * the packed ARGB value as a decimal int.
	 * @return The color, or def itself if the attribute is missing or can't be read.
	 */
	public static Color getColorAttribute(Element element, String name, Color def) {
		Integer argb = getIntegerAttribute(element, name);
		// The true keeps the alpha byte, so colors written by setAttribute(Color) keep their
		// transparency. For example, -16777216 is opaque black.
		return null == argb ? def : new Color(argb, true);
	}

	/**
	 * Reads a font written by {@link #setAttribute(Element, String, Font)}: "name,style,size".
	 */
	public static Font getFontAttribute(Element element, String name, Font def) {
		// A font name that contains a comma splits into more than three parts and gives def.
		String[] parts = getStringAttribute(element, name, "").split(",");
		if (parts.length != 3)
			return def;
		try {
			return new Font(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void setAttribute(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	public static void setAttribute(Element element, String name, boolean value) {
		// Written as "1" or "0", which getBooleanAttribute reads back.
		element.setAttribute(name, value ? "1" : "0");
	}

	public static void setAttribute(Element element, String name, int value) {
		element.setAttribute(name, Integer.toString(value));
	}

	public static void setAttribute(Element element, String name, double value) {
		// Double.toString gives text that Double.parseDouble reads back to the same value.
		element.setAttribute(name, Double.toString(value));
	}

	public static void setAttribute(Element element, String name, Color value) {
		element.setAttribute(name, Integer.toString(value.getRGB()));
	}

	public static void setAttribute(Element element, String name, Font value) {
		// A bold 12 point Dialog font is written as "Dialog,1,12".
		element.setAttribute(name, value.getName() + "," + value.getStyle() + "," + value.getSize());
	}
}
