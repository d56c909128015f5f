/*
 * Shows two live alert streams side by side as a rising-versus-falling comparison: a time chart of
 * each stream's alert rate, a percent line of their ratio, and a stacked bar of their running
 * totals. Each stream is owned by an inner ConfigManager that subscribes to alerts, turns incoming
 * rows into a per-second rate, and feeds a fast and a slow smoothed curve. A Swing timer calls
 * StartNewDataPoint on both managers once per configured interval; each manager then calls back
 * CheckMinMax, which recomputes the percent line, the bar shares, the axis scale and the point
 * markers. The charts themselves are only built on the first timer tick where the fast bullish
 * curve has a point, so chart fields stay null until then. Settings flow in through
 * setConfiguration or the configure dialog, and out through getSettings and SaveLayout.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AutoFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.w3c.dom.Element;

public class CompareCount extends javax.swing.JPanel implements
		ActionListener, ICompareCountMainControl, ISaveLayout {
	/**
	 * Shared connection used both to subscribe each stream and to test demo mode when stamping
	 * times.
	 */
	private final ConnectionMaster _connectionMaster;
	/**
	 * Feeds datasetBull series 0 and 1 and the "New Highs" bar.
	 */
	private final ConfigManager _bullishSeries;
	/**
	 * Feeds datasetBear series 0 and 1 and the "New Lows" bar.
	 */
	private final ConfigManager _bearishSeries;

	/**
	 * Upper limit on points per curve; at 720 the oldest point is dropped before a new one is
	 * written.
	 */
	private static final int MAXCOUNT = 720;
	/**
	 * Negative: 20 * 60 * -1000 = -1,200,000 ms, so adding it to a timestamp moves it 20 minutes
	 * back in demo mode.
	 */
	private static final long DEMOTIMEDELAY = 20 * 60 * -1000; // 20 minutes
	/**
	 * Alert-rate floor for the y axis: while all four rate curves stay at or below 0.2, the axis
	 * is pinned to 0..0.2.
	 */
	private static final double _minYValue = 0.2;

	private JFrame parentFrame = null;

	/**
	 * Single active timer; defineTimer stops any previous one before replacing it, so two timers
	 * never feed the curves at once.
	 */
	private Timer timer1;

	private JMenuItem configureToolStripMenuItem = null;
	private JMenuItem clearToolStripMenuItem = null;
	private JCheckBoxMenuItem showPointsToolStripMenuItem = null;
	private JCheckBoxMenuItem showPercentToolStripMenuItem = null;
	private JCheckBoxMenuItem showBothToolStripMenuItem = null;
	private JMenuItem saveToCloudToolStripMenuItem = null;
	private ActionListener chartUpdater;
	private JPopupMenu popupMenu = new JPopupMenu();
	
	/**
	 * Public handle on the current settings; clearAllPoints and setConfiguration point it at the
	 * same object as _settings, and the Clear menu re-applies a copy of it.
	 */
	public Settings Settings;

	private javax.swing.JSplitPane chartSplitPane;
	
	private static final Logger logger = Logger.getLogger(CompareCount.class
			.getName());
	
	/**
	 * May be null; every use of its window master is guarded except in WindowType and the save
	 * dialog.
	 */
	private final CompareCountPair compareCountPair;
	// Data for the line chart
	private final TimeSeriesCollection datasetBull;

	/**
	 * Fast (weighted toward new data) curve; series 0 of datasetBull, drawn thick and shown in the
	 * legend.
	 */
	private TimeSeries seriesBullFast;
	/**
	 * Slow smoothed curve; series 1 of datasetBull, drawn thin and kept out of the legend.
	 */
	private TimeSeries seriesBullSlow;

	// Data for the second line chart
	private final TimeSeriesCollection datasetBear;
	private TimeSeries seriesBearFast;
	private TimeSeries seriesBearSlow;

	// Data for the percent line chart
	private final TimeSeriesCollection datasetPercent;
	/**
	 * Holds bull / (bull + bear) * 100 for each tick, drawn on its own 0..102 axis.
	 */
	private TimeSeries seriesPercent;

	// Data for the stacked bar chart
	private final DefaultCategoryDataset datasetStacked;

	// Chart panels
	private ChartPanel sumChartPanel;
	/**
	 * Panel for the time chart; it alone carries the popup menu.
	 */
	private ChartPanel xyChartPanel;

	/**
	 * Renderers are kept so the show-points/percent/both menu items and UpdateXYChart can change
	 * visibility and markers after the charts are built.
	 */
	private XYLineAndShapeRenderer rendererBull;
	private XYLineAndShapeRenderer rendererBear;
	private XYLineAndShapeRenderer rendererPercent;

	/**
	 * Kept so the percent axis can be shown and hidden together with the percent line.
	 */
	private ValueAxis rangePercentAxis; //Percent Axis
	private ValueAxis rangeAlertsAxis; //Alerts axis
	/**
	 * Working copy of the settings; getSettings and the configure dialog hand out clones of it.
	 */
	private Settings _settings;

	/**
	 * Constructor
	 */
	public CompareCount(final ConnectionMaster connectionMaster,
			final Element description, CompareCountPair compareCountPair) {
		// Set before anything else because the popup listener and setTheTitle read it.
		this.compareCountPair = compareCountPair;
		// Taken at construction time, when the panel has no parent yet; the configure and save
		// dialogs use it as their owner.
		parentFrame = (JFrame) SwingUtilities.getRoot(this);
		// Replaced by the GroupLayout that initComponents installs on the next call.
		setLayout(new BorderLayout());
		this._connectionMaster = connectionMaster;

		// Creates topPanel, which initCharts later fills with the split pane.
		initComponents();// Build the user interface

		// Datasets must exist before setConfiguration, because setSettings hands their series to
		// the managers.
		datasetBull = createDatasetBull();
		datasetBear = createDatasetBear();
		datasetPercent = createDatasetPercent();
		datasetStacked = createDatasetStacked();

		// Both managers call back into this panel through ICompareCountMainControl.
		_bullishSeries = new ConfigManager(_connectionMaster, this);
		_bearishSeries = new ConfigManager(_connectionMaster, this);

		// Applies defaults, then the saved description, then starts the timer and both
		// subscriptions.
		setConfiguration(description);
		
		// Must run before UpdateWindowTitle, which enables or disables the save item, and before
		// UpdateSelectedMenuItem, which ticks the view items.
		addPopupMenuItems();
		UpdateWindowTitle();
		UpdateSelectedMenuItem();
	}
	
	/**
	 * Builds the right-click menu; every item routes its clicks to actionPerformed, which tells
	 * them apart by identity.
	 */
	private void addPopupMenuItems() {
		// Replaces the menu created at field initialization, so only this instance is ever shown.
		popupMenu = new JPopupMenu();
		configureToolStripMenuItem = new JMenuItem("Configure...");
		configureToolStripMenuItem.addActionListener(this);
		popupMenu.add(configureToolStripMenuItem);
		// Connection menu item.
		popupMenu.add(AutoFactory.getConnectionMenuItem());
		
		clearToolStripMenuItem = new JMenuItem("Clear");
		clearToolStripMenuItem.addActionListener(this);
		popupMenu.add(clearToolStripMenuItem);
		popupMenu.addSeparator();

		showPointsToolStripMenuItem = new JCheckBoxMenuItem(
				"Show Points");
		showPointsToolStripMenuItem.addActionListener(this);
		popupMenu.add(showPointsToolStripMenuItem);

		showPercentToolStripMenuItem = new JCheckBoxMenuItem(
				"Show Percent");
		showPercentToolStripMenuItem.addActionListener(this);
		popupMenu.add(showPercentToolStripMenuItem);
		
		showBothToolStripMenuItem = new JCheckBoxMenuItem(
				"Show Both");
		showBothToolStripMenuItem.addActionListener(this);
		popupMenu.add(showBothToolStripMenuItem);
		
		popupMenu.addSeparator();

		saveToCloudToolStripMenuItem = new JMenuItem(
				"Save To Cloud...");
		saveToCloudToolStripMenuItem.addActionListener(this);
		popupMenu.add(saveToCloudToolStripMenuItem);
		// Notify the window master when the menu is about to show.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (null != compareCountPair) {
						compareCountPair.getWindowMaster().firePopupListener(popupMenu, null);
					}
				}
				
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e){ }
				
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) { }
		});

	}
	
	/**
	 * Builds both charts and puts them in a split pane inside topPanel; called once from the timer
	 * tick, guarded by chartInitialized.
	 */
	private void initCharts() {
		// The factory theme is global, so the current one is saved here and restored at the end of
		// the method.
		ChartTheme currentTheme = ChartFactory.getChartTheme();
		// A black Nimbus base colour is taken as a dark look and feel, and the darkness theme is
		// used for these charts only.
		if (java.awt.Color.BLACK.equals(UIManager.get("nimbusBase"))) {
			ChartTheme darkness = StandardChartTheme.createDarknessTheme();
			ChartFactory.setChartTheme(darkness);
		}
		
		JFreeChart chart1 = ChartFactory.createTimeSeriesChart(
				"", "Time of Day",
				"Alerts/Sec", datasetBull, true, true, false);
		ChartUtilities.applyCurrentTheme(chart1);
		XYPlot plot = (XYPlot) chart1.getPlot();
		plot.setOutlineVisible(true);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		// Primary range axis, shared by the bull and bear datasets, since dataset 1 is not mapped
		// to another axis.
		rangeAlertsAxis = plot.getRangeAxis(0);
		if (rangeAlertsAxis instanceof NumberAxis) {
			NumberAxis axis = (NumberAxis) rangeAlertsAxis;
			// The axis always reaches zero and never spans less than 0.2, matching the floor
			// SetYAxisScale uses.
			axis.setAutoRangeIncludesZero(true);
			axis.setAutoRangeMinimumSize(_minYValue);
		}

		DateAxis axisDate = (DateAxis) plot.getDomainAxis();
		// Tick labels follow the application's time zone rather than the JVM default.
		axisDate.setTimeZone(Environment.getInstance().getTimeZone());

		rendererBull = (XYLineAndShapeRenderer) plot.getRenderer(0);
		rendererBull.setBaseShapesVisible(true);
		rendererBull.setSeriesFillPaint(0, Color.GREEN);
		rendererBull.setSeriesFillPaint(1, Color.GREEN);
		rendererBull.setUseFillPaint(true);

		rendererBull.setSeriesPaint(0, Color.GREEN);
		rendererBull.setSeriesPaint(1, Color.GREEN);
		rendererBull.setSeriesStroke(0, new BasicStroke(2f));
		rendererBull.setSeriesStroke(1, new BasicStroke(1f));
		// Slow curves stay out of the legend so each stream has one legend entry.
		rendererBull.setSeriesVisibleInLegend(1, false);

		// Bear data goes in as dataset 1 with its own red renderer, but on the same axis as the
		// bull data.
		plot.setDataset(1, datasetBear);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesPaint(1, Color.RED);
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setSeriesStroke(0, new BasicStroke(2f));
		renderer.setSeriesStroke(1, new BasicStroke(1f));
		renderer.setSeriesVisibleInLegend(1, false);
		plot.setRenderer(1, renderer);
		
		// Read back from the plot so rendererBear is the renderer actually in use.
		rendererBear = (XYLineAndShapeRenderer) plot.getRenderer(1);

		// Dataset 2 gets its own axis at index 2 so the 0..100 percent scale does not squash the
		// alert-rate curves.
		NumberAxis axis2 = new NumberAxis("% New Highs");
		axis2.setAutoRangeIncludesZero(true);
		axis2.setLabelPaint(Color.BLUE);
		axis2.setTickLabelPaint(Color.BLUE);
		plot.setDataset(2, datasetPercent);
		plot.setRangeAxis(2, axis2);
		plot.mapDatasetToRangeAxis(2, 2);

		XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();
		renderer2.setSeriesPaint(0, Color.BLUE);
		renderer2.setBaseShapesVisible(false);
		renderer2.setBaseShapesFilled(false);
		renderer2.setSeriesStroke(0, new BasicStroke(2f));
		plot.setRenderer(2, renderer2);
		rendererPercent = (XYLineAndShapeRenderer) plot.getRenderer(2);
		// Percent line, legend entry and axis start hidden; the show-percent and show-both menu
		// items switch them on.
		rangePercentAxis = plot.getRangeAxisForDataset(2); //saving this to later turn on and off.
		//Percent is hidden until it is selected from the menu.
		rendererPercent.setSeriesVisible(0, false);
		rendererPercent.setSeriesVisibleInLegend(0, false);
		rangePercentAxis.setVisible(false);
		// 102 instead of 100 leaves headroom so a 100% line is not drawn on the plot edge.
		rangePercentAxis.setRange(0, 102);
		
		xyChartPanel = new ChartPanel(chart1, true);
		
		// Stacked Bar
		final JFreeChart sumChart = ChartFactory.createStackedBarChart("",	// chart
																		// title
				"Category", // domain axis label
				"Values", // range axis label
				datasetStacked, // data
				PlotOrientation.VERTICAL, // orientation
				false, // include legend
				true, // tooltips?
				false // URLs?
				);
		// The bar chart has one empty category with two stacked series, giving a single bar split
		// between highs and lows.
		final CategoryPlot plotSum = (CategoryPlot) sumChart.getPlot();
		plotSum.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plotSum.setOutlineVisible(false);
		final StackedBarRenderer rendererStacked = (StackedBarRenderer) plotSum
				.getRenderer();
		// Renders each part as its share of the bar, so the values need not add up to 1; the
		// initial 50/50 shows as half and half.
		rendererStacked.setRenderAsPercentages(true);
		rendererStacked.setDrawBarOutline(false);
		rendererStacked.setBaseItemLabelsVisible(false);
		// Labels would show the percentage ({3}) with two decimals, but they are turned off by the
		// line above.
		rendererStacked
				.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator(
						"{3}", NumberFormat.getIntegerInstance(),
						new DecimalFormat("0.00%")));
		rendererStacked.setBaseItemLabelFont(new java.awt.Font("Tahoma",
				java.awt.Font.PLAIN, 12));
		rendererStacked.setBaseItemLabelPaint(Color.WHITE);
		final ItemLabelPosition position = new ItemLabelPosition(
				ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER,
				0.0);
		final GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, Color.GREEN,
				0.0f, 0.0f, new Color(0, 64, 0));
		final GradientPaint gp1 = new GradientPaint(0.0f, 0.0f, Color.RED,
				0.0f, 0.0f, new Color(64, 0, 0));

		rendererStacked.setSeriesPaint(0, gp0);
		rendererStacked.setSeriesPaint(1, gp1);

		// Axes and gridlines are hidden so only the coloured bar remains.
		final CategoryAxis domainAxis = plotSum.getDomainAxis();
		domainAxis.setVisible(false);
		final ValueAxis rangeAxis = plotSum.getRangeAxis();
		rangeAxis.setVisible(false);
		plotSum.setDomainGridlinesVisible(false);
		plotSum.setRangeGridlinesVisible(false);

		sumChartPanel = new ChartPanel(sumChart);

		chartSplitPane = new javax.swing.JSplitPane(
				javax.swing.JSplitPane.HORIZONTAL_SPLIT, sumChartPanel,
				xyChartPanel);
		chartSplitPane.setOneTouchExpandable(false);
		chartSplitPane.setDividerSize(10);
		// The minimum sizes stop the divider from collapsing either panel below 40 or 100 pixels
		// wide.
		java.awt.Dimension minimumSizeSum = new java.awt.Dimension(40, 10);
		java.awt.Dimension minimumSizeXY = new java.awt.Dimension(100, 10);
		sumChartPanel.setMinimumSize(minimumSizeSum);
		xyChartPanel.setMinimumSize(minimumSizeXY);

		// Swaps topPanel's GroupLayout for a BorderLayout so the split pane fills it.
		topPanel.setLayout(new BorderLayout());
		topPanel.add(chartSplitPane, BorderLayout.CENTER);
		topPanel.repaint();
		topPanel.setVisible(true);
		topPanel.validate();
		sumChartPanel.repaint();
		xyChartPanel.repaint();
		chartSplitPane.setVisible(true);
		chartSplitPane.repaint();
		
		// Popup menus
		sumChartPanel.setPopupMenu(null);
		xyChartPanel.setPopupMenu(null);
		xyChartPanel.setPopupMenu(popupMenu);
		// Restores the global theme saved at the start.
		ChartFactory.setChartTheme(currentTheme);
	}

	/**
	 * Sets the title to "A vs. B" from both streams' window names, or leaves "CompareCount" when
	 * either name is missing or empty; in demo mode a delay notice is appended and saving is
	 * disabled.
	 */
	private void UpdateWindowTitle() {

		setTheTitle("CompareCount");
		String bullName = "";
		String bearName = "";
		if ((_bullishSeries._dataProvider != null)
				&& (_bearishSeries._dataProvider != null)) {
			bullName = _bullishSeries._dataProvider.getWindowName();
			bearName = _bearishSeries._dataProvider.getWindowName();
		}
		if ((bullName != null) && (bearName != null) && !("".equals(bullName))
				&& !("".equals(bearName))) {
			setTheTitle(bullName + " vs. " + bearName);
			// Update legend text
			datasetBull.getSeries(0).setKey(bullName);
			datasetBear.getSeries(0).setKey(bearName);
		}
		if (_connectionMaster.getLoginManager().isDemo()){
			setTheTitle( getTheTitle() + " --DEMO Mode-All Data Delayed 20 Minutes");
			saveToCloudToolStripMenuItem.setEnabled(false);
		} else {
			saveToCloudToolStripMenuItem.setEnabled(true);
		}
	}

	/**
	 * @return the settings
	 */
	public Settings getSettings() {
		// Refreshes _settings from both streams and the view menu before returning a clone, so the
		// caller cannot change the working copy.
		_settings.BearConfigString = _bearishSeries.getSettings();
		_settings.BullConfigString = _bullishSeries.getSettings();
		_settings.showBoth = showBothToolStripMenuItem.isSelected();
		_settings.showPercent = showPercentToolStripMenuItem.isSelected();
		_settings.showPoints = showPointsToolStripMenuItem.isSelected();
		return _settings.clone();
	}
	/**
	 * @param value
	 *            the settings to set
	 */
	public final void setSettings(Settings value) {
		// Cloned so later edits to the caller's object do not leak in.
		_settings = value.clone();
		// Each manager restarts its subscription, drops its old curves, and gets the fast and slow
		// series back with the new weights; then defineTimer restarts ticking at the new interval.
		_bullishSeries.setSettings(_settings.BullConfigString);
		_bullishSeries.ResetSeries();
		_bullishSeries.Add(datasetBull.getSeries(0),
				_settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bullishSeries.Add(datasetBull.getSeries(1),
				_settings.SlowRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.setSettings(_settings.BearConfigString);
		_bearishSeries.ResetSeries();
		_bearishSeries.Add(datasetBear.getSeries(0),
				_settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.Add(datasetBear.getSeries(1),
				_settings.SlowRecentWeight, _settings.SecondsPerDataPoint);
		defineTimer();
	}
	
	/**
	 * Same rebuild as the other overload, but loads values from a saved XML element into the
	 * existing _settings, which must already be non-null.
	 */
	public final void setSettings(Element description) {
		_settings.Load(description);
		_bullishSeries.setSettings(_settings.BullConfigString);
		_bullishSeries.ResetSeries();
		_bullishSeries.Add(datasetBull.getSeries(0),
				_settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bullishSeries.Add(datasetBull.getSeries(1),
				_settings.SlowRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.setSettings(_settings.BearConfigString);
		_bearishSeries.ResetSeries();
		_bearishSeries.Add(datasetBear.getSeries(0),
				_settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.Add(datasetBear.getSeries(1),
				_settings.SlowRecentWeight, _settings.SecondsPerDataPoint);
		defineTimer();
	}

	/**
	 * Called by each manager after new data or a new point; refreshes the percent line, bar
	 * shares, y-axis range and point markers in that order.
	 */
	@Override
	public void CheckMinMax() {
		try {
			UpdatePercentSeries();
			UpdateSumSeries();
			SetYAxisScale();
			UpdateXYChart();
		} catch (Exception e) {
			e.toString();

		}
	}

	@Override
	public void CheckWindowName() {
		UpdateWindowTitle();

	}
	 /**
	  * Set once the first tick has built the charts; guards initCharts and clearAllPoints in
	  * clearConfiguration.
	  */
	 private Boolean chartInitialized = false; 
	/**
	 * Replaces any running timer with one that ticks every SecondsPerDataPoint seconds, for
	 * example 5 gives 5000 ms, or every 100 ms when the setting is 0.
	 */
	private void defineTimer() {

		this.chartUpdater = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Both streams freeze their current point at the same tick, so their curves share
				// timestamps, which UpdatePercentSeries and UpdateSumSeries depend on.
				_bullishSeries.StartNewDataPoint();
				_bearishSeries.StartNewDataPoint();
				
				// The charts are built lazily on the first tick where the fast bullish curve has a
				// point.
				if(_bullishSeries._all_EMASeries.get(0).Series.getItemCount()>0 &&
						_bullishSeries._all_EMASeries.get(0).Series.getItemCount()>0 && 
						!chartInitialized){
					
					initCharts();
					chartInitialized=true;
				}

			}
		};

		if (this.timer1 != null) {
			this.timer1.stop();
		}

		if (_settings.SecondsPerDataPoint == 0) {
			this.timer1 = new Timer(100, this.chartUpdater);
		} else {
			this.timer1 = new Timer(_settings.SecondsPerDataPoint * 1000,
					this.chartUpdater);
			// Zero initial delay makes the first point appear right away instead of one full
			// interval later.
			this.timer1.setInitialDelay(0);
		}
		this.timer1.start();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() instanceof JMenuItem) {
			final JMenuItem menuItem = (JMenuItem) e.getSource();

			if (menuItem == this.configureToolStripMenuItem) {
				CompareCountConfig compareCountConfig;
				// The dialog edits a clone, so Cancel leaves the live settings untouched.
				final Settings clonedSettings = _settings.clone();
				compareCountConfig = new CompareCountConfig(this.parentFrame,
						true, _connectionMaster, clonedSettings);
				compareCountConfig.setLocationRelativeTo(this);
				compareCountConfig.setVisible(true);

				// The status is read after setVisible returns, and changes are applied only on OK.
				final int returnStatus = compareCountConfig.getReturnStatus();
				if (returnStatus == CompareCountConfig.RET_OK) {
					// Stopped before clearing so no tick writes into the curves while they are
					// emptied and rebuilt.
					if (this.timer1 != null) {
						this.timer1.stop();
					}
					clearAllPoints();
					setSettings(compareCountConfig.getSettings());
					UpdateWindowTitle();
				}
			} else if (menuItem == this.clearToolStripMenuItem) {
				if (this.timer1 != null) {
					timer1.stop();
				}
				clearAllPoints();
				// Re-applies a copy of the current settings, which restarts both subscriptions and
				// the timer with empty curves.
				setSettings(Settings.clone());
				UpdateWindowTitle();
			} else if (menuItem == this.showPointsToolStripMenuItem) {
				
				// Points view: both rate curves visible, only the fast ones in the legend, percent
				// line and axis hidden.
				rendererBull.setSeriesVisible(0, true);
				rendererBull.setSeriesVisible(1, true);
				rendererBull.setSeriesVisibleInLegend(0, true);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, true);
				rendererBear.setSeriesVisible(1, true);
				rendererBear.setSeriesVisibleInLegend(0, true);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, false);
				rendererPercent.setSeriesVisibleInLegend(0, false);
				rangePercentAxis.setVisible(false);
				UpdateCheckedItems(menuItem);
				
			} else if (menuItem == this.showPercentToolStripMenuItem) {
				// Percent view: all rate curves hidden, only the percent line and its axis shown.
				rendererBull.setSeriesVisible(0, false);
				rendererBull.setSeriesVisible(1, false);
				rendererBull.setSeriesVisibleInLegend(0, false);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, false);
				rendererBear.setSeriesVisible(1, false);
				rendererBear.setSeriesVisibleInLegend(0, false);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, true);
				rendererPercent.setSeriesVisibleInLegend(0, true);
				rangePercentAxis.setVisible(true);
				UpdateCheckedItems(menuItem);
			} else if (menuItem == this.showBothToolStripMenuItem) {
				// Both view: rate curves and percent line together.
				rendererBull.setSeriesVisible(0, true);
				rendererBull.setSeriesVisible(1, true);
				rendererBull.setSeriesVisibleInLegend(0, true);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, true);
				rendererBear.setSeriesVisible(1, true);
				rendererBear.setSeriesVisibleInLegend(0, true);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, true);
				rendererPercent.setSeriesVisibleInLegend(0, true);
				rangePercentAxis.setVisible(true);
				UpdateCheckedItems(menuItem);
			} else if (menuItem == this.saveToCloudToolStripMenuItem) {
				// The title is passed along as the name for the saved item.
				SaveToCloud saveToCloud = new SaveToCloud(this.parentFrame, true, compareCountPair, getTheTitle());
				saveToCloud.setLocationRelativeTo(this);
				saveToCloud.setVisible(true);
			 
		}
	}
	}

	/**
	 * Adds one percent point at the time of the newest fast bullish point, using the bear value at
	 * that same second when the bear curve has it at a positive index, otherwise the newest bear
	 * value.
	 */
	private void UpdatePercentSeries() {
		int itemCountBull = _bullishSeries._all_EMASeries.get(0).Series
				.getItemCount();
		int itemCountBear = _bearishSeries._all_EMASeries.get(0).Series
				.getItemCount();
		// Reading index count - 1 throws on an empty curve; CheckMinMax catches this, so no
		// percent point is added until both curves have data.
		RegularTimePeriod time = _bullishSeries._all_EMASeries.get(0).Series
				.getTimePeriod(itemCountBull - 1);
		RegularTimePeriod time2 = _bearishSeries._all_EMASeries.get(0).Series
				.getTimePeriod(itemCountBear - 1);

		// JFreeChart returns a negative index when no point exists at that second.
		int indexBearAtTime = _bearishSeries._all_EMASeries.get(0).Series
				.getIndex(time);

		if ((itemCountBull > 0) && (itemCountBear > 0)) {
			if (indexBearAtTime > 0) {
				itemCountBear = indexBearAtTime + 1;
			}

			double bull = _bullishSeries._all_EMASeries.get(0).Series
					.getValue(itemCountBull - 1).doubleValue();
			double bear = _bearishSeries._all_EMASeries.get(0).Series
					.getValue(itemCountBear - 1).doubleValue();

			double sum = bull + bear;
			double ratio;
			// With no alerts on either side the ratio shows 50, the same neutral split as the bar.
			if (sum == 0) {
				ratio = 50;
			} else {
				// Example: bull 3.0 and bear 1.0 give 3 / 4 * 100 = 75.
				ratio = (bull / sum) * 100;
			}
			// Keeps the percent line at most MAXCOUNT points, dropping the oldest first.
			if (datasetPercent.getSeries(0).getItemCount() == MAXCOUNT) {
				datasetPercent.getSeries(0).delete(0, 0);
			}
			// addOrUpdate overwrites the point when this second already has one, so repeated calls
			// between ticks do not add duplicates.
			datasetPercent.getSeries(0).addOrUpdate(time, ratio);
		}

	}
	
	/**
	 * Empties every curve and resets the bar to 50/50; chart notification is paused so the clears
	 * cause one redraw instead of one per series.
	 */
	private void clearAllPoints() {
		sumChartPanel.getChart().setNotify(false);
		xyChartPanel.getChart().setNotify(false);
		datasetBull.getSeries(0).clear();
		datasetBull.getSeries(1).clear();
		datasetBear.getSeries(0).clear();
		datasetBear.getSeries(1).clear();
		datasetPercent.getSeries(0).clear();
		datasetStacked.setValue(50, "New Highs", "");
		datasetStacked.setValue(50, "New Lows", "");
		// Points the public field at the working settings, which the Clear menu then clones.
		Settings = _settings;
		sumChartPanel.getChart().setNotify(true);
		xyChartPanel.getChart().setNotify(true);
		
	}

	/**
	 * Pins the alert axis to 0..0.2 only when all four rate curves peak at or below 0.2, so a
	 * quiet feed is not stretched to fill the plot; any higher value switches back to auto range.
	 */
	private void SetYAxisScale() {
		if ((datasetBull.getSeries(0).getMaxY() <= _minYValue)
				&& (datasetBull.getSeries(1).getMaxY() <= _minYValue)) {
			rangeAlertsAxis.setRange(0, _minYValue);
			if ((datasetBear.getSeries(0).getMaxY() <= _minYValue)
					&& (datasetBear.getSeries(1).getMaxY() <= _minYValue)) {
				rangeAlertsAxis.setRange(0, _minYValue);
			} else {
				rangeAlertsAxis.setAutoRange(true);
			}
		} else {
			rangeAlertsAxis.setAutoRange(true);
		}
	}
	
	/**
	 * Keeps the three view items mutually exclusive, as with radio buttons.
	 */
	private void UpdateCheckedItems(JMenuItem item) {
		if (item == showPointsToolStripMenuItem) {
			showPointsToolStripMenuItem.setSelected(true);
			showPercentToolStripMenuItem.setSelected(false);
			showBothToolStripMenuItem.setSelected(false);
		} else if (item == showPercentToolStripMenuItem) {
			showPointsToolStripMenuItem.setSelected(false);
			showPercentToolStripMenuItem.setSelected(true);
			showBothToolStripMenuItem.setSelected(false);
		} else if (item == showBothToolStripMenuItem) {
			showPointsToolStripMenuItem.setSelected(false);
			showPercentToolStripMenuItem.setSelected(false);
			showBothToolStripMenuItem.setSelected(true);
		}
	}

	public void UpdateChartDisplay() {
	}

	/**
	 * Series 0 is the fast curve, keyed "New Highs" until a window name arrives, and series 1 is
	 * the slow one; setSettings relies on this order.
	 */
	private TimeSeriesCollection createDatasetBull() {
		// create a dataset...
		final TimeSeriesCollection dataset = new TimeSeriesCollection();

		this.seriesBullFast = new TimeSeries("New Highs");
		this.seriesBullFast.setDescription("New Highs");
		this.seriesBullSlow = new TimeSeries("Slow");

		dataset.addSeries(this.seriesBullFast);
		dataset.addSeries(this.seriesBullSlow);
		return dataset;
	}

	/**
	 * Same layout as the bullish dataset: fast "New Lows" at 0, slow at 1.
	 */
	private TimeSeriesCollection createDatasetBear() {
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		this.seriesBearFast = new TimeSeries("New Lows");
		this.seriesBearFast.setDescription("New Lows");
		this.seriesBearSlow = new TimeSeries("Slow");
		
		dataset.addSeries(this.seriesBearFast);
		dataset.addSeries(this.seriesBearSlow);
		return dataset;
	}

	private TimeSeriesCollection createDatasetPercent() {
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		this.seriesPercent = new TimeSeries("Percent");
		dataset.addSeries(this.seriesPercent);
		return dataset;
	}

	/**
	 * Both bar parts start at 50, so the bar is split evenly before any data arrives.
	 */
	private DefaultCategoryDataset createDatasetStacked() {
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		dataset.addValue(50, "New Highs", "");
		dataset.addValue(50, "New Lows", "");

		return dataset;
	}

	/**
	 * Updates the bar only when both fast curves have the same non-zero number of points and both
	 * running totals are positive, so a side that has not ticked yet does not tilt the bar.
	 */
	private void UpdateSumSeries() {
		if ((datasetBull.getSeries(0).getItemCount() > 0)
				&& (datasetBear.getSeries(0).getItemCount() > 0)
				&& (datasetBull.getSeries(0).getItemCount() == datasetBear
						.getSeries(0).getItemCount()) && //
				(_bullishSeries._sumSeries > 0) && (_bearishSeries._sumSeries > 0)) {
			// Example: totals 30 and 10 give 0.75 and 0.25, drawn as a 75% / 25% split.
			final double denominator = _bullishSeries._sumSeries
					+ _bearishSeries._sumSeries;
			this.datasetStacked.setValue(_bullishSeries._sumSeries
					/ denominator, "New Highs", "");
			this.datasetStacked.setValue(_bearishSeries._sumSeries
					/ denominator, "New Lows", "");
		}
	}
	/**
	 * Ticks the view item saved in settings; when several flags are set, the last one checked
	 * (showBoth) wins, and when none are set, nothing is ticked.
	 */
	private void UpdateSelectedMenuItem () {
		if (_settings.showPoints) {
			showPointsToolStripMenuItem.setSelected(true);
			showPercentToolStripMenuItem.setSelected(false);
			showBothToolStripMenuItem.setSelected(false);
		}
		if (_settings.showPercent) {
			showPointsToolStripMenuItem.setSelected(false);
			showPercentToolStripMenuItem.setSelected(true);
			showBothToolStripMenuItem.setSelected(false);
		}
		if (_settings.showBoth) {
			showPointsToolStripMenuItem.setSelected(false);
			showPercentToolStripMenuItem.setSelected(false);
			showBothToolStripMenuItem.setSelected(true);
		}
	}

	JPopupMenu getPopup() {
		return popupMenu;
	}
	
	/**
	 * Stops the timer and both subscriptions and clears the curves; called when the window goes
	 * away.
	 */
	void dispose() {
		clearConfiguration();
	}
	
	private void clearConfiguration() {
		if (timer1 != null) {
			timer1.stop();
		}
		// The provider is stopped before being dropped so it stops calling back.
		if (null != _bullishSeries._dataProvider) {
			_bullishSeries._dataProvider.stop();
			_bullishSeries._dataProvider = null;
			_bullishSeries.ResetSeries();
		}
		if (null != _bearishSeries._dataProvider) {
			_bearishSeries._dataProvider.stop();
			_bearishSeries._dataProvider = null;
			_bearishSeries.ResetSeries();
		}
		// Before the first tick the charts don't exist yet, so there are no points to clear.
		if (chartInitialized)
			clearAllPoints();
	}

	/**
	 * Shows point markers only while a curve has fewer than two points, since a single point draws
	 * no line segment.
	 */
	private void UpdateXYChart() {

		if (datasetBull.getSeries(0).getItemCount() < 2) {

			rendererBull.setBaseShapesVisible(true);
		} else {
			rendererBull.setBaseShapesVisible(false);
		}
		if (datasetBear.getSeries(0).getItemCount() < 2) {

			rendererBear.setBaseShapesVisible(true);
		} else {
			rendererBear.setBaseShapesVisible(false);
		}
		if (datasetPercent.getSeries(0).getItemCount() < 2) {

			rendererPercent.setBaseShapesVisible(true);
		} else {
			rendererPercent.setBaseShapesVisible(false);
		}

	}
	
	/**
	 * Writes the working settings as they are; SaveLayout instead first refreshes them from the
	 * streams and menu state.
	 */
	void getConfiguration(final Element description) {
		_settings.Save(description);		
	}
		
	/**
	 * DecentSample gives _settings a full set of defaults before the saved element is loaded over
	 * it, so keys missing from the element keep those defaults.
	 */
	final void setConfiguration(final Element description) { 
		setSettings (Settings.DecentSample());
		setSettings (description);
		Settings = _settings;
	}
	
	///////////////////////////////////////////////////////
	//IStreamingAlerts.Callbacks Implementation
	///////////////////////////////////////////////////////
	/**
	 * Hierarchy: CompareCount - the form; ConfigManager - manages one alert
	 * stream and the curves fed by it; ConfigManager.SeriesDescription - one
	 * curve on the graph. Each ConfigManager feeds two curves: the fast line
	 * with the points, and the slow, smoothed-out line.
	 */
	private class ConfigManager implements IStreamingAlerts.Callbacks {
		private final ICompareCountMainControl _mainControl;
		private final ConnectionMaster _connectionMaster;
		/**
		 * Current subscription; incoming callbacks from any other source are ignored.
		 */
		public IStreamingAlerts _dataProvider;
		/**
		 * Alert rate (per second) collected since the last tick; each streaming batch adds to it
		 * and StartNewDataPoint resets it to 0.
		 */
		private double _recentCount = 0.0;
		private String _settings;

		private DefaultCategoryDataset SumSeries;

		/**
		 * Interval used to turn row counts into a rate; Add overwrites it, so the last call wins.
		 */
		private int _secondsPerDataPoint = 5;

		/**
		 * Sum of every frozen tick rate since the last reset; the form compares the two managers'
		 * totals for the bar.
		 */
		public double _sumSeries = 0.0;

		private String LegendText;

		// //////////////////////////////////////////////////////////////////
		/*
		 * ConfigManager.SeriesDescription - the data that is stored on
		 * each curve. There are two curves per graph for CompareCount, one that
		 * shows the ticks, and one that shows a slow and steady curve.
		 */
		public class SeriesDescription {
			/**
			 * Series - the actual TimeSeries. We only put one curve on each
			 * series.
			 */
			public TimeSeries Series;

			/**
			 * Fraction of the new rate in each point; the previous value's share grows with every
			 * frozen point.
			 */
			public double RecentWeight; // How quickly the line rises and falls
			// One tag per point: "1" for a newly added point, "0" once it has been replaced.
			public List<String> TagList = new ArrayList<String>();

			/**
			 * LegendText - the text shown in the legend on the graph.
			 */
			public String getLegendText() {
				return Series.getDescription();
			}

			public final void setLegendText(final String value) {
				Series.setDescription(value);
			}

			/**
			 * Smoothed value frozen at the last tick, blended into every later point.
			 */
			private double _previousCount = 0.0;
			/**
			 * Starts at 0, so the first point equals the raw rate; it then rises toward 1 as
			 * points are frozen.
			 */
			private double _previousCountWeight = 0.0;
			private Boolean _recentHasBeenCreated = false;
			/**
			 * Timestamp of the point being updated; only frozen calls move it, so calls between
			 * ticks overwrite the same point.
			 */
			private Date _time = new Date();
			private final Boolean _firstPoint = true;

			/**
			 * Constructor
			 */
			public SeriesDescription(final TimeSeries series,
					final double recentWeight) {
				this.Series = series;
				this.RecentWeight = recentWeight;
				// Clears the description, which ConfigManager reports as its legend text.
				this.setLegendText("");
			}

			/**
			 * UpdateLastPoint is called each time you get data, or when you've
			 * accumulated enough data.
			 * 
			 * @param recentCount
			 *            - the amount of new data that has not yet been
			 *            divvied up into points.
			 * @param time
			 *            - the time of the point; only used if freeze is true.
			 * @param freeze
			 *            - keep the value as the base for the next point.
			 *            Otherwise just update the existing point.
			 */
			public void UpdateLastPoint(final double recentCount, Date time,
					final Boolean freeze) {
				if (freeze) {
					this._time = time;
				}
				// When the curve is full, the oldest point is dropped before writing.
				if (this.Series.getItemCount() == MAXCOUNT) {
					this.Series.delete(0, 0);
				}

				// Weighted average of the recent count and the previous value.
				double recent = recentCount * this.RecentWeight
						+ this._previousCount * this._previousCountWeight;
				recent = recent
						/ (this.RecentWeight + this._previousCountWeight);
				// Truncated to the second; an existing point at that second is overwritten rather
				// than duplicated.
				this.Series.addOrUpdate(new Second(this._time), recent);

				if (freeze) {
					// Freeze the value that we've created.
					this._previousCount = recent;
					// Only a frozen value becomes the base for the next point; non-frozen calls
					// leave the smoothing state alone.
					double notContrib = 1 - this._previousCountWeight;
					notContrib *= (1 - this.RecentWeight);
					this._previousCountWeight = 1 - notContrib;
				}
			}

			/**
			 * Variant of UpdateLastPoint that also keeps TagList in step with
			 * the series.
			 * 
			 * @param recentCount
			 *            - the amount of new data that has not yet been
			 *            divvied up into points.
			 * @param time
			 *            - the time of the point; only used if freeze is true.
			 * @param freeze
			 *            - keep the value as the base for the next point.
			 *            Otherwise just update the existing point.
			 */

			public void UpdateLastPoint1(final double recentCount,
					final Date time, final Boolean freeze) {
				if (freeze) {
					this._time = time;
				}
				// An emptied curve means the tags are stale, so they are dropped to stay in step
				// with the points.
				if (this.Series.getItemCount() == 0) {
					this.TagList.clear();
				}
				double recent = recentCount * this.RecentWeight
						+ this._previousCount * this._previousCountWeight;
				recent = recent
						/ (this.RecentWeight + this._previousCountWeight);
				// _recentHasBeenCreated marks that the last point came from an earlier non-frozen
				// call and may be replaced.
				if (this._recentHasBeenCreated) {
					// Replace the last point.
					if (this.Series.getItemCount() == 0) {
						return; // Make sure we don't crash when it's empty.
					}
					final int length = this.Series.getItemCount();
					this.Series.delete(length - 1, length - 1);

					this.Series.addOrUpdate(new Second(this._time), recent);

					this.TagList.set(this.TagList.size() - 1, "0");
				} else {
					// The oldest point and its tag are dropped together so indices keep matching.
					if (this.Series.getItemCount() == MAXCOUNT) {
						this.Series.delete(0, 0);
						this.TagList.remove(0);
					}

					this.Series.addOrUpdate(new Second(this._time), recent);
					this.TagList.add("1");

				}

				// Freezing ends the in-progress point, so the next call appends instead of
				// replacing.
				if (freeze) {
					// Freeze the value that we've created.
					this._recentHasBeenCreated = false;
					this._previousCount = recent;
					double notContrib = 1 - this._previousCountWeight;
					notContrib *= (1 - this.RecentWeight);
					this._previousCountWeight = 1 - notContrib;
				} else {
					this._recentHasBeenCreated = true;
				}
			}
		}

		// //////////////////////////////////////////////////////////////////
		/**
		 * Constructor
		 * 
		 * @param connectionMaster
		 * @param mainControl
		 */
		public ConfigManager(final ConnectionMaster connectionMaster,
				final ICompareCountMainControl mainControl) {
			this._connectionMaster = connectionMaster;
			this._mainControl = mainControl;
		}

		/**
		 * SumSeries.
		 */
		public void SetSumSeries(final DefaultCategoryDataset series) {
			// Seeds the running total with a small positive value, which passes the form's "total
			// above zero" check.
			this._sumSeries = 0.0001;
		}

		/**
		 * UpdateSumSeries: Load new values
		 * 
		 * @param recent
		 */
		private void UpdateSumSeries(double recent) {
			
			// Zero rates are skipped, so a quiet interval leaves the total unchanged.
			if (recent == 0) {
				return;
			}
			
			if (this._sumSeries == 0) {

				this._sumSeries = recent;
			} else {
				this._sumSeries += recent;
			}
		}

		/**
		 * Called on a Timer. Freezes the accumulated count into a new point
		 * on each curve.
		 */
		public void StartNewDataPoint() {
			Date currentTime = new Date();
			long t= currentTime.getTime();
			// In demo mode the point time is moved 20 minutes back, matching the delayed data.
			if (_connectionMaster.getLoginManager().isDemo()){
				currentTime = new Date(t + DEMOTIMEDELAY);
				}
			for (int i = 0; i < this._all_EMASeries.size(); i++) {
				
				this._all_EMASeries.get(i).UpdateLastPoint(this._recentCount,
						currentTime, true);
			}
			this.UpdateSumSeries(this._recentCount);

			// Runs before the reset so the form sees the frozen values.
			this._mainControl.CheckMinMax();
			this._recentCount = 0.0;
		}

		/**
		 * LegendText - the text shown in the legend.
		 */
		public String getLegendText() {
			if (this._all_EMASeries.isEmpty()) {
				return null;
			}
			return this._all_EMASeries.get(0).getLegendText();
		}

		private void setLegendText(final String value) {
			if (!this._all_EMASeries.isEmpty()) {
				this._all_EMASeries.get(0).setLegendText(value);
			}
		}

		/**
		 * Settings: the configuration string of the alert stream.
		 * 
		 */
		public String getSettings() {
			return this._settings;
		}

		/**
		 * Set Settings: Load, and also, set up data subscription appropriately
		 */
		public void setSettings(final String value) {

			this._settings = value;

			if (null != this._dataProvider) {
				this._dataProvider.stop();
			}
			if (null == value) {
				this._dataProvider = null;
			} else {
				this._dataProvider = _connectionMaster.getStreamingAlertsManager ()
						.getAlerts(this._settings);
				// Callbacks are set before start so no message is missed.
				this._dataProvider.setCallbacks(this);
				this._dataProvider.start();
			}
		}

		/**
		 * One entry per curve fed by this stream, in the order Add was called: fast first, then
		 * slow.
		 */
		private final List<SeriesDescription> _all_EMASeries = new ArrayList<SeriesDescription>();

		/*
		 * Clear all data from the series
		 */
		public void ResetSeries() {
			this._all_EMASeries.clear();
			this._recentCount = 0.0;
			this._sumSeries = 0.0;
		}

		/**
		 * AddSeries. Create a new line/series
		 * 
		 * @param series
		 * @param recentWeight
		 * @param secondsPerDataPoint
		 */
		public void Add(final TimeSeries series, final double recentWeight,
				final int secondsPerDataPoint) {
			this._secondsPerDataPoint = secondsPerDataPoint;
			this._all_EMASeries.add(new SeriesDescription(series, recentWeight));
			series.clear();
		}

		/**
		 * StreamingAlerts - here's where you get a "StreamingAlerts" message.
		 * 
		 * @param data
		 *            - the alerts (row data)
		 * @param source
		 *            - the data provider
		 */
		@Override
		public void streamingAlertsData(final List<RowData> data,
				final IStreamingAlerts source) {
			// Moved onto the Swing event thread, where the timer also runs, so series updates
			// never overlap.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// verify that the data is for us
					if (source != _dataProvider) {
						// The message is not for us. Just pretend like you
						// didn't hear it.

					} else {
						Date time = new Date();
						long t= time.getTime();
						if (_connectionMaster.getLoginManager().isDemo()){
						time = new Date(t + DEMOTIMEDELAY);
						}
						int count = 0;
						RowData rd;
						for (int i = 0; i < data.size(); i++) {
							rd = data.get(i);
							// Rows flagged HISTORICAL "1" are not counted, so replayed history
							// does not inflate the live rate.
							if (!(rd.getAsString("HISTORICAL").equals("1"))) {
								count++;
							}
							// The time of the last row wins, but the curves ignore it because
							// these updates are not frozen.
							time = ServerFormats.decodeServerTime(rd.getAsString("TIME"));
						}
							
						// Example: 10 rows with 5 seconds per point add 10 / 5 = 2.0; with a
						// 2-second setting they still add 10 / 5.0 = 2.0, so intervals under 5
						// seconds use 5 as the divisor.
						if (_secondsPerDataPoint >= 5) {
							_recentCount += (double) count
									/ _secondsPerDataPoint;
						} else {
							_recentCount += (count / 5.0);
						}

						// Rates at or below 0.01 are reset to zero, so the curve falls to zero
						// instead of trailing a tiny remainder.
						if (_recentCount <= .01) // Showing nothing instead of
													// trailing tail
						{
							_recentCount = 0;
						}
						for (int i = 0; i < _all_EMASeries.size(); i++) {
							_all_EMASeries.get(i).UpdateLastPoint(_recentCount,
									time, false);
						}
						_mainControl.CheckMinMax();
					}

				}
			});
		}

		/**
		 * StreamingAlertsConfig
		 * 
		 * @param source
		 *            - the data provider
		 */
		@Override
		public void streamingAlertsConfig(final IStreamingAlerts source) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// verify that the data is for us
					if (source != _dataProvider) {
						// The message is not for us. Just pretend like you
						// didn't hear it.

					} else {
						// Keeps the stored configuration in sync with the server's view, so
						// getSettings saves what is actually running.
						_settings = source.getConfig();
						LegendText = source.getWindowName();
						_mainControl.CheckWindowName();
					}

				}
			});
		}

	}
	
	private String currentTitle = "";

	/**
	 * Keeps the title locally and passes it to the window master when one exists.
	 */
	private void setTheTitle(String title) {
		currentTitle = title;
		if (null != compareCountPair && null != compareCountPair.getWindowMaster()) {
			compareCountPair.getWindowMaster().setWindowName(currentTitle);
		}
	}
	
	public String getTheTitle() {
		return currentTitle;
	}

	/*
	 * Lays out the empty top panel; the charts are added to it later by initCharts.
	 */
	 private void initComponents() {//GEN-BEGIN:initComponents
	 topPanel = new javax.swing.JPanel();
	
	 GroupLayout topPanelLayout = new GroupLayout(topPanel);
	 topPanel.setLayout(topPanelLayout);
	 topPanelLayout.setHorizontalGroup(
	 topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	 .addGap(0, 389, Short.MAX_VALUE)
	 );
	 topPanelLayout.setVerticalGroup(
	 topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	 .addGap(0, 342, Short.MAX_VALUE)
	 );
	
	 GroupLayout layout = new GroupLayout(this);
	 this.setLayout(layout);
	 layout.setHorizontalGroup(
	 layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	 .addGroup(layout.createSequentialGroup()
	 .addContainerGap()
	 .addComponent(topPanel, GroupLayout.DEFAULT_SIZE,
	 GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	 .addContainerGap())
	 );
	 layout.setVerticalGroup(
	 layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	 .addGroup(layout.createSequentialGroup()
	 .addContainerGap()
	 .addComponent(topPanel, GroupLayout.DEFAULT_SIZE,
	 GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	 .addContainerGap())
	 );
	 }// </editor-fold>//GEN-END:initComponents
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	 private javax.swing.JPanel topPanel;
	// End of variables declaration//GEN-END:variables

	@Override
	public void SaveLayout(Element description) {
		getSettings().Save(description);		
		
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String WindowType() {
		return compareCountPair.getFormType();
	}
	

}
