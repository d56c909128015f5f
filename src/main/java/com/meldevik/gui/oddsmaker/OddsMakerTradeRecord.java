package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One simulated trade plus named filter values. Every filter value is stored as text; numeric
 * values are converted when added.
 */
public class OddsMakerTradeRecord
{
	private String symbol;
	private String exchange;
	private Date entryTime;
	private Date exitTime;
	private double entryPrice = 0D;
	private double exitPrice = 0D;
	private double stopPrice = 0D;
	private double targetPrice = 0D;
	private String exitReason;
	private Boolean isLong;
	private Boolean exclude;
	private int shares = 1;
	private String entryAlert;
	/**
	 * Keyed by the full column header text. Adding the same name again replaces the earlier value.
	 * Iteration order is unspecified.
	 */
	private final Map<String, String> stringFilters = new HashMap<String, String>();

	/**
	 * Add a string value to the filter list with the specified name and value
	 * @param filterName
	 * @param filterValue
	 */
	public void addFilter(final String filterName, final String filterValue)
	{
		stringFilters.put(filterName, filterValue);
	}

	/**
	 * Add a numeric value to the filter list with the specified name and value
	 * @param filterName
	 * @param filterValue
	 */
	public void addFilter(final String filterName, final double filterValue)
	{
		// Stored as String.valueOf text, so 5 becomes "5.0". Plain string comparisons must use
		// that form.
		addFilter(filterName, String.valueOf(filterValue));
	}

	/**
	 * Returns the value of the specified filter if it is found.  Otherwise, it
	 * returns null;
	 * @param filterName
	 * @return
	 */
	public String getFilterValue(final String filterName)
	{
		if (stringFilters.containsKey(filterName))
		{
			return stringFilters.get(filterName);
		}

		return null;
	}

	/**
	 * Returns the value of the specified filter as a double or null if the
	 * value is not found or cannot be converted to a double.
	 * @param filterName
	 * @return
	 */
	public Double getFilterValueAsDouble(final String filterName)
	{
		Double value = null;

		// An absent filter and a non-numeric value both give null, so callers cannot tell the two
		// apart.
		if (stringFilters.containsKey(filterName))
		{
			String filterValue = stringFilters.get(filterName);
			try
			{
				value = Double.valueOf(filterValue);
			}
			catch (final NumberFormatException e)
			{
				return null;
			}
		}

		return value;
	}

