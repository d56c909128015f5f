// A stand-in for the market-alerts server, for running and testing the client here: the data of the
// configuration dialog (protocol.md §11), from catalogue.xml, with the user's symbol lists and the
// window's current settings parsed from the config string the request carries.
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class CatalogueCommands {
	private CatalogueCommands() {
	}

	/** edit_config_new: the catalogue and the alert strategies; the current settings come in {@code config}. */
	static void alerts(Session session, Map<String, String> message) {
		reply(session, message, "alerts", message.get("config"));
	}

	/** edit_top_list_config: the catalogue and the top-list strategies; the current settings come in {@code settings}. */
	static void topLists(Session session, Map<String, String> message) {
		reply(session, message, "top_list", message.get("settings"));
	}

	private static void reply(Session session, Map<String, String> message, String type, String current) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			Document document = factory.newDocumentBuilder().parse(StandIn.dataFile("catalogue.xml").toFile());
			Element root = document.getDocumentElement();
			Element catalogue = child(root, "CONFIG");
			Element lists = add(catalogue, "SYMBOL_LISTS");
			for (Map.Entry<Integer, String> list : session.server.market.lists.names().entrySet()) {
				add(lists, "SL_0_" + list.getKey()).setAttribute("NAME", list.getValue());
			}
			Element strategies = null;
			for (Element tree : children(root, "STRATEGIES")) {
				if (type.equals(tree.getAttribute("TYPE"))) {
					strategies = tree;
				} else {
					root.removeChild(tree);
				}
			}
			Element settings = document.createElement("STRATEGY");
			settings.setAttribute("NAME", "Current Settings");
			settings.setAttribute("ICON", ":)");
			settings.setAttribute("CURRENT", "1");
			settings.setAttribute("SETTINGS", null == current ? "" : current);
			strategies.insertBefore(settings, strategies.getFirstChild());
			NodeList all = strategies.getElementsByTagName("STRATEGY");
			for (int i = 0; i < all.getLength(); i++) {
				Element strategy = (Element) all.item(i);
				strategy.appendChild(config(session, catalogue, new StrategyConfig(strategy.getAttribute("SETTINGS")), type));
			}
			StringWriter text = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
			session.reply(message, text.toString());
		} catch (IOException | SAXException | ParserConfigurationException | TransformerException ex) {
			throw new IllegalStateException("catalogue.xml", ex);
		}
	}

	/** A strategy's CONFIG element: its config string in the form of protocol.md §11, with the catalogue's codes. */
	private static Element config(Session session, Element catalogue, StrategyConfig config, String type) {
		Document document = catalogue.getOwnerDocument();
		Element result = document.createElement("CONFIG");
		result.setAttribute("WINDOW_NAME", config.windowName());
		if ("alerts".equals(type)) {
			Element alerts = add(result, "ALERT_TYPES");
			Set<String> chosen = config.alertTypes();
			for (Element alert : children(child(catalogue, "ALERT_TYPES"), null)) {
				if (chosen.contains(alert.getTagName())) {
					Element selected = add(alerts, alert.getTagName());
					if (null != config.get("Q" + alert.getTagName())) {
						selected.setAttribute("QUALITY", config.get("Q" + alert.getTagName()));
					}
				}
			}
		} else {
			if (null != config.get("sort")) {
				result.setAttribute("SORT", config.get("sort"));
			}
			result.setAttribute("COUNT", Integer.toString(config.getInt("count", 100)));
			if (null != config.exactTime()) {
				result.setAttribute("HISTORY", config.exactTime().toString());
			} else if ("1".equals(config.get("omh"))) {
				result.setAttribute("OUTSIDE_MARKET_HOURS", "1");
			}
		}
		Element filters = add(result, "WINDOW_SPECIFIC_FILTERS");
		for (Element filter : children(child(catalogue, "WINDOW_SPECIFIC_FILTERS"), null)) {
			for (String bound : new String[] { "Min", "Max" }) {
				String value = config.get(bound + filter.getAttribute("BASE"));
				if (null != value && !value.isEmpty()) {
					add(filters, bound + filter.getAttribute("BASE")).setAttribute("VALUE", value);
				}
			}
		}
		Element exchanges = add(result, "EXCHANGES");
		for (Element exchange : children(child(catalogue, "EXCHANGES"), null)) {
			if ("on".equals(config.get(exchange.getTagName()))) {
				add(exchanges, exchange.getTagName());
			}
		}
		Element lists = add(result, "SYMBOL_LISTS");
		for (Integer id : session.server.market.lists.names().keySet()) {
			if ("on".equals(config.get("SL_0_" + id))) {
				add(lists, "SL_0_" + id);
			}
		}
		if ("3".equals(config.get("EntireUniverse"))) {
			lists.setAttribute("MODE", "single");
			lists.setAttribute("SYMBOL", null == config.get("SingleSymbol") ? "" : config.get("SingleSymbol"));
		} else if (lists.hasChildNodes()) {
			lists.setAttribute("MODE", "2".equals(config.get("EntireUniverse")) ? "exclude" : "only");
		}
		Element columns = add(result, "COLUMNS");
		for (String code : config.columns()) {
			add(columns, "C").setAttribute("BASE", code);
		}
		return result;
	}

	private static Element add(Element parent, String tag) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
	}

	private static Element child(Element parent, String tag) {
		return children(parent, tag).get(0);
	}

	/** The element children of a parent, those with the tag or all when it is null. */
	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); null != node; node = node.getNextSibling()) {
			if (node instanceof Element && (null == tag || tag.equals(node.getNodeName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
