// A stand-in for the market-alerts server, for running and testing the client here: top lists
// (protocol.md §7).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TopListCommands {
	private TopListCommands() {
	}

	/** How often a live top list is sent again, in milliseconds. */
	static final long REFRESH_MILLIS = 2000;

	private static final class TopList {
		final String id;
		final StrategyConfig config;
		final List<String> columns = new ArrayList<>();
		long nextRefresh;

		TopList(String id, StrategyConfig config) {
			this.id = id;
			this.config = config;
			columns.add("D_Symbol");
			for (String code : AlertCommands.columns(config)) {
				if (!columns.contains(code) && null != MarketData.column(code)
						&& !code.equals("D_Type") && !code.equals("D_Time") && !code.equals("D_Desc")) {
					columns.add(code);
				}
			}
		}
	}

	static void listen(Session session, Map<String, String> message) {
		session.openChannel("top_list", message);
	}

	/** Sends the list's info and first data; a live list is then refreshed, a historical one is done. */
	static void start(Session session, Map<String, String> message) {
		String id = message.getOrDefault("window_id", "");
		TopList list = new TopList(id, new StrategyConfig(message.get("long_form")));
		String sort = list.config.get("sort");
		Xml xml = new Xml().open("TOP_LIST", "WINDOW", id, "TYPE", "info", "WINDOW_NAME", list.config.windowName());
		if (null != sort && sort.length() > 3) {
			xml.add("SORT_BY", "FIELD", sort.substring(3));
		}
		xml.columns(list.columns).close("TOP_LIST");
		Long exactTime = list.config.exactTime();
		data(session.server.market, list, null == exactTime ? StandIn.now() : exactTime, null != exactTime, xml);
		session.sendOn("top_list", xml.toString());
		if (null == exactTime) {
			list.nextRefresh = System.currentTimeMillis() + REFRESH_MILLIS;
			session.windows.put(id, list);
		}
	}

	static void stop(Session session, Map<String, String> message) {
		session.windows.remove(message.getOrDefault("window_id", ""));
	}

	/** Adds a data element: the rows of the list at that time, in order. */
	private static void data(MarketData market, TopList list, long time, boolean done, Xml xml) {
		xml.open("TOP_LIST", "WINDOW", list.id, "TYPE", "data", "END_TIME", Long.toString(time), "DONE", done ? "1" : null);
		for (MarketData.Symbol symbol : market.topList(list.config, time)) {
			List<String> row = new ArrayList<>(List.of("symbol", symbol.name));
			if (market.value("Price", symbol, time) < 1) {
				row.addAll(List.of("four_digits", "1"));
			}
			for (String code : list.columns) {
				row.addAll(List.of("c_" + code, market.cell(code, symbol, time, null)));
			}
			xml.add("R", row.toArray(new String[0]));
		}
		xml.close("TOP_LIST");
	}

	/** How many live top lists the session has open. */
	static int count(Session session) {
		return (int) session.windows.values().stream().filter(window -> window instanceof TopList).count();
	}

	static void tick(Session session) {
		for (Object window : session.windows.values()) {
			if (window instanceof TopList && System.currentTimeMillis() >= ((TopList) window).nextRefresh) {
				TopList list = (TopList) window;
				list.nextRefresh = System.currentTimeMillis() + REFRESH_MILLIS;
				Xml xml = new Xml();
				data(session.server.market, list, StandIn.now(), false, xml);
				session.sendOn("top_list", xml.toString());
			}
		}
	}
}
