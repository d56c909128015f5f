// A stand-in for the market-alerts server, for running and testing the client here: backtests
// (protocol.md §8). Each request runs on a thread of its own over its test days, oldest first: the
// entries are the entry config's alerts in the entry time window, and each trade is followed tick by
// tick through market hours (9:30 to 16:00 ET, Monday to Friday) to its exit. Progress and the trades
// (csv_row) stream on the oddsmaker_listen channel, then the CSV header and "finished".
package standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class OddsMakerCommands {
	private OddsMakerCommands() {
	}

	/** Market hours, in seconds after midnight ET. */
	static final long OPEN = 9 * 3600 + 30 * 60;
	static final long CLOSE = 16 * 3600;
	/** At most this many trades a day, spread over the day's entries. */
	static final int TRADES_PER_DAY = 10;
	/** The columns of every trade, in order (the names in gui/oddsmaker/OddsMakerResultsConstants). */
	static final List<String> HEADERS = Arrays.asList("Symbol", "Exchange", "Entry Alert", "Entry Time",
			"Entry Time (time_t)", "Entry Price", "Exit Price", "Reason For Exit", "Result", "Moved",
			"Profit Target Price", "Profit Target Time", "Profit Target Time (time_t)",
			"Stop Loss Price", "Stop Loss Time", "Stop Loss Time (time_t)",
			"Exit Alert Price", "Exit Alert Time", "Exit Alert Time (time_t)",
			"Timeout Price", "Timeout Time", "Timeout Time (time_t)");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(MarketData.ZONE);

	static void listen(Session session, Map<String, String> message) {
		session.openChannel("oddsmaker", message);
	}

	/** Acknowledges the request and starts it, in place of a run with the same window_id. */
	static void newRequest(Session session, Map<String, String> message) {
		session.reply(message, new Xml().toString());
		Run run = new Run(session, message);
		Object old = session.windows.put(run.id, run);
		if (old instanceof Run) {
			((Run) old).cancel();
		}
		Thread thread = new Thread(run::run, "standin-oddsmaker");
		thread.setDaemon(true);
		thread.start();
	}

	static void cancelRequest(Session session, Map<String, String> message) {
		Object run = session.windows.get(message.getOrDefault("window_id", ""));
		if (run instanceof Run) {
			session.windows.remove(((Run) run).id, run);
			((Run) run).cancel();
		}
	}

	private static double number(String text, double def) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NullPointerException | NumberFormatException ex) {
			return def;
		}
	}

	private static boolean tradingDay(long dayStart) {
		DayOfWeek day = Instant.ofEpochSecond(dayStart).atZone(MarketData.ZONE).getDayOfWeek();
		return DayOfWeek.SATURDAY != day && DayOfWeek.SUNDAY != day;
	}

	/** The start of the n-th trading day after (n &gt; 0) or before (n &lt; 0) the day starting at dayStart. */
	static long tradingDay(long dayStart, int n) {
		LocalDate date = Instant.ofEpochSecond(dayStart).atZone(MarketData.ZONE).toLocalDate();
		for (int i = 0; i != n;) {
			date = date.plusDays(Integer.signum(n));
			if (DayOfWeek.SATURDAY != date.getDayOfWeek() && DayOfWeek.SUNDAY != date.getDayOfWeek()) {
				i += Integer.signum(n);
			}
		}
		return date.atStartOfDay(MarketData.ZONE).toEpochSecond();
	}

	/** The time itself when the market is open then, otherwise the next open. */
	static long marketTime(long time) {
		long day = MarketData.dayStart(time);
		if (tradingDay(day) && time <= day + CLOSE) {
			return Math.max(time, day + OPEN);
		}
		return tradingDay(day, 1) + OPEN;
	}

	private static String price(double value) {
		return String.format(Locale.ROOT, value < 1 ? "%.4f" : "%.2f", value);
	}

	/** A CSV line of these cells; a cell holding a comma or quote is quoted. */
	private static String line(List<String> cells) {
		List<String> quoted = new ArrayList<>();
		for (String cell : cells) {
			quoted.add(cell.contains(",") || cell.contains("\"") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
		}
		return String.join(",", quoted) + "\n";
	}

	/** One backtest: the request's settings, and whether it was cancelled. */
	private static final class Run {
		final Session session;
		final MarketData market;
		final String id;
		final StrategyConfig entry;
		/** The exit alerts' config (exit_condition_type manual), or null. */
		final StrategyConfig exitAlerts;
		/** The trailing stop (exit_condition_type auto): its size, in percent or bars; NaN for none. */
		final double trailing;
		final boolean trailingPercent;
		final boolean up;
		final boolean percent;
		final double minMove;
		final double target;
		final double stop;
		final boolean wiggle;
		final String timeoutType;
		final int timeoutMinutes;
		final int beforeCloseMinutes;
		final int atOpenDays;
		final int atCloseDays;
		final int entryStart;
		final int entryEnd;
		final int days;
		final int skip;
		final boolean xmlMode;
		final boolean streaming;
		/** The entry config's columns sent with each trade (other than symbol, type and time). */
		final List<String> columns = new ArrayList<>();
		/** By day start: the times of each symbol's exit alerts in market hours. */
		private final Map<Long, Map<String, Set<Long>>> exitAlertTimes = new HashMap<>();
		private boolean cancelled;

		Run(Session session, Map<String, String> message) {
			this.session = session;
			market = session.server.market;
			id = message.getOrDefault("window_id", "");
			entry = new StrategyConfig(message.get("entry_condition"));
			String exitType = message.getOrDefault("exit_condition_type", "none");
			StrategyConfig exit = new StrategyConfig(message.get("exit_condition"));
			exitAlerts = "manual".equals(exitType) ? exit : null;
			String stopCode = exit.alertTypes().isEmpty() ? "" : exit.alertTypes().iterator().next();
			trailing = "auto".equals(exitType) ? number(exit.get("Q" + stopCode), Double.NaN) : Double.NaN;
			trailingPercent = stopCode.startsWith("TSP");
			up = !"-".equals(message.get("success_direction"));
			percent = "%".equals(message.get("success_type"));
			minMove = number(message.get("success_min_move"), 0);
			target = number(message.get("profit_target"), Double.NaN);
			stop = number(message.get("stop_loss"), Double.NaN);
			wiggle = "1".equals(message.get("stop_loss_wiggle"));
			timeoutType = message.getOrDefault("timeout_type", "minutes");
			timeoutMinutes = (int) number(message.get("timeout_minutes"), 1);
			beforeCloseMinutes = (int) number(message.get("before_close_minutes"), 0);
			atOpenDays = (int) number(message.get("at_open_days"), 0);
			atCloseDays = (int) number(message.get("at_close_days"), 0);
			entryStart = (int) number(message.get("entry_time_start"), 0);
			entryEnd = (int) number(message.get("entry_time_end"), 0);
			days = Math.max(1, (int) number(message.get("days_of_test"), 1));
			skip = Math.max(0, (int) number(message.get("days_to_skip"), 0));
			xmlMode = "1".equals(message.get("xml_mode"));
			streaming = "streaming".equals(message.get("return_csv_file"));
			for (String code : AlertCommands.columns(entry)) {
				if (null != MarketData.column(code) && !Arrays.asList("D_Symbol", "D_Type", "D_Time").contains(code)) {
					columns.add(code);
				}
			}
		}

		synchronized void cancel() {
			cancelled = true;
		}

		/** Sends on the listen channel unless the run was cancelled; false if it was. */
		synchronized boolean send(Xml body) {
			if (cancelled || session.isClosed()) {
				return false;
			}
			session.sendOn("oddsmaker", body.toString());
			return true;
		}

		/** Adds a message of this TYPE holding the text (progress in xml_mode: in a MESSAGE child). */
		private Xml message(Xml body, String type, String text) {
			if ("progress".equals(type) && xmlMode) {
				return body.open("OM", "WINDOW", id, "TYPE", type).text("MESSAGE", text).close("OM");
			}
			return body.text("OM", text, "WINDOW", id, "TYPE", type);
		}

		/** The test days, oldest first, then the trades of each; the CSV header and finished at the end. */
		void run() {
			long today = MarketData.dayStart(StandIn.now());
			int trades = 0;
			if (!send(message(new Xml(), "progress", "Testing " + days + " days"))) {
				return;
			}
			for (int k = skip + days; k > skip; k--) {
				long day = tradingDay(today, -k);
				List<String> rows = trades(day);
				trades += rows.size();
				Xml xml = new Xml();
				if (streaming) {
					for (String row : rows) {
						message(xml, "csv_row", row);
					}
				}
				int done = skip + days - k + 1;
				if (0 == done % Math.max(1, days / 4)) {
					message(xml, "progress", "Day " + done + " of " + days + ": " + trades + " trades");
				}
				if (!send(xml)) {
					return;
				}
			}
			List<String> header = new ArrayList<>(HEADERS);
			for (String code : columns) {
				header.add(MarketData.column(code)[1] + " [" + code + "]");
			}
			Xml xml = message(new Xml(), "progress", "Done: " + trades + " trades");
			if (streaming) {
				message(xml, "csv_header", line(header));
			}
			if (send(message(xml, "finished", ""))) {
				session.windows.remove(id, this);
			}
		}

		/** The CSV rows of the trades entered on one day, in entry order. */
		private List<String> trades(long day) {
			List<MarketData.Alert> alerts = market.alerts(entry, day + OPEN + entryStart * 60L - 1,
					day + CLOSE + entryEnd * 60L, Long.MAX_VALUE, Integer.MAX_VALUE);
			Collections.reverse(alerts);
			List<String> rows = new ArrayList<>();
			int count = Math.min(TRADES_PER_DAY, alerts.size());
			for (int i = 0; i < count; i++) {
				String row = trade(alerts.get(i * alerts.size() / count), day);
				if (null != row) {
					rows.add(row);
				}
			}
			return rows;
		}

		/** When a trade entered at this time on this day times out. */
		private long timeout(long entryTime, long day) {
			switch (timeoutType) {
			case "close":
				return day + CLOSE - beforeCloseMinutes * 60L;
			case "open":
				return tradingDay(day, atOpenDays + 1) + OPEN;
			case "future_close":
				return tradingDay(day, atCloseDays + 1) + CLOSE;
			default:
				return Math.min(entryTime + timeoutMinutes * 60L, day + CLOSE);
			}
		}

		/** A symbol's typical move in 15 minutes at this price: the unit of a trailing stop in bars and of the wiggle. */
		private double bar(MarketData.Symbol symbol, double price) {
			return price * symbol.volatility / 100 * Math.sqrt(15 * 60 / 86400.0);
		}

		/** A price this far (in percent or dollars) from the entry price, in the trade's favour (sign 1) or against it (-1). */
		private double level(double entryPrice, double distance, int sign) {
			double move = percent ? entryPrice * distance / 100 : distance;
			return up == (sign > 0) ? entryPrice + move : entryPrice - move;
		}

		/** Whether the exit alerts' config alerted for the symbol at this time of the day starting at dayStart. */
		private boolean exitAlert(MarketData.Symbol symbol, long dayStart, long time) {
			Map<String, Set<Long>> times = exitAlertTimes.computeIfAbsent(dayStart, day -> {
				Map<String, Set<Long>> bySymbol = new HashMap<>();
				for (MarketData.Alert alert : market.alerts(exitAlerts, day + OPEN - 1, day + CLOSE, Long.MAX_VALUE,
						Integer.MAX_VALUE)) {
					bySymbol.computeIfAbsent(alert.symbol.name, name -> new HashSet<>()).add(alert.time);
				}
				return bySymbol;
			});
			return times.getOrDefault(symbol.name, Collections.emptySet()).contains(time);
		}

		/** Follows one trade to its exit; its CSV row, or null when it has no exit yet or times out at once. */
		private String trade(MarketData.Alert alert, long day) {
			MarketData.Symbol symbol = alert.symbol;
			long timeout = timeout(alert.time, day);
			if (timeout <= alert.time || timeout > StandIn.now()) {
				return null;
			}
			double entryPrice = market.value("Price", symbol, alert.time);
			double targetPrice = Double.isNaN(target) ? Double.NaN : level(entryPrice, target, 1);
			double stopPrice = Double.isNaN(stop) ? Double.NaN
					: level(entryPrice, stop, -1) + (up ? -1 : 1) * (wiggle ? bar(symbol, entryPrice) : 0);
			double best = entryPrice;
			String reason = null;
			long time = 0;
			double exitPrice = 0;
			long t = marketTime(alert.time + MarketData.TICK);
			long tDay = MarketData.dayStart(t);
			while (null == reason) {
				double p = market.value("Price", symbol, t);
				best = up ? Math.max(best, p) : Math.min(best, p);
				double trail = Double.isNaN(trailing) ? Double.NaN
						: trailingPercent ? best * trailing / 100 : trailing * bar(symbol, best);
				if (!Double.isNaN(stopPrice) && (up ? p <= stopPrice : p >= stopPrice)) {
					reason = "Stop Loss";
				} else if (!Double.isNaN(targetPrice) && (up ? p >= targetPrice : p <= targetPrice)) {
					reason = "Profit Target";
				} else if ((null != exitAlerts && exitAlert(symbol, tDay, t))
						|| (!Double.isNaN(trail) && (up ? p <= best - trail : p >= best + trail))) {
					reason = "Exit Alert";
				} else if (t >= timeout) {
					reason = "Timeout";
				}
				time = t;
				exitPrice = p;
				t += MarketData.TICK;
				if (t > tDay + CLOSE) {
					t = marketTime(t);
					tDay = MarketData.dayStart(t);
				}
			}
			// In the request's direction and success_type, rounded as shown (so never "-0.00").
			double scale = percent ? 100 : 10000;
			double moved = (up ? 1 : -1) * (exitPrice - entryPrice) * (percent ? 100 / entryPrice : 1);
			moved = Math.round(moved * scale) / scale;
			Map<String, String> row = new HashMap<>();
			row.put("Symbol", symbol.name);
			row.put("Exchange", symbol.exchange);
			row.put("Entry Alert", alert.type);
			row.put("Entry Time", TIME_FORMAT.format(Instant.ofEpochSecond(alert.time)));
			row.put("Entry Time (time_t)", Long.toString(alert.time));
			row.put("Entry Price", price(entryPrice));
			row.put("Exit Price", price(exitPrice));
			row.put("Reason For Exit", reason);
			row.put("Result", moved >= minMove ? "Success" : "Failure");
			row.put("Moved", String.format(Locale.ROOT, percent ? "%.2f" : "%.4f", moved));
			row.put("Profit Target Price", Double.isNaN(targetPrice) ? "" : price(targetPrice));
			row.put("Stop Loss Price", Double.isNaN(stopPrice) ? "" : price(stopPrice));
			row.put("Timeout Price", price(market.value("Price", symbol, timeout)));
			row.put("Timeout Time", TIME_FORMAT.format(Instant.ofEpochSecond(timeout)));
			row.put("Timeout Time (time_t)", Long.toString(timeout));
			if (!"Timeout".equals(reason)) {
				row.put(reason + " Time", TIME_FORMAT.format(Instant.ofEpochSecond(time)));
				row.put(reason + " Time (time_t)", Long.toString(time));
			}
			if ("Exit Alert".equals(reason)) {
				row.put("Exit Alert Price", price(exitPrice));
			}
			List<String> cells = new ArrayList<>();
			for (String name : HEADERS) {
				cells.add(row.getOrDefault(name, ""));
			}
			for (String code : columns) {
				String cell = market.cell(code, symbol, alert.time, alert);
				cells.add(null == cell ? "" : cell);
			}
			return line(cells);
		}
	}
}
