// A stand-in for the market-alerts server, for running and testing the client here: a window's
// config string (protocol.md §3.3) read as the stand-in needs it. Keys it doesn't know are ignored.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StrategyConfig {
	/** The config string as the client sent it. */
	public final String text;
	private final Map<String, String> values = new HashMap<>();

	public StrategyConfig(String text) {
		this.text = null == text ? "" : text;
		for (String pair : this.text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(pair.substring(0, equals), decode(pair.substring(equals + 1)));
			}
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return value;
		}
	}

	/** The decoded value of a key, or null. */
	public String get(String key) {
		return values.get(key);
	}

	/**
	 * The alert codes selected with {@code Sh_<code>=on} and by the bits of {@code O=<hex>_…}: read
	 * from the left, most significant bit of each digit first, bit n chooses the alert numbered n
	 * in MarketData.ALERT_TYPES.
	 */
	public Set<String> alertTypes() {
		Set<String> result = new LinkedHashSet<>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().startsWith("Sh_") && "on".equals(entry.getValue())) {
				result.add(entry.getKey().substring(3));
			}
		}
		String hex = null == values.get("O") ? "" : values.get("O").split("_")[0];
		for (String[] type : MarketData.ALERT_TYPES) {
			int n = Integer.parseInt(type[3]);
			if (n / 4 < hex.length() && (Character.digit(hex.charAt(n / 4), 16) & (8 >> (n % 4))) != 0) {
				result.add(type[0]);
			}
		}
		return result;
	}

	/** The bound {@code Min<field>} or {@code Max<field>} ("Min" or "Max" as prefix), or null. */
	public Double bound(String prefix, String field) {
		try {
			return Double.valueOf(values.get(prefix + field));
		} catch (NullPointerException | NumberFormatException ex) {
			return null;
		}
	}

	/** The column codes of {@code show0}, {@code show1}, ... in order, empty ones left out. */
	public List<String> columns() {
		TreeMap<Integer, String> byIndex = new TreeMap<>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("show") && !entry.getValue().isEmpty()) {
				try {
					byIndex.put(Integer.parseInt(key.substring(4)), entry.getValue());
				} catch (NumberFormatException ex) {
					// Not a column key.
				}
			}
		}
		return new ArrayList<>(byIndex.values());
	}

	/** The window name from {@code WN}, or "". */
	public String windowName() {
		String name = values.get("WN");
		return null == name ? "" : name;
	}

	/** An int value, or the default when absent or not a number. */
	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(values.get(key).trim());
		} catch (NullPointerException | NumberFormatException ex) {
			return def;
		}
	}

	/** The time (time_t) of a historical top list ({@code hist=1&exact_time=}), or null for a live one. */
	public Long exactTime() {
		if (!"1".equals(values.get("hist"))) {
			return null;
		}
		try {
			return Long.valueOf(values.get("exact_time").trim());
		} catch (NullPointerException | NumberFormatException ex) {
			return null;
		}
	}
}
