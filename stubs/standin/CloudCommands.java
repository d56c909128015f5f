// A stand-in for the market-alerts server, for running and testing the client here: cloud layouts
// (protocol.md §12). It holds those of cloud.xml from the start and those saved with cloud_save
// (fields name, icon, layout) for its lifetime, shared by every connection; each has an id and, until
// it is revoked, a share code.
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class CloudCommands {
	private static final class Item {
		/** What cloud_list shows: ID, CODE, ICON, SHORT_DESCRIPTION, LONG_DESCRIPTION, WINDOW_COUNT, CREATION. */
		final Map<String, String> row = new LinkedHashMap<>();
		/** The layout XML. */
		final String layout;

		Item(String layout) {
			this.layout = layout;
		}
	}

	private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private final SecureRandom random = new SecureRandom();
	/** Items by ID, oldest first. */
	private final Map<String, Item> items = new LinkedHashMap<>();
	private int lastId;

	/** Starts with the items of the data file. */
	CloudCommands(Path file) throws IOException {
		try {
			NodeList seeds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
					.getElementsByTagName("ITEM");
			for (int i = 0; i < seeds.getLength(); i++) {
				Element seed = (Element) seeds.item(i);
				Element layout = (Element) seed.getElementsByTagName("LAYOUT").item(0);
				StringWriter text = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(layout), new StreamResult(text));
				Item item = new Item(text.toString());
				NamedNodeMap attributes = seed.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					item.row.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
				}
				int windows = 0;
				for (Node node = layout.getFirstChild(); null != node; node = node.getNextSibling()) {
					windows += node instanceof Element ? 1 : 0;
				}
				add(item, Integer.toString(windows));
				lastId = Math.max(lastId, Integer.parseInt(item.row.get("ID")));
			}
		} catch (SAXException | ParserConfigurationException | TransformerException ex) {
			throw new IOException("bad " + file, ex);
		}
	}

	private void add(Item item, String windowCount) {
		item.row.put("WINDOW_COUNT", windowCount);
		item.row.put("CREATION", Long.toString(StandIn.now()));
		item.row.put("CLEAR_PREVIOUS_LAYOUT", "0");
		items.put(item.row.get("ID"), item);
	}

	/** cloud_list: every item. */
	synchronized void list(Session session, Map<String, String> message) {
		Xml xml = new Xml().open("ROWS");
		for (Item item : items.values()) {
			xml.add("R", item.row);
		}
		session.reply(message, xml.close("ROWS").toString());
	}

	/** The reply with an item's layout, or an empty one when there is no such item. */
	private static void layout(Session session, Map<String, String> message, Item item) {
		Xml xml = new Xml();
		if (null != item) {
			xml.text("LAYOUT", item.layout);
		}
		session.reply(message, xml.toString());
	}

	/** cloud_load: the layout of the item {@code id}. */
	synchronized void load(Session session, Map<String, String> message) {
		layout(session, message, items.get(message.get("id")));
	}

	/** cloud_import: the layout of the item whose share code is {@code code}. */
	synchronized void importByCode(Session session, Map<String, String> message) {
		Item found = null;
		for (Item item : items.values()) {
			if (item.row.containsKey("CODE") && item.row.get("CODE").equals(message.get("code"))) {
				found = item;
			}
		}
		layout(session, message, found);
	}

	/** cloud_delete: removes the item {@code id}. */
	synchronized void delete(Session session, Map<String, String> message) {
		items.remove(message.get("id"));
		session.reply(message, new Xml().toString());
	}

	/** cloud_revoke: the item {@code id} keeps no share code. */
	synchronized void revoke(Session session, Map<String, String> message) {
		Item item = items.get(message.get("id"));
		if (null != item) {
			item.row.remove("CODE");
		}
		session.reply(message, new Xml().toString());
	}

	/** cloud_save: stores one window's layout under a new id and share code. */
	synchronized void save(Session session, Map<String, String> message) {
		Item item = new Item(message.getOrDefault("layout", ""));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
		}
		item.row.put("ID", Integer.toString(++lastId));
		item.row.put("CODE", code.toString());
		item.row.put("ICON", message.getOrDefault("icon", ""));
		item.row.put("SHORT_DESCRIPTION", message.getOrDefault("name", ""));
		item.row.put("LONG_DESCRIPTION", "");
		add(item, "1");
		session.reply(message, new Xml().add("SAVED", "ID", item.row.get("ID"), "CODE", code.toString()).toString());
	}
}
