// A stand-in for the market-alerts server, for running and testing the client here: the user's
// symbol lists (protocol.md §9), kept for the stand-in's lifetime and shared by every connection,
// and the universe a config string chooses with them (§3.3).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SymbolLists {
	/** List id to name, in id order. */
	private final Map<Integer, String> names = new TreeMap<>();
	/** List id to symbols, upper case. */
	private final Map<Integer, Set<String>> symbols = new HashMap<>();

	/** List id to name, in id order. */
	public synchronized Map<Integer, String> names() {
		return new TreeMap<>(names);
	}

	/**
	 * Whether a symbol is one the config's symbol-list keys allow: {@code EntireUniverse=3} its
	 * {@code SingleSymbol} only; otherwise, when it names lists with {@code SL_0_<id>=on}, the
	 * symbols of those lists, or ({@code EntireUniverse=2}) all others; else every symbol.
	 */
	public synchronized boolean admits(StrategyConfig config, String symbol) {
		String universe = config.get("EntireUniverse");
		if ("3".equals(universe)) {
			String single = config.get("SingleSymbol");
			return null != single && symbol.equalsIgnoreCase(single.trim());
		}
		boolean named = false;
		boolean listed = false;
		for (Map.Entry<Integer, Set<String>> list : symbols.entrySet()) {
			if ("on".equals(config.get("SL_0_" + list.getKey()))) {
				named = true;
				listed |= list.getValue().contains(symbol);
			}
		}
		return !named || ("2".equals(universe) ? !listed : listed);
	}

	private static Set<String> words(String text) {
		Set<String> result = new TreeSet<>();
		for (String word : null == text ? new String[0] : text.split("\n")) {
			if (!word.trim().isEmpty()) {
				result.add(word.trim().toUpperCase());
			}
		}
		return result;
	}

	/** get_list_of_lists: every list's id and name. */
	static void listOfLists(Session session, Map<String, String> message) {
		Xml xml = new Xml().open("LISTS");
		for (Map.Entry<Integer, String> list : session.server.market.lists.names().entrySet()) {
			xml.add("L", "ID", list.getKey().toString(), "NAME", list.getValue());
		}
		session.reply(message, xml.close("LISTS").toString());
	}

	/**
	 * update_list: deletes the list, or creates it if new, renames it, clears it, adds and deletes
	 * symbols, in that order; the symbols come back when asked for.
	 */
	static void update(Session session, Map<String, String> message) {
		SymbolLists lists = session.server.market.lists;
		Integer id = Integer.valueOf(message.get("id"));
		Xml xml = new Xml();
		synchronized (lists) {
			if ("1".equals(message.get("delete_list"))) {
				lists.names.remove(id);
				lists.symbols.remove(id);
			} else {
				lists.names.put(id, message.getOrDefault("name", lists.names.getOrDefault(id, "")));
				Set<String> symbols = lists.symbols.computeIfAbsent(id, key -> new TreeSet<>());
				if ("1".equals(message.get("delete_all"))) {
					symbols.clear();
				}
				symbols.addAll(words(message.get("add")));
				symbols.removeAll(words(message.get("delete")));
				if ("1".equals(message.get("request_list"))) {
					xml.open("SYMBOLS");
					for (String symbol : symbols) {
						xml.add("S", "NAME", symbol);
					}
					xml.close("SYMBOLS");
				}
			}
		}
		session.reply(message, xml.toString());
	}

	/** delete_all_lists. */
	static void deleteAll(Session session, Map<String, String> message) {
		SymbolLists lists = session.server.market.lists;
		synchronized (lists) {
			lists.names.clear();
			lists.symbols.clear();
		}
		session.reply(message, new Xml().toString());
	}
}
