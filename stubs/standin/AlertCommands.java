// A stand-in for the market-alerts server, for running and testing the client here: live alert
// windows and alert history (protocol.md §5, §6).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AlertCommands {
	private AlertCommands() {
	}

	/** How long a get_alerts request is held when there is nothing to send, in milliseconds. */
	static final long HOLD_MILLIS = 2000;
	/** How far back recent alerts are replayed to a new window (skip_history=0), in seconds. */
	static final long REPLAY_SECONDS = 1800;
	static final int REPLAY_COUNT = 100;
	/** How far back history goes, in seconds. */
	static final long HISTORY_SECONDS = 30L * 86400;
	private static final List<String> DEFAULT_COLUMNS = Arrays.asList("D_Symbol", "D_Type", "D_Time", "D_Desc");

	/** A live alert window: its config and the time up to which its alerts were sent. */
	private static final class AlertWindow {
		final String id;
		final StrategyConfig config;
		final List<String> columns;
		long sentUpTo;
		boolean replay;

		AlertWindow(String id, StrategyConfig config, long sentUpTo, boolean replay) {
			this.id = id;
			this.config = config;
			this.columns = columns(config);
			this.sentUpTo = sentUpTo;
			this.replay = replay;
		}
	}

	/** The show<N> columns (the usual four when there are none), without those named by skip<N>. */
	static List<String> columns(StrategyConfig config) {
		List<String> result = new ArrayList<>(config.columns().isEmpty() ? DEFAULT_COLUMNS : config.columns());
		for (int i = 0; null != config.get("skip" + i); i++) {
			result.remove("D_" + config.get("skip" + i));
		}
		return result;
	}

	/** A row's attributes (protocol.md §3.2). */
	static Map<String, String> row(MarketData market, MarketData.Alert alert, List<String> columns) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("ID", Long.toString(alert.id));
		row.put("SYMBOL", alert.symbol.name);
		row.put("TIME", Long.toString(alert.time));
		row.put("TYPE", alert.type);
		row.put("DESCRIPTION", alert.description);
		row.put("EXCHANGE", alert.symbol.exchange);
		if (market.value("Price", alert.symbol, alert.time) < 1) {
			row.put("four_digits", "1");
		}
		for (String code : columns) {
			String cell = market.cell(code, alert.symbol, alert.time, alert);
			if (null != cell) {
				row.put("c_" + code, cell);
			}
		}
		return row;
	}

	/** Starts or replaces an alert window, or (long_history=1) answers a history request. */
	static void setConfigInfo(Session session, Map<String, String> message) {
		StrategyConfig config = new StrategyConfig(message.get("long_form"));
		String id = message.getOrDefault("window_id", "");
		session.reply(message, new Xml()
				.open("STATUS", "SHORT_FORM", config.text.isEmpty() ? "form=1" : config.text, "WINDOW_NAME", config.windowName())
				.columns(columns(config)).close("STATUS").toString());
		if ("1".equals(message.get("long_history"))) {
			history(session, id, config, message);
		} else {
			session.windows.put(id, new AlertWindow(id, config, StandIn.now(), !"1".equals(message.get("skip_history"))));
		}
	}

	static void removeConfigInfo(Session session, Map<String, String> message) {
		session.windows.remove(message.getOrDefault("window_id", ""));
	}

	/** Holds the request until the timer finds alerts for a window, or HOLD_MILLIS pass. */
	static void getAlerts(Session session, Map<String, String> message) {
		synchronized (session) {
			session.heldGetAlerts = Session.id(message);
			session.heldSince = System.currentTimeMillis();
		}
	}

	/** Answers a held get_alerts request with each window's new alerts, newest first, when there are any or time is up. */
	static void tick(Session session) {
		synchronized (session) {
			if (0 == session.heldGetAlerts) {
				return;
			}
			MarketData market = session.server.market;
			long now = StandIn.now();
			long lastId = 0;
			Xml xml = new Xml().open("DATA");
			for (Object window : session.windows.values()) {
				if (!(window instanceof AlertWindow)) {
					continue;
				}
				AlertWindow alertWindow = (AlertWindow) window;
				List<MarketData.Alert> alerts = alertWindow.replay
						? market.alerts(alertWindow.config, now - REPLAY_SECONDS, now, Long.MAX_VALUE, REPLAY_COUNT)
						: market.alerts(alertWindow.config, alertWindow.sentUpTo, now, Long.MAX_VALUE, 1000);
				if (!alerts.isEmpty()) {
					xml.open("W", "ID", alertWindow.id);
					for (MarketData.Alert alert : alerts) {
						Map<String, String> row = row(market, alert, alertWindow.columns);
						if (alertWindow.replay) {
							row.put("HISTORICAL", "1");
						}
						xml.add("A", row);
						lastId = Math.max(lastId, alert.id);
					}
					xml.close("W");
				}
				alertWindow.sentUpTo = now;
				alertWindow.replay = false;
			}
			xml.close("DATA");
			if (lastId > 0) {
				xml.add("RESTART", "LAST_ID", Long.toString(lastId));
			} else if (System.currentTimeMillis() - session.heldSince < HOLD_MILLIS) {
				return;
			}
			session.send(session.heldGetAlerts, xml.toString());
			session.heldGetAlerts = 0;
		}
	}

	static void historyListen(Session session, Map<String, String> message) {
		session.openChannel("history", message);
	}

	private static long number(String text, long def) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/**
	 * Sends one page of the alerts the config gave within the time frame, newest first, with the
	 * RESTART token of the next page ("" when there is none), then "finished".
	 */
	private static void history(Session session, String id, StrategyConfig config, Map<String, String> message) {
		MarketData market = session.server.market;
		long now = StandIn.now();
		long upTo = Math.min(now, number(message.get("long_history_start_time"), now));
		long from = number(message.get("long_history_end_time"), now - HISTORY_SECONDS);
		long beforeId = number(message.get("long_history_start_id"), Long.MAX_VALUE);
		int max = (int) Math.max(1, Math.min(1000, number(message.get("long_history_max_count"), 1000)));
		List<MarketData.Alert> alerts = market.alerts(config, from - 1, upTo, beforeId, max + 1);
		String restart = alerts.size() > max ? Long.toString(alerts.get(max - 1).id) : "";
		List<String> columns = columns(config);
		Xml xml = new Xml().open("H", "WINDOW", id, "TYPE", "alerts", "RESTART", restart);
		for (MarketData.Alert alert : alerts.subList(0, Math.min(max, alerts.size()))) {
			xml.add("A", row(market, alert, columns));
		}
		session.sendOn("history", xml.close("H").add("H", "WINDOW", id, "TYPE", "finished").toString());
	}
}
