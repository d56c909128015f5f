// A stand-in for the market-alerts server, for running and testing the client here: its market.
// Symbols come from symbols.txt; every value is a fixed function of (symbol, time), so history,
// top lists "as of" a time and backtests give the same answer whenever they are asked.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MarketData {
	/** Seconds from one value of a symbol to the next; alerts fall on these ticks. */
	public static final int TICK = 5;
	/** Days run from midnight to midnight in this zone (the client shows this zone). */
	public static final ZoneId ZONE = ZoneId.of("America/New_York");

	/** Fields: code, description, units, column format. They are the filters ({@code Min<code>}, {@code Max<code>}), columns and sort fields. */
	public static final String[][] FIELDS = {
		{ "Price", "Price", "$", "p" },
		{ "FCD", "Change from the Close", "%", "2" },
		{ "RD", "Range Today", "$", "2" },
		{ "TV", "Volume Today", "Shares", "0" },
		{ "Vol5D", "Average Daily Volume", "Shares", "0" },
		{ "RV", "Relative Volume", "Ratio", "2" },
		{ "RP", "Position in Today's Range", "%", "0" },
	};
	/** Columns that are no filters: code, description, format. */
	public static final String[][] DISPLAY_COLUMNS = {
		{ "D_Symbol", "Symbol", "" },
		{ "D_Type", "Type", "i" },
		{ "D_Time", "Time", "t" },
		{ "D_Desc", "Description", "" },
		{ "D_Exch", "Exchange", "" },
		{ "D_Name", "Company Name", "" },
	};
	/**
	 * Alert types: code, description, direction (+ bullish, - bearish), the server's alert number
	 * that the n-th bit of a config's {@code O=} chooses (StrategyConfig.alertTypes). Under these
	 * numbers the client's own defaults mean what their names say: {@code O=30} (High/Low Ticker)
	 * is NHP and NLP, New Highs {@code A00…01} RUN and NHP, New Lows {@code 1400…02} NLP and DRP, My
	 * Alerts {@code 800…0} RUN. The rules are in DayTrack.
	 */
	public static final String[][] ALERT_TYPES = {
		{ "NHP", "New High", "+", "2" },
		{ "NLP", "New Low", "-", "3" },
		{ "RUN", "Running Up", "+", "0" },
		{ "DRP", "Running Down", "-", "5" },
	};
	/** A running alert needs this move in one minute, in units of the symbol's daily volatility. */
	private static final double RUNNING_MOVE = 0.045;
	/** Ticks at the start of a day without new high or low alerts. */
	private static final int WARM_UP = 60;
	/** Ticks after an alert of a type during which the same symbol gets no alert of that type. */
	private static final int[] QUIET = { 24, 24, 60, 60 };

	public static final class Symbol {
		public final int index;
		public final String name;
		public final String exchange;
		public final double basePrice;
		public final long averageVolume;
		/** Percent. */
		public final double volatility;
		public final String company;
		private final long seed;

		Symbol(int index, String[] words) {
			this.index = index;
			name = words[1];
			exchange = words[2];
			basePrice = Double.parseDouble(words[3]);
			averageVolume = Long.parseLong(words[4]);
			volatility = Double.parseDouble(words[5]);
			company = words[6];
			seed = name.hashCode();
		}
	}

	public static final class Alert {
		public final Symbol symbol;
		public final String type;
		/** time_t, on a tick. */
		public final long time;
		/** Unique and rising with time. */
		public final long id;
		public final String description;

		Alert(Symbol symbol, int typeIndex, long time, String description) {
			this.symbol = symbol;
			this.type = ALERT_TYPES[typeIndex][0];
			this.time = time;
			this.id = (time / TICK) * 1000 + symbol.index * 8 + typeIndex;
			this.description = description;
		}
	}

	private final List<Symbol> symbols = new ArrayList<>();
	/** The user's symbol lists, which a config may choose its symbols from. */
	public final SymbolLists lists = new SymbolLists();
	private final Map<String, String> exchanges = new LinkedHashMap<>();
	/** Exchange code to the key of the catalogue's exchange choice ({@code <key>=on} in a config). */
	private final Map<String, String> exchangeKeys = new LinkedHashMap<>();

	/** Reads the symbols and exchanges from the data file. */
	public MarketData(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("exchange ")) {
				String[] words = line.split(" ", 4);
				exchangeKeys.put(words[1], words[2]);
				exchanges.put(words[1], words[3]);
			} else if (line.startsWith("symbol ")) {
				symbols.add(new Symbol(symbols.size(), line.split(" ", 7)));
			}
		}
	}

	public List<Symbol> symbols() {
		return Collections.unmodifiableList(symbols);
	}

	public Symbol symbol(String name) {
		for (Symbol symbol : symbols) {
			if (symbol.name.equals(name)) {
				return symbol;
			}
		}
		return null;
	}

	/** Exchange code to description. */
	public Map<String, String> exchanges() {
		return Collections.unmodifiableMap(exchanges);
	}

	public static long dayStart(long time) {
		return Instant.ofEpochSecond(time).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
	}

	private static long nextDayStart(long dayStart) {
		return Instant.ofEpochSecond(dayStart).atZone(ZONE).toLocalDate().plusDays(1).atStartOfDay(ZONE).toEpochSecond();
	}

	/** A number in [-1, 1] that depends only on its arguments. */
	private static double hash(long seed, int scale, long knot) {
		long z = seed * 0x9E3779B97F4A7C15L + scale * 0xC2B2AE3D27D4EB4FL + knot * 0x165667B19E3779F9L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		z = z ^ (z >>> 31);
		return (z >>> 11) * 0x1.0p-52 - 1;
	}

	/** Smooth noise in [-1, 1] that changes over about {@code period} seconds. */
	private static double noise(long seed, int scale, long time, long period) {
		long knot = Math.floorDiv(time, period);
		double f = (time - knot * period) / (double) period;
		double a = hash(seed, scale, knot);
		double b = hash(seed, scale, knot + 1);
		return a + (b - a) * f * f * (3 - 2 * f);
	}

	/** Periods (seconds) of the price's moves, short to long; each moves it by about the root of its share of a day. */
	private static final long[] PERIODS = { TICK, 60, 300, 1800, 7200, 28800, 259200 };

	private static double price(Symbol symbol, long tick) {
		double x = 0;
		for (int i = 0; i < PERIODS.length; i++) {
			x += Math.sqrt(PERIODS[i] / 86400.0) * noise(symbol.seed, i, tick, PERIODS[i]);
		}
		double price = symbol.basePrice * Math.exp(symbol.volatility / 100 * x);
		return price >= 1 ? Math.round(price * 100) / 100.0 : Math.round(price * 10000) / 10000.0;
	}

	private static double relativeVolume(Symbol symbol, long tick) {
		return Math.exp(0.5 * (noise(symbol.seed, 20, tick, 3600) + noise(symbol.seed, 21, tick, 86400)));
	}

	/**
	 * The value of field {@code field} (a FIELDS code) of a symbol at a time, or NaN for an unknown
	 * field.
	 */
	public double value(String field, Symbol symbol, long time) {
		long tick = time - Math.floorMod(time, TICK);
		long dayStart = dayStart(tick);
		switch (field) {
		case "Price":
			return price(symbol, tick);
		case "FCD":
			return (price(symbol, tick) / price(symbol, dayStart) - 1) * 100;
		case "RD":
			return track(symbol, dayStart).range((int) ((tick - dayStart) / TICK));
		case "TV":
			double part = (tick - dayStart) / (double) (nextDayStart(dayStart) - dayStart);
			return Math.round(symbol.averageVolume * part * relativeVolume(symbol, tick));
		case "Vol5D":
			return symbol.averageVolume;
		case "RV":
			return relativeVolume(symbol, tick);
		case "RP":
			return track(symbol, dayStart).position((int) ((tick - dayStart) / TICK));
		default:
			return Double.NaN;
		}
	}

	/**
	 * Whether a symbol is among those the config's symbol lists and exchanges allow (every exchange
	 * when none is chosen) and passes every {@code Min<field>}/{@code Max<field>} filter of the
	 * config at a time.
	 */
	public boolean passes(StrategyConfig config, Symbol symbol, long time) {
		if (!lists.admits(config, symbol.name)) {
			return false;
		}
		boolean anyExchange = false;
		for (String key : exchangeKeys.values()) {
			anyExchange |= "on".equals(config.get(key));
		}
		if (anyExchange && !"on".equals(config.get(exchangeKeys.get(symbol.exchange)))) {
			return false;
		}
		for (String[] field : FIELDS) {
			Double min = config.bound("Min", field[0]);
			Double max = config.bound("Max", field[0]);
			if (null != min || null != max) {
				double value = value(field[0], symbol, time);
				if ((null != min && value < min) || (null != max && value > max)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The alerts the config gives with after &lt; time &lt;= upTo and id &lt; beforeId, newest
	 * first, at most max of them.
	 */
	public List<Alert> alerts(StrategyConfig config, long after, long upTo, long beforeId, int max) {
		List<Alert> result = new ArrayList<>();
		Set<String> types = config.alertTypes();
		if (types.isEmpty()) {
			return result;
		}
		for (long day = dayStart(upTo); nextDayStart(day) > after + 1 && result.size() < max; day = dayStart(day - 1)) {
			List<Alert> ofDay = new ArrayList<>();
			int last = (int) Math.min((nextDayStart(day) - day) / TICK - 1, (upTo - day) / TICK);
			for (Symbol symbol : symbols) {
				for (Alert alert : track(symbol, day).alerts(last)) {
					if (alert.time > after && alert.id < beforeId && types.contains(alert.type)
							&& passes(config, symbol, alert.time)) {
						ofDay.add(alert);
					}
				}
			}
			ofDay.sort(Comparator.comparingLong((Alert alert) -> alert.id).reversed());
			result.addAll(ofDay.subList(0, Math.min(ofDay.size(), max - result.size())));
		}
		return result;
	}

	/**
	 * The symbols that pass the config's filters at a time, ordered by its {@code sort=} field
	 * ({@code Max<field>} largest first, {@code Min<field>} smallest first), at most {@code count=}
	 * (default 100) of them.
	 */
	public List<Symbol> topList(StrategyConfig config, long time) {
		List<Symbol> result = new ArrayList<>();
		for (Symbol symbol : symbols) {
			if (passes(config, symbol, time)) {
				result.add(symbol);
			}
		}
		String sort = config.get("sort");
		if (null != sort && sort.length() > 3) {
			Comparator<Symbol> order = Comparator.comparingDouble(symbol -> value(sort.substring(3), symbol, time));
			result.sort(sort.startsWith("Max") ? order.reversed() : order);
		}
		return result.subList(0, Math.min(result.size(), config.getInt("count", 100)));
	}

	/** Code, description, units, format of a column code, or null for an unknown one. */
	public static String[] column(String code) {
		for (String[] field : FIELDS) {
			if (field[0].equals(code)) {
				return field;
			}
		}
		for (String[] column : DISPLAY_COLUMNS) {
			if (column[0].equals(code)) {
				return new String[] { code, column[1], "", column[2] };
			}
		}
		return null;
	}

	/** The text of column {@code code} for a symbol at a time (and for an alert, or null), or null. */
	public String cell(String code, Symbol symbol, long time, Alert alert) {
		switch (code) {
		case "D_Symbol":
			return symbol.name;
		case "D_Exch":
			return symbol.exchange;
		case "D_Name":
			return symbol.company;
		case "D_Type":
			return null == alert ? null : alert.type;
		case "D_Time":
			return null == alert ? null : Long.toString(alert.time);
		case "D_Desc":
			return null == alert ? null : alert.description;
		default:
			String[] field = column(code);
			if (null == field) {
				return null;
			}
			double value = value(code, symbol, time);
			if ("0".equals(field[3])) {
				return Long.toString(Math.round(value));
			}
			return String.format(Locale.ROOT, "p".equals(field[3]) && value < 1 ? "%.4f" : "%.2f", value);
		}
	}

	/** Prices of one symbol over one day, its running high and low, and its alerts; filled as far as asked. */
	private static final class DayTrack {
		private final Symbol symbol;
		private final long start;
		private final double[] price;
		private final double[] high;
		private final double[] low;
		private final List<Alert> alerts = new ArrayList<>();
		private final int[] lastAlert = { -1000, -1000, -1000, -1000 };
		private int filled = -1;

		DayTrack(Symbol symbol, long start) {
			this.symbol = symbol;
			this.start = start;
			int ticks = (int) ((nextDayStart(start) - start) / TICK);
			price = new double[ticks];
			high = new double[ticks];
			low = new double[ticks];
		}

		private synchronized void fill(int last) {
			for (int k = filled + 1; k <= last && k < price.length; k++) {
				double p = price(symbol, start + (long) k * TICK);
				price[k] = p;
				if (k == 0) {
					high[k] = low[k] = p;
					continue;
				}
				high[k] = Math.max(high[k - 1], p);
				low[k] = Math.min(low[k - 1], p);
				if (k >= WARM_UP && p > high[k - 1]) {
					add(0, k, String.format(Locale.ROOT, "New high at $%.2f", p));
				}
				if (k >= WARM_UP && p < low[k - 1]) {
					add(1, k, String.format(Locale.ROOT, "New low at $%.2f", p));
				}
				int minuteAgo = k - 60 / TICK;
				if (minuteAgo >= 0) {
					double move = (p / price[minuteAgo] - 1) * 100;
					if (move >= RUNNING_MOVE * symbol.volatility) {
						add(2, k, String.format(Locale.ROOT, "Running up: +%.2f%% in one minute", move));
					} else if (move <= -RUNNING_MOVE * symbol.volatility) {
						add(3, k, String.format(Locale.ROOT, "Running down: %.2f%% in one minute", move));
					}
				}
			}
			filled = Math.max(filled, Math.min(last, price.length - 1));
		}

		private void add(int type, int k, String description) {
			if (k - lastAlert[type] >= QUIET[type]) {
				lastAlert[type] = k;
				alerts.add(new Alert(symbol, type, start + (long) k * TICK, description));
			}
		}

		/** The alerts on ticks up to {@code last}, oldest first. */
		synchronized List<Alert> alerts(int last) {
			fill(last);
			List<Alert> result = new ArrayList<>();
			for (Alert alert : alerts) {
				if (alert.time > start + (long) last * TICK) {
					break;
				}
				result.add(alert);
			}
			return result;
		}

		synchronized double range(int k) {
			fill(k);
			return high[k] - low[k];
		}

		/** Where the price stands in the day's range: 0 at the low, 100 at the high. */
		synchronized double position(int k) {
			fill(k);
			return high[k] == low[k] ? 50 : (price[k] - low[k]) / (high[k] - low[k]) * 100;
		}
	}

	/** Recently used day tracks; older ones are computed again when asked for. */
	private final Map<String, DayTrack> tracks = new LinkedHashMap<String, DayTrack>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, DayTrack> eldest) {
			return size() > 100;
		}
	};

	private DayTrack track(Symbol symbol, long dayStart) {
		synchronized (tracks) {
			return tracks.computeIfAbsent(symbol.name + "@" + dayStart, key -> new DayTrack(symbol, dayStart));
		}
	}
}
