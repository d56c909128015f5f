/*
 * Runs one OddsMaker request and turns its CSV reply into the result tabs. The constructor builds
 * the empty window, then gets an OddsMaker from the connection's manager, registers this dialog as
 * its callbacks and starts it. Callbacks arrive on the connection thread and are moved to the
 * Swing thread with invokeLater. When the CSV arrives, readTrades fills tradeRecords and
 * addedColumns, and showResults builds the summary, chart and performance tabs from them. Every
 * later change of the grouping or sort combo rebuilds the performance table. Double clicks open a
 * trades window filtered to the day or group, and dispose stops the run.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.w3c.dom.Element;

/**
 * Runs an OddsMaker request and shows its progress, then its results: a summary with the
 * calendar of daily results, a chart of the daily profit, and the performance of the trades
 * grouped by price, time of day, symbol or one of the strategy's columns. Double clicking a day or
 * a group lists its trades. Closing the dialog before the run is done cancels it.
 */
@SuppressWarnings("serial")
public class OddsMakerResultsDialog extends javax.swing.JDialog
		implements OddsMakerManager.Callbacks, CalendarListener, PerformanceTableListener {

	/**
	 * Used only to log where the server put the CSV file.
	 */
	private static final Logger logger = Logger.getLogger(OddsMakerResultsDialog.class.getName());

	/** At most this many groups of a numeric column, each with about the same number of trades. */
	private static final int NUMERIC_GROUPS = 5;

	/**
	 * The request supplies the column configuration and the trade direction used while reading
	 * trades.
	 */
	private final OddsMakerManager.OddsMakerRequest request;
	private final OddsMakerConfig oddsMakerConfig;
	/**
	 * Assigned in the constructor after the components are built; dispose checks it for null.
	 */
	private final OddsMakerManager.OddsMaker oddsMaker;

	/** The trades of the run, in entry time order. */
	private final List<OddsMakerTradeRecord> tradeRecords = new ArrayList<OddsMakerTradeRecord>();
	/** The headers ("Description [CODE]") of the strategy's columns shown with the trades. */
	private final List<String> addedColumns = new ArrayList<String>();

	/**
	 * Shows the latest progress text during the run, then the trade count once results are read.
	 */
	private final JLabel statusLabel = new JLabel("Starting...");
	private final JProgressBar progressBar = new JProgressBar();
	/**
	 * Labelled Cancel until the run reports Done, then Close; both call dispose, which also stops
	 * the run.
	 */
	private final JButton closeButton = new JButton("Cancel");
	private final JTabbedPane tabs = new JTabbedPane();
	private final JLabel summaryLabel = new JLabel();
	private final ProgressBarWithColor winRateBar = new ProgressBarWithColor();
	private final CalendarPanel calendarPanel = new CalendarPanel();
	/**
	 * Each item's id is the filter name grouped by and its object the PerformanceResultType; the
	 * strategy's columns are appended when the results arrive.
	 */
	private final JComboBox groupByCombo = new JComboBox();
	/**
	 * Each item's object is the comparator applied to the groups, or null to keep the order
	 * getPerformanceResults made.
	 */
	private final JComboBox sortCombo = new JComboBox();
	/**
	 * Its view is replaced by a new table on every showPerformance.
	 */
	private final JScrollPane performanceScrollPane = new JScrollPane();

	public OddsMakerResultsDialog(JFrame parent, boolean modal, OddsMakerManager.OddsMakerRequest request,
			ConnectionMaster connectionMaster, OddsMakerConfig oddsMakerConfig, String windowName) {
		super(parent, modal);
		this.request = request;
		this.oddsMakerConfig = oddsMakerConfig;
		setTitle("OddsMaker Results: " + windowName);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The components exist before the run starts, because the callbacks update them.
		initComponents();
		oddsMaker = connectionMaster.getOddsMakerManager().getOddsMaker(request);
		// Callbacks are set before start so the run reports to this dialog.
		oddsMaker.setCallbacks(this);
		oddsMaker.start();
	}

	private void initComponents() {
		// Spins until the run reports Done, since the run gives no fraction complete.
		progressBar.setIndeterminate(true);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel top = new JPanel(new BorderLayout(6, 6));
		top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		top.add(statusLabel, BorderLayout.CENTER);
		JPanel topRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		topRight.add(progressBar);
		topRight.add(closeButton);
		top.add(topRight, BorderLayout.EAST);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);

		winRateBar.setForeground(Color.GREEN);
		calendarPanel.addListener(this);
		// Price and time of day are values readTrades adds to every trade, so these two groupings
		// work for any strategy.
		groupByCombo.addItem(new ChooserItem(OddsMakerResultsConstants.vFieldPrice, PerformanceResultType.Price, "Price"));
		groupByCombo.addItem(new ChooserItem(OddsMakerResultsConstants.vFieldTimeOfDay, PerformanceResultType.TimeOfDay, "Time of Day"));
		groupByCombo.addItem(new ChooserItem(OddsMakerResultsConstants.fieldSymbol, PerformanceResultType.Symbol, "Symbol"));
		// A null comparator leaves groups in ascending group order.
		sortCombo.addItem(new ChooserItem("Group", null, "Group"));
		sortCombo.addItem(new ChooserItem("Dollars", new PerformanceResultProfitDollarsSorter(), "Total $"));
		sortCombo.addItem(new ChooserItem("Percent", new PerformanceResultProfitPercentSorter(), "Total %"));
		setSize(800, 600);
	}

	/**
	 * Stops the run if it is still working, so closing the dialog early cancels it.
	 */
	@Override
	public void dispose() {
		// Stopping on every dispose means closing early cancels the run; after Done it is also
		// called.
		if (null != oddsMaker) {
			oddsMaker.stop();
		}
		super.dispose();
	}

	// OddsMakerManager.Callbacks: they come from the connection thread.
	@Override
	public void oddsMakerProgress(final String progress, OddsMakerManager.OddsMaker oddsMaker) {
		// showStatus moves the text to the Swing thread.
		showStatus(progress);
	}

	@Override
	public void oddsMakerProgressXml(Element progressXml, OddsMakerManager.OddsMaker oddsMaker) {
		// The element's text, or empty when it has none.
		showStatus(XmlHelper.getText(progressXml, ""));
	}

	@Override
	public void oddsMakerStatus(final OddsMakerManager.OddsMaker oddsMaker) {
		// Called on the connection thread, so the disposition is read and shown on the Swing
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only Done changes the display; other dispositions leave the bar spinning.
				if (oddsMaker.getOddsMakerDisposition() == OddsMakerManager.OddsMakerDisposition.Done) {
					progressBar.setIndeterminate(false);
					// A full bar marks the run as finished.
					progressBar.setValue(progressBar.getMaximum());
					closeButton.setText("Close");
				}
			}
		});
	}

	@Override
	public void oddsMakerCSV(final String csv, OddsMakerManager.OddsMaker oddsMaker) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Parsing and building the tabs both run on the Swing thread, since they create
				// and change components.
				showResults(csv);
			}
		});
	}

	@Override
	public void oddsMakerCsvUrl(String url, OddsMakerManager.OddsMaker oddsMaker) {
		// The URL is only logged; the results come through oddsMakerCSV.
		logger.info("OddsMaker CSV file at " + url);
	}

	private void showStatus(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(status);
			}
		});
	}

	/**
	 * Read the trades from the CSV file, then fill in the summary, calendar, chart and performance
	 * tabs.
	 */
	private void showResults(String csv) {
		readTrades(csv);
		statusLabel.setText(tradeRecords.size() + " trades");
		// All trades as one group; allTrades equals the group size, so its percent of total is
		// 100.
		PerformanceResult all = getPerformanceResult(tradeRecords, tradeRecords.size());

		// The calendar is reset before receiving the trades it derives best and worst days and
		// streaks from.
		calendarPanel.initialize();
		calendarPanel.setTrades(tradeRecords);
		// With no trades there is no best or worst day to show.
		if (tradeRecords.isEmpty()) {
			summaryLabel.setText("No trades.");
		} else {
			DayResult best = calendarPanel.getMostProfitableDay();
			DayResult worst = calendarPanel.getLeastProfitableDay();
			summaryLabel.setText(String.format("<html>Trades: %d, winners: %d (%.1f%%)<br/>"
					+ "Total profit: $%,.2f (%.2f%%), average: $%,.2f (%.2f%%), profit factor: %.2f<br/>"
					+ "Best day: %s $%,.2f, worst day: %s $%,.2f<br/>"
					+ "Most consecutive winning days: %d, losing days: %d</html>",
					all.getNumTrades(), all.getNumWinningTrades(), all.getWinRate(),
					all.getTotalDollars(), all.getTotalPercent(), all.getAvgGainDollars(), all.getAvgGainPercent(),
					all.getProfitFactor(),
					Environment.getInstance().getFormattedDateTime(best.Day, "M/d/yyyy"), best.Profit(),
					Environment.getInstance().getFormattedDateTime(worst.Day, "M/d/yyyy"), worst.Profit(),
					calendarPanel.getMostConsecutiveWinningDays(), calendarPanel.getMostConsecutiveLosingDays()));
		}
		// The win rate is truncated to a whole percent, for example 66.7 shows as 66.
		winRateBar.setValue(all.getWinRate().intValue());
		JPanel winRate = new JPanel(new BorderLayout(6, 6));
		winRate.add(new JLabel("Win rate:"), BorderLayout.WEST);
		winRate.add(winRateBar, BorderLayout.CENTER);
		JPanel summaryTop = new JPanel(new BorderLayout(6, 6));
		summaryTop.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		summaryTop.add(summaryLabel, BorderLayout.CENTER);
		summaryTop.add(winRate, BorderLayout.SOUTH);
		JPanel summary = new JPanel(new BorderLayout());
		summary.add(summaryTop, BorderLayout.NORTH);
		summary.add(calendarPanel, BorderLayout.CENTER);
		// The calendar fills the space under the summary text.
		tabs.addTab("Summary", summary);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Entry dates are used, and the year-month-day keys sort as strings in calendar order, so
		// the bars run from earliest to latest day.
		for (Map.Entry<String, DayResult> day : new TreeMap<String, DayResult>(getDayResults(tradeRecords, false)).entrySet()) {
			dataset.addValue(day.getValue().Profit(), "Profit",
					Environment.getInstance().getFormattedDateTime(day.getValue().Day, "M/d"));
		}
		JFreeChart chart = ChartFactory.createBarChart("", "Day", "Profit $", dataset, PlotOrientation.VERTICAL, false, true, false);
		// The renderer receives the dataset, so it can read each bar's value.
		chart.getCategoryPlot().setRenderer(new DailyBarRenderer(dataset));
		// Day labels are turned upright so many days fit under the axis.
		chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		tabs.addTab("Daily Profit", new ChartPanel(chart));

		for (String header : addedColumns) {
			// Strategy columns follow the built-in groupings, labelled with the description part
			// of their header.
			groupByCombo.addItem(new ChooserItem(header, PerformanceResultType.Other, OddsMakerUtils.getDescriptionFromHeader(header)));
		}
		ActionListener showPerformance = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPerformance();
			}
		};
		// Listeners are added only after every item is in, so adding items does not rebuild the
		// table; the explicit call below builds it once.
		groupByCombo.addActionListener(showPerformance);
		sortCombo.addActionListener(showPerformance);
		JPanel choosers = new JPanel(new FlowLayout(FlowLayout.LEFT));
		choosers.add(new JLabel("Group by:"));
		choosers.add(groupByCombo);
		choosers.add(new JLabel("Sort by:"));
		choosers.add(sortCombo);
		JPanel performance = new JPanel(new BorderLayout());
		performance.add(choosers, BorderLayout.NORTH);
		performance.add(performanceScrollPane, BorderLayout.CENTER);
		tabs.addTab("Performance", performance);
		showPerformance();
		// The tabs are added after the dialog is laid out, so it must lay them out again.
		validate();
	}

	/**
	 * Fill tradeRecords and addedColumns from the CSV file: a header line naming the columns
	 * (OddsMakerResultsConstants), then one line per trade. Any column named "Description [CODE]"
	 * is one of the strategy's columns.
	 */
	private void readTrades(String csv) {
		// Accepts both line ending styles; the first line is always taken as the header.
		String[] lines = csv.split("\r?\n");
		List<String> headers = splitCsvLine(lines[0]);
		List<String> favorites = oddsMakerConfig.getDisplayColumns();
		for (String header : headers) {
			// A header ending in [CODE] yields CODE; any other header yields an empty string and
			// is not a strategy column.
			String code = OddsMakerUtils.getMatch("\\[(.+)\\]$", header);
			// With the favorites option, only the chosen columns are shown with the trades.
			if (!code.isEmpty() && (request.getColumnConfig() == OddsMakerManager.OddsMakerColumnConfiguration.Strategy
					|| favorites.contains(code))) {
				// Only these headers become extra columns in the trades windows.
				addedColumns.add(header);
			}
		}
		// Starts after the header, and blank lines make no trade.
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].isEmpty()) {
				continue;
			}
			List<String> values = splitCsvLine(lines[i]);
			Map<String, String> row = new HashMap<String, String>();
			// Bounded by both lists, so a short line leaves its missing columns absent and they
			// read as null.
			for (int column = 0; column < headers.size() && column < values.size(); column++) {
				row.put(headers.get(column), values.get(column));
			}
			OddsMakerTradeRecord tradeRecord = new OddsMakerTradeRecord();
			// Every trade takes the request's direction.
			tradeRecord.setIsLong(request.isSuccessDirectionUp());
			tradeRecord.setSymbol(row.get(OddsMakerResultsConstants.fieldSymbol));
			tradeRecord.setExchange(row.get(OddsMakerResultsConstants.fieldExchange));
			tradeRecord.setEntryAlert(row.get(OddsMakerResultsConstants.fieldEntryAlert));
			tradeRecord.setExitReason(row.get(OddsMakerResultsConstants.fieldExitReason));
			// Prices that are missing or do not parse become 0.
			tradeRecord.setEntryPrice(getNumber(row, OddsMakerResultsConstants.fieldEntryPrice));
			tradeRecord.setExitPrice(getNumber(row, OddsMakerResultsConstants.fieldExitPrice));
			tradeRecord.setStopPrice(getNumber(row, OddsMakerResultsConstants.fieldStopLossPrice));
			tradeRecord.setTargetPrice(getNumber(row, OddsMakerResultsConstants.fieldProfitTargetPrice));
			// Times are Unix seconds.
			tradeRecord.setEntryTime(getTime(row, OddsMakerResultsConstants.fieldEntryTimeTimeT));
			// The exit time comes from the column that matches how the trade ended.
			tradeRecord.setExitTime(getTime(row, getExitTimeField(tradeRecord.getExitReason())));
			// Every bracketed column becomes a filter value on the trade, even ones not in
			// addedColumns, so grouping can use any of them.
			for (Map.Entry<String, String> cell : row.entrySet()) {
				if (!OddsMakerUtils.getMatch("\\[(.+)\\]$", cell.getKey()).isEmpty()) {
					tradeRecord.addFilter(cell.getKey(), cell.getValue());
				}
			}
			// The values the trades can also be grouped by.
			Calendar entryTime = Environment.getInstance().getCalendarInPreferredTimeZone();
			// Entry time in the preferred time zone, so time of day matches the times shown
			// elsewhere.
			entryTime.setTime(tradeRecord.getEntryTime());
			tradeRecord.addFilter(OddsMakerResultsConstants.vFieldPrice, tradeRecord.getEntryPrice());
			// Minutes after midnight, for example 9:45 becomes 585, so time of day groups as a
			// number.
			tradeRecord.addFilter(OddsMakerResultsConstants.vFieldTimeOfDay,
					entryTime.get(Calendar.HOUR_OF_DAY) * 60 + entryTime.get(Calendar.MINUTE));
			tradeRecord.addFilter(OddsMakerResultsConstants.fieldSymbol, tradeRecord.getSymbol());
			tradeRecords.add(tradeRecord);
		}
		// Sorted once here; all later views read this order.
		Collections.sort(tradeRecords, new TradeRecordSorter());
	}

	/** The time_t column that holds the exit time for the given reason for exit. */
	private static String getExitTimeField(String exitReason) {
		// Any other reason, including null, falls back to the timed out column.
		if (OddsMakerResultsConstants.exitReasonStopped.equals(exitReason)) {
			return OddsMakerResultsConstants.fieldStoppedTimeTimeT;
		} else if (OddsMakerResultsConstants.exitReasonTargeted.equals(exitReason)) {
			return OddsMakerResultsConstants.fieldTargetedTimeTimeT;
		} else if (OddsMakerResultsConstants.exitReasonAlertExit.equals(exitReason)) {
			return OddsMakerResultsConstants.fieldAlertedTimeTimeT;
		}
		return OddsMakerResultsConstants.fieldTimedOutTimeTimeT;
	}

	/** A price column; an empty cell (for example no stop loss) reads as 0. */
	private static double getNumber(Map<String, String> row, String column) {
		try {
			// Both a null cell (NullPointerException) and text that is not a number
			// (NumberFormatException) are RuntimeExceptions and give 0.
			return Double.parseDouble(row.get(column));
		} catch (RuntimeException ex) {
			return 0D;
		}
	}

	private static Date getTime(Map<String, String> row, String column) {
		// Seconds times 1000 gives milliseconds; nothing here catches a missing or unparsable
		// cell, so it propagates out of readTrades.
		return new Date(Long.parseLong(row.get(column).trim()) * 1000L);
	}

	/** Split one CSV line into its cells; a cell may be quoted, with "" for a quote. */
	private static List<String> splitCsvLine(String line) {
		// For example a,"b,""c""",d gives three cells: a, then b,"c" with the comma and quotes
		// kept, then d.
		List<String> result = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes, two quotes in a row stand for one quote and both are consumed.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append(c);
					i++;
				} else {
					// A lone quote opens or closes quoting and is not kept in the cell.
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				result.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		// The last cell is always added, so an empty line gives one empty cell.
		result.add(cell.toString());
		return result;
	}

	/**
	 * Group the trades by the chosen value and show a row for each group.
	 */
	@SuppressWarnings("unchecked")
	private void showPerformance() {
		ChooserItem groupBy = (ChooserItem) groupByCombo.getSelectedItem();
		// The combo item's id is the filter to group by and its object the type; its label becomes
		// the column name on each result.
		List<PerformanceResult> results = getPerformanceResults(groupBy.getId(),
				(PerformanceResultType) groupBy.getObject(), groupBy.toString());
		// Null for the Group item.
		Comparator<PerformanceResult> sorter = (Comparator<PerformanceResult>) ((ChooserItem) sortCombo.getSelectedItem()).getObject();
		if (null != sorter) {
			Collections.sort(results, sorter);
		}
		// A blank result is used only for its column definitions.
		ArrayList<ColumnInfo> columns = new PerformanceResult().getColumnInfo();
		ArrayList<RowData> rows = new ArrayList<RowData>();
		for (PerformanceResult result : results) {
			rows.add(result.toRowData());
		}
		// A new table is built each time instead of updating the old one.
		PerformanceResultsTable table = new PerformanceResultsTable(new RowDataTableModel(columns, rows), columns);
		// Same order as the rows, so a double click finds its group.
		table.setPerformanceResults(results);
		// Double clicks on a row come back to PerformanceResultDoubleClicked.
		table.addListener(this);
		performanceScrollPane.setViewportView(table);
	}

	/**
	 * Symbols, and columns that hold no numbers, make one group per value. Numbers are cut into
	 * ranges [min, max) holding about the same number of trades; trades without a number make a
	 * last group with no range, the way OddsMakerTrades filters them.
	 */
	private List<PerformanceResult> getPerformanceResults(String variable, PerformanceResultType type, String columnName) {
		// Only values that read as numbers are collected; their presence decides between value
		// groups and ranges.
		List<Double> values = new ArrayList<Double>();
		for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
			Double value = tradeRecord.getFilterValueAsDouble(variable);
			if (null != value) {
				values.add(value);
			}
		}
		List<PerformanceResult> results = new ArrayList<PerformanceResult>();
		// Symbols always group by value, and so does any column where no trade has a number.
		if (type == PerformanceResultType.Symbol || values.isEmpty()) {
			// A TreeMap keeps the groups in string order of their values; trades without a value
			// are left out.
			TreeMap<String, List<OddsMakerTradeRecord>> groups = new TreeMap<String, List<OddsMakerTradeRecord>>();
			for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
				String value = tradeRecord.getFilterValue(variable);
				if (null != value) {
					if (!groups.containsKey(value)) {
						groups.put(value, new ArrayList<OddsMakerTradeRecord>());
					}
					groups.get(value).add(tradeRecord);
				}
			}
			for (Map.Entry<String, List<OddsMakerTradeRecord>> group : groups.entrySet()) {
				// Each group's percent of total is measured against all trades.
				PerformanceResult result = getPerformanceResult(group.getValue(), tradeRecords.size());
				result.setMain(group.getKey());
				// Setting a report value makes a double click filter by this exact value.
				result.setReportValue(group.getKey());
				results.add(result);
			}
		} else {
			// Lower bounds are taken at evenly spaced positions of the sorted values: with 3
			// values the positions are 0, 0, 1, 1, 2.
			Collections.sort(values);
			List<Double> lowerBounds = new ArrayList<Double>();
			for (int i = 0; i < NUMERIC_GROUPS; i++) {
				Double bound = values.get(values.size() * i / NUMERIC_GROUPS);
				// A bound is kept only if above the previous one, so in that example equal
				// positions collapse to 3 ranges and no range is empty by construction.
				if (lowerBounds.isEmpty() || bound > lowerBounds.get(lowerBounds.size() - 1)) {
					lowerBounds.add(bound);
				}
			}
			List<OddsMakerTradeRecord> noValue = new ArrayList<OddsMakerTradeRecord>();
			for (int i = 0; i < lowerBounds.size(); i++) {
				boolean last = i == lowerBounds.size() - 1;
				Double min = lowerBounds.get(i);
				// The last range has no real top, so the largest value still falls inside it.
				Double max = last ? Double.MAX_VALUE : lowerBounds.get(i + 1);
				List<OddsMakerTradeRecord> trades = new ArrayList<OddsMakerTradeRecord>();
				for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
					Double value = tradeRecord.getFilterValueAsDouble(variable);
					if (null == value) {
						// Trades without a number are gathered only on the first pass, so each
						// lands in the None group once.
						if (0 == i) {
							noValue.add(tradeRecord);
						}
					} else if (value >= min && value < max) {
						trades.add(tradeRecord);
					}
				}
				PerformanceResult result = getPerformanceResult(trades, tradeRecords.size());
				// The last range is labelled with the largest value instead of Double.MAX_VALUE.
				result.setMain(formatValue(min, type) + " - " + formatValue(last ? values.get(values.size() - 1) : max, type));
				// The range bounds are what a double click filters on; the report value stays null
				// for ranges.
				result.setReportMin(min);
				result.setReportMax(max);
				results.add(result);
			}
			// The None group is added only when some trade lacks a number.
			if (!noValue.isEmpty()) {
				PerformanceResult result = getPerformanceResult(noValue, tradeRecords.size());
				result.setMain("None");
				results.add(result);
			}
		}
		// Group numbers follow this order, so they stay with their groups after a later sort.
		for (int i = 0; i < results.size(); i++) {
			PerformanceResult result = results.get(i);
			result.setGroupNumber(i + 1);
			result.setReportVariable(variable);
			result.setPerformanceResultType(type);
			result.setColumnName(columnName);
		}
		return results;
	}

	/** Time of day is kept as minutes after midnight; it shows as h:mm. */
	private static String formatValue(double value, PerformanceResultType type) {
		if (type == PerformanceResultType.TimeOfDay) {
			// For example 585 shows as 9:45.
			return String.format("%d:%02d", (int) value / 60, (int) value % 60);
		}
		// Other numbers show with thousands separators and two decimals.
		return String.format("%,.2f", value);
	}

	/**
	 * The statistics of a group of trades. Losing profit is kept as a positive amount.
	 */
	private static PerformanceResult getPerformanceResult(List<OddsMakerTradeRecord> trades, int allTrades) {
		int winners = 0;
		double dollars = 0D;
		double percent = 0D;
		double winning = 0D;
		double losing = 0D;
		for (OddsMakerTradeRecord tradeRecord : trades) {
			// Only a positive profit counts as a win; a zero profit takes the losing branch and
			// adds nothing.
			double profit = tradeRecord.profitDollars();
			dollars += profit;
			percent += tradeRecord.profitPercent();
			if (profit > 0) {
				winners++;
				winning += profit;
			} else {
				// A loss of 2.50 adds 2.50, so losing profit is never negative.
				losing -= profit;
			}
		}
		PerformanceResult result = new PerformanceResult();
		result.setNumTrades(trades.size());
		result.setNumWinningTrades(winners);
		// Win rate and percent of total are 0 to 100, not fractions.
		result.setWinRate(100D * winners / trades.size());
		result.setTotalDollars(dollars);
		result.setTotalPercent(percent);
		result.setAvgGainDollars(dollars / trades.size());
		result.setAvgGainPercent(percent / trades.size());
		result.setWinningProfit(winning);
		result.setLosingProfit(losing);
		result.setPercentOfTotal(100D * trades.size() / allTrades);
		return result;
	}

	/**
	 * Group the trades by the day they were entered, or exited, keyed "yyyy-MM-dd" in the
	 * preferred time zone. Each day starts at midnight in that zone.
	 */
	public static HashMap<String, DayResult> getDayResults(List<OddsMakerTradeRecord> tradeRecords, boolean useExitDate) {
		HashMap<String, DayResult> result = new HashMap<String, DayResult>();
		for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
			Date time = useExitDate ? tradeRecord.getExitTime() : tradeRecord.getEntryTime();
			// The key depends on the preferred time zone, so trades near midnight land on that
			// zone's day.
			String ymd = Environment.getInstance().getFormattedDateTime(time, "yyyy-MM-dd");
			DayResult dayResult = result.get(ymd);
			if (null == dayResult) {
				// Only the first trade of each day creates its DayResult, dated at that day's
				// midnight.
				Calendar day = Environment.getInstance().getCalendarInPreferredTimeZone();
				day.setTime(time);
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				dayResult = new DayResult(day.getTime());
				result.put(ymd, dayResult);
			}
			double profit = tradeRecord.profitDollars();
			// DayResult's fields are updated in place for every trade of the day.
			dayResult.NumTrades++;
			dayResult.TotalDollars += profit;
			dayResult.TotalPercent += tradeRecord.profitPercent();
			if (profit > 0) {
				dayResult.Winners++;
				dayResult.WinningProfit += profit;
			} else {
				dayResult.LosingProfit -= profit;
			}
		}
		return result;
	}

	/**
	 * Show the trades in a window of their own.
	 */
	private OddsMakerTrades showTrades(String title) {
		// Each window gets the whole trade list and the extra columns; the caller applies the
		// filter.
		OddsMakerTrades trades = new OddsMakerTrades(tradeRecords, addedColumns);
		trades.setTitle(title);
		trades.setSize(700, 400);
		trades.setLocationRelativeTo(this);
		return trades;
	}

	/**
	 * Hovering over a calendar day needs no action here.
	 */
	@Override
	public void CalendarDayMouseEnter(DayOfWeekLabel dayLabel) {
	}

	@Override
	public void CalendarDayMouseLeave(DayOfWeekLabel dayLabel) {
	}

	@Override
	public void CalendarDayMouseDoubleClicked(DayOfWeekLabel dayLabel) {
		OddsMakerTrades trades = showTrades("Trades on " + Environment.getInstance().getFormattedDateTime(dayLabel.getDay(), "M/d/yyyy"));
		// The filter follows whether the calendar is showing entry or exit dates, so the window
		// matches the clicked day.
		if (calendarPanel.getUseExitDate()) {
			trades.applyCloseDateFilter(dayLabel.getDay());
		} else {
			trades.applyOpenDateFilter(dayLabel.getDay());
		}
		trades.setVisible(true);
	}

	@Override
	public void PerformanceResultDoubleClicked(PerformanceResult result) {
		OddsMakerTrades trades = showTrades("Trades: " + result.getColumnName() + " " + result.getMain());
		// Value groups filter by exact value; range groups, which have no report value, filter by
		// their bounds.
		if (null != result.getReportValue()) {
			trades.applyFilter(result.getReportVariable(), result.getReportValue());
		} else {
			trades.applyFilter(result.getReportVariable(), result.getReportMin(), result.getReportMax());
		}
		trades.setVisible(true);
	}
}
