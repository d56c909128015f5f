/*
 * Turns a filter's min and max limits into English sentences, using per-filter templates read from
 * the RULES element of the demo config XML. updateCache builds one InWords per rule, keyed by its
 * code, and rebuilds only when the config element changes; Find, WordsAvailable, isInteresting and
 * describeInWords read that cache. getLines picks a case from which limits are present and how
 * they compare, then fills the templates' placeholders. The shared cDemoManager must be set before
 * any static lookup runs.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConfigWindowManager.Filter;
import com.meldevik.data.ConfigWindowManager.PrepairedStrategy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class InWords {

	private enum Type { None, MinOnly, MaxOnly, Equal, Inside, Outside }
	
	private final String internalCode;
	
	private final boolean _onlyPlus;
	private final boolean _warnOnNegative;
	private final boolean _noDecimal;
	private final String _x;
	private final String _p;
	private final String _pp;
	private String _z;
	private String _m;
	private String _mm;
	private String _gt;
	private String _lt;
	
	private InWords(Element description) {
		internalCode = XmlHelper.getStringAttribute(description, "code", null);
		
		String t = XmlHelper.getStringAttribute(description, "type", "");
		// Only the exact type "only +" makes a positive-only rule; any other value, including a
		// missing one, gives the signed form.
		if (t.equals("") == false && t.equals("only +")) {
			_onlyPlus = true;
		} else {
			_onlyPlus = false;				
		}
		_warnOnNegative = _onlyPlus;
		_noDecimal = XmlHelper.getBooleanAttribute (description, "no_decimal", false);
		_x = XmlHelper.getStringAttribute(description, "x", "");
		_p = XmlHelper.getStringAttribute(description, "p", "");
		_pp = XmlHelper.getStringAttribute(description, "pp", "");

		// Positive-only rules never read the zero, negative or open-ended templates, so those stay
		// null for them.
		if (_onlyPlus == false) {
			_z = XmlHelper.getStringAttribute(description, "z", "");
			_m = XmlHelper.getStringAttribute(description, "m", "");
			_mm = XmlHelper.getStringAttribute(description, "mm", "");
			_gt = XmlHelper.getStringAttribute(description, "gt", "");
			_lt = XmlHelper.getStringAttribute(description, "lt", "");
		}
	}
	
	public ArrayList<String> getLines(Double min, Double max) {
		ArrayList<String> results = new ArrayList<String>();
			
		String minText = null, maxText = null;
		if (min != null) { minText = formatNumbers(min); }
		if (max != null) { maxText = formatNumbers(max); }

		Type type;
		// Cases come from which limits exist and their order: min 5 and max 10 is Inside, min 10
		// and max 5 is Outside (two open ranges), and equal values are Equal.
		if (min == null && max == null) { type = Type.None; }
		else if (max == null) { type = Type.MinOnly; }
		else if (min == null) { type = Type.MaxOnly; }
		else if (min.equals(max)) { type = Type.Equal; }
		else if (min < max) { type = Type.Inside; }
		else { type = Type.Outside; }
			
		if (_onlyPlus) {
			
			switch (type) {
			case None:
				results.add("All stocks.");
				break;
			case MinOnly:
				results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
				break;
			case MaxOnly:
				results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
				break;
			case Equal:
				results.add(_p.replace("**D**", "exactly").replace("**V**", maxText) + ".");
				break;
			case Inside:
				results.add(_pp.replace("**V1**", minText).replace("**V2**", maxText) + ".");
				break;
			case Outside:
				// Outside is written as two separate open-ended lines, one for each limit.
				results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
				results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
				break;
			}

			if (_warnOnNegative && (min != null && min < 0 || max != null && max < 0)) {
				results.add("Warning: Negative numbers do not apply to this filter.");
			}			
			
		} else {

			// Signed rules split each range at zero: the p templates speak of positive values, m
			// of negated negative values, and z of zero itself.
			switch (type) {
			case None:
				results.add("All stocks.");
				break;
			case Equal:
				if (min == 0) {
					results.add(_z + ".");
				} else if (min > 0) {
					results.add(_p.replace("**D**", "exactly").replace("**V**", minText) + ".");
				} else {
					results.add(_m.replace("**D**", "exactly").replace("**V**", Negate(minText)) + ".");									
				}
				break;
			case Inside:
				if (min > 0) {
					results.add(_pp.replace("**V1**", minText).replace("**V2**", maxText) + ".");
				} else if (max < 0) {
					// Both limits are negative, so they are negated and swapped to read from the
					// smaller magnitude: min -10 and max -2 fill V1 with 2 and V2 with 10.
					results.add(_mm.replace("**V1**", Negate(maxText)).replace("**V2**", Negate(minText)) + ".");
				} else {
					// A range that straddles zero, such as min -2 and max 3, yields "no more than
					// 3" on the positive side, "no more than 2" on the negative side, and the zero
					// line.
					if (max > 0) {
						results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
					}
					if (min < 0) {
						results.add(_m.replace("**D**", "no more than").replace("**V**", Negate(minText)) + ".");					
					}
					results.add(_z + ".");
				}
				break;
			// MinOnly, MaxOnly and Outside all land here; each half runs only when its limit
			// exists, so Outside gets both. For min -1 alone this adds the gt line, the zero line
			// and "no more than 1" on the negative side.
			default:
				if (type != Type.MaxOnly) {
					if (min > 0)
						results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
					if (min <= 0) {
						results.add(_gt + ".");
						results.add(_z + ".");
					}
					if (min < 0)
						results.add(_m.replace("**D**", "no more than").replace("**V**", Negate(minText)) + ".");					
				}
				if (type != Type.MinOnly) {
					if (max < 0) {
						results.add(_m.replace("**D**", "at least").replace("**V**", Negate(maxText)) + ".");
					}
					if (max >= 0) {
						results.add(_lt + ".");
						results.add(_z + ".");
					}
					if (max > 0) {
						results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
					}
				}
				break;
			}

		}
		
		// Added for either case, after the range lines.
		if (_noDecimal && (HasFraction(min) || HasFraction(max))) {
			results.add("Warning: Fractions do not apply to this filter.");
		}
		
		return results;
	}

	/**
	 * Flips the sign on formatted text, so "-1,234.5" becomes "1,234.5" and "3" becomes "-3".
	 */
	private static String Negate(String input) {
		if (input.length() > 0 && input.startsWith("-")) {
			return input.substring(1);
		} else {
			return "-" + input;
		}
	}

	private static boolean HasFraction(Double d) {
		if (d == null) return false;
		return Math.floor(d) != d;
	}

	public InWords() {
		internalCode = null;

		_onlyPlus = true;
		_warnOnNegative = false;
		_noDecimal = false;
		_x = "the value";
		_p = "The value is **D** **V**";
		_pp = "The value is between **V1** and **V2**";
	}

	/**
	 * Fallback for filters without a rule: positive-only, with generic templates and no warnings.
	 */
	private static InWords DEFAULT = new InWords();
	private static final HashMap<String, InWords> cache =
			new HashMap<String, InWords>();
	/**
	 * Compared by identity, so the cache is rebuilt only when a different Element object is
	 * returned.
	 */
	private static Element cacheSource;
	
	public static ConfigDemoManager cDemoManager;
	
	public static boolean isInteresting(Filter filter) {
		updateCache();
		return cache.containsKey(filter.getInternalCode());
	}
	
	public static Map<Filter, ArrayList<String>> describeInWords(PrepairedStrategy strategy, ConfigWindowManager manager) {
		Map<Filter, ArrayList<String>> summaryDictionary =
				new HashMap<Filter, ArrayList<String>>();
		
		ArrayList<Filter> _display = new ArrayList<Filter>();
		ArrayList<Filter> _displayNext = new ArrayList<Filter>();

		if (null == manager.getFiltersInOrder()) {
			return summaryDictionary;
		}

		// Filters that have rules come first, the rest follow.
		for (Filter f : manager.getFiltersInOrder()) {
			if (strategy.getMinFilters().containsKey(f) || strategy.getMaxFilters().containsKey(f)) {
				if (WordsAvailable(f.getInternalCode())) {
					_display.add(f);
				} else {
					_displayNext.add(f);
				}
			}
		}

		_display.addAll(_displayNext);
		
		for(Filter filter : _display) {
			InWords rules;
			if (cache.containsKey(filter.getInternalCode()) == false) {
				rules = DEFAULT;
			} else {
				rules = cache.get(filter.getInternalCode());
			}

			String minText = strategy.getMinFilters().get(filter);
			String maxText = strategy.getMaxFilters().get(filter);
			Double min = null, max = null;
			if (null != minText) {
				// Unparseable limit text leaves the value null, so it is treated as absent.
				try {
					min = Double.parseDouble(minText);
				} catch ( NumberFormatException exception) {
					
				}
			}
			if (null != maxText) {
				try {
					max = Double.parseDouble(maxText);
				} catch (NumberFormatException exception) {
					
				}
			}

			ArrayList<String> results = rules.getLines(min, max);
			summaryDictionary.put(filter, results);
		}
		
		return summaryDictionary;
	}

	public static void updateCache() {
		
		Element config = cDemoManager.getConfigDemoXml();
		
		if (config == cacheSource) return;
		cacheSource = config;
		// If two rules share a code, the later one replaces the earlier.
		cache.clear();
		for (Element xmlRule : XmlHelper.getChildElements( XmlHelper.findElement(config, "RULES"))) {
			InWords finalRule = new InWords(xmlRule);
			cache.put(finalRule.internalCode, finalRule);
		}
	}

	public static InWords Find(Filter filter) {
		updateCache();
		InWords rules = cache.get(filter.getInternalCode());
		if (null == rules) {
			return DEFAULT;
		} else {
			return rules;
		}
	}
	
	public static boolean WordsAvailable(String code) {
		updateCache();
		InWords rules = cache.get(code);
		if (null == rules) {
			return false;
		} else {
			return true;
		}
	}
		
	public static String formatNumbers(Double number) {
		String pattern;
		// Values with magnitude of at least 1 get grouping and up to two decimals, so 1234.5
		// becomes "1,234.5"; smaller values keep up to four decimals with a leading zero, so 0.5
		// becomes "0.5".
		if (number != null && Math.abs(number) >= 1)
			pattern = "#,###.##";
		else
			pattern = "0.####";
	    
	    DecimalFormat myFormatter = new DecimalFormat(pattern);
	    return myFormatter.format(number); 
	}	
}
