// A stand-in for the market-alerts server, for running and testing the client here: builds the XML
// bodies of its replies, all under one <API> root.
package standin;

import java.util.List;
import java.util.Map;

public class Xml {
	private final StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><API>");

	/** Opens an element; attributes are name, value pairs (a null value leaves the attribute out). */
	public Xml open(String tag, String... attributes) {
		start(tag, attributes);
		text.append('>');
		return this;
	}

	/** Adds an empty element. */
	public Xml add(String tag, String... attributes) {
		start(tag, attributes);
		text.append("/>");
		return this;
	}

	/** Adds an empty element with the attributes of a map, in its order. */
	public Xml add(String tag, Map<String, String> attributes) {
		String[] pairs = new String[attributes.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			pairs[i++] = entry.getKey();
			pairs[i++] = entry.getValue();
		}
		return add(tag, pairs);
	}

	/** Adds an element holding text. */
	public Xml text(String tag, String content, String... attributes) {
		open(tag, attributes);
		text.append(escape(content));
		return close(tag);
	}

	public Xml close(String tag) {
		text.append("</").append(tag).append('>');
		return this;
	}

	/** Adds a COLUMNS element describing the columns of these codes (protocol.md §3.1); unknown codes are left out. */
	public Xml columns(List<String> codes) {
		open("COLUMNS");
		for (String code : codes) {
			String[] column = MarketData.column(code);
			if (null != column) {
				add("c_" + code, "CODE", code, "DESCRIPTION", column[1], "UNITS", column[2].isEmpty() ? null : column[2],
						"FORMAT", column[3], "TEXT_HEADER", code.startsWith("D_") ? "1" : null,
						"GRAPHICS", "D_Exch".equals(code) ? "Exch" : "RP".equals(code) ? "%R" : null, "SIZE_HINT", column[1]);
			}
		}
		return close("COLUMNS");
	}

	private void start(String tag, String[] attributes) {
		text.append('<').append(tag);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			if (null != attributes[i + 1]) {
				text.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
			}
		}
	}

	private static String escape(String value) {
		StringBuilder result = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '\n': result.append("&#10;"); break;
			case '\r': result.append("&#13;"); break;
			case '\t': result.append("&#9;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/** The finished document. */
	@Override
	public String toString() {
		return text + "</API>";
	}
}