	/**
	 * Returns true if the value of the specified filter is equal to the value
	 * specified.  Otherwise, return false.
	 * @param filterName
	 * @param filterValue
	 * @return
	 */
	public Boolean filterEquals(final String filterName, final double filterValue)
	{
		try
		{
			// Compares the parsed number rather than the text, so stored "5.0" equals 5D.
			// Unparseable text gives false.
			final String text = getFilterValue(filterName);
			final Double value = (null == text) ? null : Double.valueOf(text);
			return (null != value && value == filterValue);
		}
		catch (final NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Returns true is the value of the specified filter is equal to the value
	 * specified.  Otherwise, return false.
	 * @param filterName
	 * @param filterValue
	 * @return
	 */
	public Boolean filterEquals(final String filterName, final String filterValue)
	{
		try
		{
			final String value = getFilterValue(filterName);
			// Exact, case-sensitive match. A missing filter never matches, even when filterValue
			// is null.
			return (null != value && value.equals(filterValue));
		}
		catch (final NumberFormatException e)
		{
			return false;
		}
	}

	public void setSymbol(final String value)
	{
		symbol = value;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public void setExchange(final String value)
	{
		exchange = value;
	}

	public String getExchange()
	{
		return exchange;
	}

	public void setEntryTime(final Date newValue)
	{
		entryTime = newValue;
	}

	public Date getEntryTime()
	{
		return entryTime;
	}

	public void setExitTime(final Date newValue)
	{
		exitTime = newValue;
	}

	public Date getExitTime()
	{
		return exitTime;
	}

	public void setEntryPrice(final double newValue)
	{
		entryPrice = newValue;
	}

	public double getEntryPrice()
	{
		return entryPrice;
	}

	public void setExitPrice(final double newValue)
	{
		exitPrice = newValue;
	}

	public double getExitPrice()
	{
		return exitPrice;
	}

	public void setStopPrice(final double newValue)
	{
		stopPrice = newValue;
	}

	public double getStopPrice()
	{
		return stopPrice;
	}

	public void setTargetPrice(final double newValue)
	{
		targetPrice = newValue;
	}

	public double getTargetPrice()
	{
		return targetPrice;
	}

	public void setExitReason(final String newValue)
	{
		exitReason = newValue;
	}

	public String getExitReason()
	{
		return exitReason;
	}

	public void setIsLong(final Boolean newValue)
	{
		isLong = newValue;
	}

	public Boolean getIsLong()
	{
		return isLong;
	}

	public void setExclude(final Boolean newValue)
	{
		exclude = newValue;
	}

	public Boolean getExclude()
	{
		return exclude;
	}

	public void setShares(final int newValue)
	{
		shares = newValue;
	}

	public int getShares()
	{
		return shares;
	}

	public void setEntryAlert(final String newValue)
	{
		entryAlert = newValue;
	}

	public String getEntryAlert()
	{
		return entryAlert;
	}

	/**
	 * Calculates and returns the profit earned from this trade as a percentage
	 * of the entry price.
	 * @return
	 */
	public Double profitPercent()
	{
		// NEGATIVE_INFINITY is returned when the entry price is zero, which avoids dividing by
		// zero.
		Double profitPercent = Double.NEGATIVE_INFINITY;

		if (entryPrice != 0D)
		{
			if (isLong)
			{
				// Example: entry 50, exit 55 gives 10.0 for a long trade and -10.0 for a short
				// one.
				profitPercent = ((exitPrice - entryPrice) / entryPrice) * 100D;
			}
			else
			{
				profitPercent = ((entryPrice - exitPrice) / entryPrice) * 100D;
			}
		}

		return profitPercent;
	}

	/**
	 * Calculates and returns the profit earned from this trade as an absolute
	 * dollar amount.
	 * @return
	 */
	public Double profitDollars()
	{
		// Uses the same zero-entry sentinel as profitPercent. Example: short, entry 20, exit 18,
		// 100 shares gives 200.0.
		Double profitDollars = Double.NEGATIVE_INFINITY;

		if (entryPrice != 0D)
		{
			if (isLong)
			{
				profitDollars = (exitPrice - entryPrice) * shares;
			}
			else
			{
				profitDollars = (entryPrice - exitPrice) * shares;
			}

		}

		return profitDollars;
	}

	/**
	 * Converts the trade data to a RowData object for display in the trade
	 * set view.
	 * @return
	 */
	public RowData toRowData()
	{
		final RowData rowData = new RowData();
		rowData.getData().put("Symbol", getSymbol());
		rowData.getData().put("D_Type", getEntryAlert());
		// Entry and exit times must be non-null here. They are written as whole seconds since the
		// epoch.
		rowData.getData().put("EntryTime", getEntryTime().getTime() / 1000L);
		rowData.getData().put("ExitTime", getExitTime().getTime() / 1000L);
		rowData.getData().put("EntryPrice", getEntryPrice());
		rowData.getData().put("ExitPrice", getExitPrice());
		rowData.getData().put("Shares", getShares());
		rowData.getData().put("Profit", profitDollars());

		for (final String column : stringFilters.keySet())
		{
			// Each filter is written under "c_" plus the bracketed code from its header, matching
			// the wire names OddsMakerTrades builds. A header without brackets gives the key "c_".
			final String code = "c_" + getCodeFromHeader(column);
			rowData.getData().put(code, stringFilters.get(column));
		}

		return rowData;
	}

	/**
	 * Extracts the column code from a string column header.
	 * @param header
	 * @return
	 */
	private String getCodeFromHeader(final String header)
	{
		// Greedy match: captures from the first "[" to the last "]", or "" when there is none.
		final String code = OddsMakerUtils.getMatch("\\[(.+)\\]", header);
		return code;
	}

	/**
	 * Returns a list of column information for the static table features of the
	 * OddsMakerTradeRecord
	 * @return
	 */
	public static ArrayList<ColumnInfo> getColumnInfo()
	{
		// Wire names here must match the keys that toRowData writes.
		final ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();

		final ColumnInfo symbolInfo = new ColumnInfo();
		symbolInfo.setDescription("Symbol");
		symbolInfo.setWireName("Symbol");
		symbolInfo.setInternalCode("Symbol");
		symbolInfo.setFormat("");
		symbolInfo.setTextHeader(true);
		symbolInfo.setSizeHint("XXXXX");
		columnInfos.add(symbolInfo);

		final ColumnInfo alertTypeInfo = new ColumnInfo();
		alertTypeInfo.setDescription("Type");
		alertTypeInfo.setWireName("D_Type");
		alertTypeInfo.setInternalCode("D_Type");
		alertTypeInfo.setFormat("i");
		alertTypeInfo.setTextHeader(true);
		alertTypeInfo.setSizeHint("XXXXX");
		columnInfos.add(alertTypeInfo);

		final ColumnInfo entryTimeInfo = new ColumnInfo();
		entryTimeInfo.setDescription("Entry Time");
		entryTimeInfo.setWireName("EntryTime");
		entryTimeInfo.setInternalCode("EntryTime");
		entryTimeInfo.setFormat("t");
		entryTimeInfo.setTextHeader(true);
		entryTimeInfo.setSizeHint("XX:XX:XX");
		columnInfos.add(entryTimeInfo);

		final ColumnInfo exitTimeInfo = new ColumnInfo();
		exitTimeInfo.setDescription("Exit Time");
		exitTimeInfo.setWireName("ExitTime");
		exitTimeInfo.setInternalCode("ExitTime");
		exitTimeInfo.setFormat("t");
		exitTimeInfo.setTextHeader(true);
		exitTimeInfo.setSizeHint("XX:XX:XX");
		columnInfos.add(exitTimeInfo);

		final ColumnInfo entryPriceInfo = new ColumnInfo();
		entryPriceInfo.setDescription("Price");
		entryPriceInfo.setWireName("EntryPrice");
		entryPriceInfo.setInternalCode("EntryPrice");
		entryPriceInfo.setFormat("2");
		entryPriceInfo.setTextHeader(true);
		entryPriceInfo.setSizeHint("XXXX.XX");
		columnInfos.add(entryPriceInfo);

		final ColumnInfo exitPriceInfo = new ColumnInfo();
		exitPriceInfo.setDescription("Exit Price");
		exitPriceInfo.setWireName("ExitPrice");
		exitPriceInfo.setInternalCode("ExitPrice");
		exitPriceInfo.setFormat("2");
		exitPriceInfo.setTextHeader(true);
		exitPriceInfo.setSizeHint("XXXX.XX");
		columnInfos.add(exitPriceInfo);

		final ColumnInfo sharesInfo = new ColumnInfo();
		sharesInfo.setDescription("Shares");
		sharesInfo.setWireName("Shares");
		sharesInfo.setInternalCode("Shares");
		sharesInfo.setFormat("0");
		sharesInfo.setTextHeader(true);
		sharesInfo.setSizeHint("XX,XXX");
		columnInfos.add(sharesInfo);

		final ColumnInfo profitInfo = new ColumnInfo();
		profitInfo.setDescription("Profit");
		profitInfo.setWireName("Profit");
		profitInfo.setInternalCode("Profit");
		profitInfo.setFormat("2");
		profitInfo.setTextHeader(true);
		profitInfo.setSizeHint("XX,XXX.XX");
		columnInfos.add(profitInfo);

		return columnInfos;
	}
}
