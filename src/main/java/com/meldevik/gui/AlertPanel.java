/*
 * Shows alerts in a table fed by either a live streaming-alerts source or a history request, and
 * builds the popup menu that switches between the two and sets how rows are shown.
 * setConfiguration and setConfigHistory each call clearOldData to stop the current source before
 * starting a new one. The new source's callbacks arrive off the GUI thread and are re-posted with
 * SwingUtilities.invokeLater, and they are dropped unless the sender is still the current source.
 * Live rows go through a plain path with an optional per-symbol no-repeat filter, or through a
 * group-and-sort path that removes duplicate symbols by group type and then sorts. SaveLayout
 * writes the column layout, colors, fonts, speed, repeat and group/sort settings to XML, and
 * restore reads them back, starting with setConfiguration.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.oddsmaker.OddsMakerConfig;
import com.meldevik.gui.oddsmaker.OddsMakerResultsDialog;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.Depressible;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataRowSorter;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableColumnState;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.SaveGridContent;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A panel that shows alerts.
 * The data can come either from history (which is one blob at some point in time) or
 * streaming alerts (updates are received over time).                       
 */
public class AlertPanel extends JPanel implements RowDataTable.Customizer, ActionListener, IHistory.Callbacks, IStreamingAlerts.Callbacks, MouseListener, ISaveLayout {
	/**
	 * Counter for the rows sent by the test menu item. It is incremented before use, so the first
	 * test row gets ID 1.
	 */
	private int lastTestRowDataId = 0;

	/**
	 * The logger is keyed by the RowDataTable class name, so this panel's messages appear under
	 * that name.
	 */
	private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());

	ConnectionMaster connectionMaster;
	GeneralInfoManager generalInfo;
	/**
	 * The current alert strategy string. An empty string means setConfiguration starts no
	 * streaming source and the title falls back to "Alerts".
	 */
	String config = "";
	/**
	 * Saved width and order for each column, keyed by view position. Because it is a TreeMap,
	 * applyListState walks it in ascending key order and places the columns left to right.
	 */
	private TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<Integer, RowDataTableColumnState>();
	
	RowDataTableModel alertsTableModel = new RowDataTableModel();
	/**
	 * True while the panel shows history. SaveLayout checks it to decide whether to write the
	 * backed-up live sort settings instead of the current ones.
	 */
	private boolean currentlyUsingHistory = false; // Start using live streaming alerts.
	/**
	 * The time frame of the last history request made from the time frame dialog, or the default
	 * one set by enableHistory. The no-repeat dialog reruns history over this frame.
	 */
	private HistoryTimeFrame.ConfigHistory currentConfigHistory = null;
	/**
	 * The history and streaming references are compared with each callback's sender. clearOldData
	 * nulls them, so events from a stopped source fail that test and are ignored.
	 */
	private IHistory history = null;
	private IStreamingAlerts streamingAlerts = null;
	/**
	 * Live rows held back while fakeStreaming is true. The next batch that arrives with
	 * fakeStreaming false shows them first. They are discarded when the stream stops.
	 */
	private final ArrayList<RowData> queuedStreamingAlerts = new ArrayList<RowData>();
	/**
	 * When true, installNewColumns reloads the columns even if the new list equals the old one.
	 * The configure dialog sets it, and installNewColumns clears it after reloading.
	 */
	private boolean changingStrategy =false;
	/**
	 * The window name passed to the backtest dialog. updateWindowName sets it from the live
	 * source's name.
	 */
	private String oddsMakerName;
	/**
	 * The column list last received from a source. It is null until the first config or status
	 * event, and refreshColumns only logs while it is null.
	 */
	private List<ColumnInfo> columns = null;
	// Don't Repeat For: hides repeated alerts of the same symbol within repeatInterval minutes.
	private boolean inNoRepeatMode = false;
	/**
	 * The user's own no-repeat choice. It is kept while history or Keep Oldest forces no-repeat
	 * off, so returning to live can put it back.
	 */
	private boolean previousNoRepeatModeSetting = false;
	/**
	 * Minimum minutes between two shown alerts for the same symbol. With 0, shouldBeInserted
	 * rejects every symbol already in symbolDelayTable.
	 */
	private int repeatInterval=0;
	/**
	 * For each symbol, the alert time when it was first seen or last let through. The configure,
	 * no-repeat and live-switch paths clear it so filtering starts over.
	 */
	private final HashMap<String, Date> symbolDelayTable = new HashMap<String, Date>();
	private final ArrayList<String> newlyProcessedList = new ArrayList<String>();
	private final ArrayList<String> notInRepeatList = new ArrayList<String>();
	private final ArrayList<JMenuItem> speedMenuItems = new ArrayList<JMenuItem>();
	/**
	 * Snapshot of the group/sort dialog values, taken when switching to history. enableLiveAlerts
	 * puts it back, and SaveLayout writes it while history is showing.
	 */
	private RowDataTable.GroupType selectedGroupTypeBak;
	private RowDataTable.SortType selectedSortTypeBak;
	private ColumnInfo selectedSortColumnInfoBak;
	private GroupSortBy groupSortBy;
	/**
	 * True once the live settings have been backed up for the current history session. A second
	 * time frame choice then does not overwrite that backup with history-time values.
	 * enableLiveAlerts clears it.
	 */
	private boolean groupSortBySaved = false;
	private boolean wasSortingEnabled;
	/**
	 * The sort column name read by restore. restoreSortByIfNecessary resolves it against the
	 * columns in the next config event, because the matching ColumnInfo exists only after columns
	 * arrive.
	 */
	private String importSortBy;
	private boolean needToRestoreSortBy = false;	
	private RowDataTable.GroupType selectedGroupType = RowDataTable.GroupType.KeepNewest; //When group and sort by data changes, this data is changed as well but not applied immediately
	private boolean sortingEnabled = false;
	private RowDataTable.SortType selectedSortType = RowDataTable.SortType.Ascending;
	/**
	 * Null until a sort column is chosen, restored or defaulted to the first visible column by the
	 * Group and Sort By item.
	 */
	private ColumnInfo selectedSortColumnInfo;
	/**
	 * False only while showStreamingAlerts is running. The finally block there sets it back even
	 * on an early return.
	 */
	private boolean streamingAlertsComplete = true;

	
	/**
	 * When true, refreshColumns forces every column to a text header. The columns' own settings
	 * are kept in originallyIcon.
	 */
	private boolean textHeaders = true;
	
	/**
	 * The file name last chosen in the save contents dialog. It is offered again next time, and
	 * the first time the window name is offered instead.
	 */
	private String fileNameSavedContents = null;
	/**
	 * Holds the preferText value of the column last toggled with the graphical indicator item.
	 * refreshColumns gives this value to every column it rebuilds.
	 */
	private boolean isGraphicalMode;
	/**
	 * The last accepted backtest settings. They prefill the backtest dialog and are saved and
	 * loaded with the layout.
	 */
	private OddsMakerManager.OddsMakerRequest oddsMakerRequest = new OddsMakerManager.OddsMakerRequest();	
	private boolean isInSoundMode = false;
	private File soundFile;
	/**
	 * While true, newStreamingAlerts queues incoming live rows instead of showing them. Every
	 * speed item except Normal sets it.
	 */
	private boolean fakeStreaming = false;
	public boolean getFakeStreaming(){
		return this.fakeStreaming;
	}
	/**
	 * Set in milliseconds by the speed items and exposed through the getter. Normal leaves the
	 * last value in place.
	 */
	private int streamingAlertIntervalMS = 50;
	public int getStreamingAlertIntervalMS(){
		return this.streamingAlertIntervalMS;
	}
	private JFrame parentFrame = null;
	/**
	 * May be null. The symbol linking, popup and title paths check it before calling the window
	 * master.
	 */
	private final AlertPair alertPair;
	
	/**
	 * Creates a new alert panel.
	 * The title is set dynamically.
	 * {@link #getTheTitle()} gives you the current title, at any time.
	 * We use {@link #setTheTitle(java.lang.String) } to communicate title changes.
	 */
	public AlertPanel(ConnectionMaster connectionMaster, String config, AlertPair alertPair) {
		// Must run first because it creates alertWindow and scrollPane, which every following step
		// uses.
		initComponents();
		this.alertPair = alertPair;
		
		parentFrame = (JFrame) SwingUtilities.getRoot(this);
		this.connectionMaster = connectionMaster;
		generalInfo = connectionMaster.getGeneralInfoManager();
		
		this.config = config;
		// Registers this panel as the table's customizer, so prepareRenderer is called to color
		// each cell.
		alertWindow.setTableModel(alertsTableModel, this);
		alertWindow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A double-click on a header goes to mouseClicked below, which opens the group/sort dialog
		// for that column.
		alertWindow.getTableHeader().addMouseListener(this);
		// One dialog instance is reused for every group/sort request, so its settings stay between
		// openings and are read back by several paths.
		groupSortBy = new GroupSortBy(parentFrame,true);
				
		speedMenuItems.add(slowestToolStripMenuItem);
		speedMenuItems.add(slowToolStripMenuItem);
		speedMenuItems.add(normalToolStripMenuItem);
		speedMenuItems.add(fastToolStripMenuItem);
		speedMenuItems.add(fasterToolStripMenuItem);
		speedMenuItems.add(fastestToolStripMenuItem);
		
		alertWindow.addMouseListener(
			new MouseListener(){

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						// The selected view row is converted to a model row because sorting can
						// make the two orders differ.
						int row = alertWindow.convertRowIndexToModel(alertWindow.getSelectedRow());
						RowData rowData = alertsTableModel.getRow(row);
						
						if(null != rowData){
							String symbol = rowData.getData().get("SYMBOL").toString();
							if(null != alertPair && symbol != null)
								alertPair.getWindowMaster().fireSymbolLinkingListener(symbol);
						}
					}
				}//mouseClicked

				@Override
				public void mousePressed(MouseEvent e) {
				}//mousePressed

				@Override
				public void mouseReleased(MouseEvent e) {
				}//mouseReleased

				@Override
				public void mouseEntered(MouseEvent e) {
				}//mouseEntered

				@Override
				public void mouseExited(MouseEvent e) {
				}//mouseExited
			});

		// Just before the menu shows, this selects the row under the click, sets the graphical
		// indicator item for the clicked column, relabels the time frame items and lets the window
		// master add items for the clicked symbol.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				String symbol = null;
				
				if(popupMenu.getInvoker() instanceof JTable) {
					JTable invoker = (JTable)popupMenu.getInvoker();
					// The click point is read from the client property "popupTriggerLocation" of
					// the invoking table.
					Point p = (Point)invoker.getClientProperty("popupTriggerLocation");
					int row = alertWindow.rowAtPoint(p);
					RowData rowData = alertsTableModel.getRow(row);

					if(null != rowData){
						alertWindow.setRowSelectionInterval(row, row);
					}
					
					symbol = processGraphicMenuItem(p);
				}
				else {
					graphicalIndicatorToolStripMenuItem.setEnabled(false);
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				}
				
				updateTimeFrameMenuItems();
				
				if(null != alertPair)
					alertPair.getWindowMaster().firePopupListener(popupMenu, symbol);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
			
		});
		addPopupMenuItems();
		
		// Runs last because setConfiguration ends in updateGuiFromState, which uses the menu items
		// created by addPopupMenuItems.
		setConfiguration(config);
	}//AlertPanel

	
	//This should only be called on the GUI dispatch thread.
	//  Either from the constructor or from a mouse or keyboard event.
	public final void setConfiguration(String config) {
		// Stops any current stream or history and empties the table before the new source starts,
		// so rows of two strategies never mix.
		clearOldData();

		if(null == config) {
			config = "";
		}
		this.config = config;

		if (!"".equals(config)) {
			//The string is not null and not empty.
			streamingAlerts = connectionMaster.getStreamingAlertsManager().getAlerts(config);
			// Callbacks are set before start, so no event from the new source is lost.
			streamingAlerts.setCallbacks(this);
			streamingAlerts.start();
		}
		updateGuiFromState();
	}

	String getConfig() {
		return config;
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {
        // Colors a cell in priority order: selected row, then recent row, then the alert type's
        // bullish, bearish or neutral colors. An unknown type only gets an orange background.
        // Exceptions are logged and the component is returned as it is.
        int rowIndex = -2;
		try {
			// The renderer gets a view row, but the model is indexed by model row, which differs
			// once sorting reorders the view.
			rowIndex = alertWindow.convertRowIndexToModel(row);
			if(rowIndex == -2){
				return null;
			}

			RowData data = alertsTableModel.getRow(rowIndex);

			//Is this row selected?
			boolean rowIsSelected = alertWindow.isRowSelected(row);

			String alertType = data.getAsString("TYPE");

			if(null == component){
				return null;
			}

			if(rowIsSelected){
				//This row is selected.
				component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
				component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
			}
			else if(data.isRecent()){
				//This row is recent.
				component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
				component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
			}
			else{
				//This row is neither selected nor recent; color it by alert type.
				switch (generalInfo.getAlertColor(alertType)) {
					case Bullish:
						component.setForeground(alertWindow.getAlertColors().getBullishFg());
						component.setBackground(alertWindow.getAlertColors().getBullishBg());
						break;

					case Bearish:
						component.setForeground(alertWindow.getAlertColors().getBearishFg());
						component.setBackground(alertWindow.getAlertColors().getBearishBg());
						break;

					case Neutral:
						component.setForeground(alertWindow.getAlertColors().getNeutralFg());
						component.setBackground(alertWindow.getAlertColors().getNeutralBg());
						break;

					default:
						component.setBackground(Color.ORANGE);
				}
			}
		} //try
		catch (Exception e){
			logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
		}
		return component;
	}


	private JPopupMenu popupMenu = new JPopupMenu();
	private JMenuItem configureToolStripMenuItem = null;
	private JMenuItem collaborateToolStripMenuItem = null;
	private JCheckBoxMenuItem liveToolStripMenuItem = null;
	private JMenuItem moreToolStripMenuItem = null;
	private JMenuItem timeFrameToolStripMenuItem = null;
	private JCheckBoxMenuItem todayTimeFrameToolStripMenuItem = null;
	private JCheckBoxMenuItem yesterdayTimeFrameToolStripMenuItem = null;
	private JMenuItem settingsToolStripMenuItem = null;
	
	private JMenu viewModeMenu = null;
	private JMenu saveMenu = null;
	
	private JCheckBoxMenuItem newestFirstToolStripMenuItem = null;
	private JCheckBoxMenuItem groupAndSortByToolStripMenuItem = null;
	private JCheckBoxMenuItem dontRepeatForToolStripMenuItem = null;
	private JMenuItem  clearToolStripMenuItem = null;
	private JMenuItem selectColorsToolStripMenuItem = null;
	private JMenuItem  resizeColumnsToolStripMenuItem = null;
	private JCheckBoxMenuItem  textHeadersToolStripMenuItem = null;
	private JMenuItem graphicalIndicatorToolStripMenuItem = null;
	private JCheckBoxMenuItem slowestToolStripMenuItem =null;
	private JCheckBoxMenuItem slowToolStripMenuItem = null;
	private JCheckBoxMenuItem normalToolStripMenuItem = null;
	private JCheckBoxMenuItem fastToolStripMenuItem = null;
	private JCheckBoxMenuItem fasterToolStripMenuItem = null;
	private JCheckBoxMenuItem fastestToolStripMenuItem = null;
	private JMenuItem runOddsMakerToolStripMenuItem = null;
	private JMenuItem saveToCloudToolStripMenuItem = null;
	private JMenuItem saveContentsToolStripMenuItem = null;
	private JMenuItem debuggingForDave =null;
	private JMenuItem sendTestRowDataMenuItem = null; 
	
	JPopupMenu getPopup(){
		return popupMenu;
	}
	
	/**
	 * Change the text on the history time frame menu items.
	 * Before the pre-market and on weekends they refer to the last and previous
	 * trading days instead of today and yesterday.
	 */
	private void updateTimeFrameMenuItems(){
		// Called each time the popup is about to show, so the labels follow the clock. For
		// example, Saturday at 15:00 gives "Last Trading Day" and "Previous Trading Day".
		if (isPriorToPreMarket()||isTheWeekend()){
			todayTimeFrameToolStripMenuItem.setText("Last Trading Day");
			yesterdayTimeFrameToolStripMenuItem.setText("Previous Trading Day");
		}else{
			todayTimeFrameToolStripMenuItem.setText("Today");
			yesterdayTimeFrameToolStripMenuItem.setText("Yesterday");	
		}
	}
	
	private boolean isTheWeekend(){
		// Uses the user's preferred time zone rather than the machine's, like every date check in
		// this panel.
		Calendar now = Environment.getInstance().getCalendarInPreferredTimeZone();
		return ((now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY));
	}
	
	private boolean isPriorToPreMarket(){
		Calendar now = Environment.getInstance().getCalendarInPreferredTimeZone();
		int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		// Covers hours 0 to 7, so 07:59 counts as before the pre-market and 08:00 does not.
		return (hourOfDay >= 0 && hourOfDay  < 8);
	}
	
	
	/**
	 * Builds the context menu of the AlertPanel and attaches it to the table and the scroll pane.
	 */
	private void addPopupMenuItems() {
		debuggingForDave = new JMenuItem("Dump rowdatas");
		debuggingForDave.addActionListener(this);
		
		sendTestRowDataMenuItem = new JMenuItem("Send Test Rowdata");
		sendTestRowDataMenuItem.addActionListener(this);
		
		configureToolStripMenuItem = new JMenuItem("Configure...");
		configureToolStripMenuItem.addActionListener(this);
		popupMenu.add(configureToolStripMenuItem);
		
		collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
		collaborateToolStripMenuItem.addActionListener(this);
		popupMenu.add(collaborateToolStripMenuItem);

		// Add history ----------------------------------------------------------------------------
		JMenu historyMenuFolder = new JMenu("History");
		// Real Time starts checked because the panel starts on live alerts.
		liveToolStripMenuItem = new JCheckBoxMenuItem("Real Time", true);
		liveToolStripMenuItem.addActionListener(this);
		todayTimeFrameToolStripMenuItem = new JCheckBoxMenuItem("Today", false);
		todayTimeFrameToolStripMenuItem.addActionListener(this);
		yesterdayTimeFrameToolStripMenuItem = new JCheckBoxMenuItem("Yesterday", false);
		yesterdayTimeFrameToolStripMenuItem.addActionListener(this);
		
		moreToolStripMenuItem = new JMenuItem("More");
		moreToolStripMenuItem.addActionListener(this);
		timeFrameToolStripMenuItem = new JMenuItem("Time Frame...");
		timeFrameToolStripMenuItem.addActionListener(this);
		historyMenuFolder.add(liveToolStripMenuItem);
		historyMenuFolder.add(todayTimeFrameToolStripMenuItem);
		historyMenuFolder.add(yesterdayTimeFrameToolStripMenuItem);
		historyMenuFolder.add(moreToolStripMenuItem);
		historyMenuFolder.add(timeFrameToolStripMenuItem);				
		popupMenu.add(historyMenuFolder);

		settingsToolStripMenuItem = new JMenuItem("Settings...");
		settingsToolStripMenuItem.addActionListener(this);
		popupMenu.add(settingsToolStripMenuItem);

		popupMenu.add(AutoFactory.getConnectionMenuItem());
		popupMenu.addSeparator();
		clearToolStripMenuItem = new JMenuItem("Clear");
		clearToolStripMenuItem.addActionListener(this);
		popupMenu.add(clearToolStripMenuItem);
		selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
		selectColorsToolStripMenuItem.addActionListener(this);
		popupMenu.add(selectColorsToolStripMenuItem);
		
		// View Mode menu ---------------------------------------------------------------------------------
		viewModeMenu = new JMenu("View Mode");
		// Newest First starts checked, matching sortingEnabled starting false.
		newestFirstToolStripMenuItem = new JCheckBoxMenuItem("Newest First");
		newestFirstToolStripMenuItem.setSelected(true);
		newestFirstToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(newestFirstToolStripMenuItem);
		groupAndSortByToolStripMenuItem = new JCheckBoxMenuItem("Group and Sort By...");
		groupAndSortByToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(groupAndSortByToolStripMenuItem);
		dontRepeatForToolStripMenuItem = new JCheckBoxMenuItem("Don't Repeat For...");
		// Mirrors inNoRepeatMode, which is false until restore or the no-repeat dialog changes it.
		dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
		dontRepeatForToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(dontRepeatForToolStripMenuItem);
		popupMenu.add(viewModeMenu);
		//--------------------------------------------------------
		
		resizeColumnsToolStripMenuItem = new JMenuItem("Resize Columns");
		resizeColumnsToolStripMenuItem.addActionListener(this);
		popupMenu.add(resizeColumnsToolStripMenuItem);
		textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
		textHeadersToolStripMenuItem.setSelected(textHeaders);
		textHeadersToolStripMenuItem.addActionListener(this);
		popupMenu.add(textHeadersToolStripMenuItem);
		graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");
		graphicalIndicatorToolStripMenuItem.addActionListener(this);
		popupMenu.add(graphicalIndicatorToolStripMenuItem);
		JMenu speedMenu = new JMenu("Speed");
		slowestToolStripMenuItem = new JCheckBoxMenuItem("Slowest");
		slowestToolStripMenuItem.addActionListener(this);
		speedMenu.add(slowestToolStripMenuItem);
		slowToolStripMenuItem = new JCheckBoxMenuItem("Slow");
		slowToolStripMenuItem.addActionListener(this);
		speedMenu.add(slowToolStripMenuItem);
		normalToolStripMenuItem = new JCheckBoxMenuItem("Normal");
		normalToolStripMenuItem.setSelected(true);
		normalToolStripMenuItem.addActionListener(this);
		speedMenu.add(normalToolStripMenuItem);

		fastToolStripMenuItem = new JCheckBoxMenuItem("Fast");
		fastToolStripMenuItem.setSelected(false);
		fastToolStripMenuItem.addActionListener(this);
		speedMenu.add(fastToolStripMenuItem);
		fasterToolStripMenuItem = new JCheckBoxMenuItem("Faster");
		fasterToolStripMenuItem.setSelected(false);
		fasterToolStripMenuItem.addActionListener(this);
		speedMenu.add(fasterToolStripMenuItem);
		fastestToolStripMenuItem = new JCheckBoxMenuItem("Fastest");
		fastestToolStripMenuItem.setSelected(false);
		fastestToolStripMenuItem.addActionListener(this);
		speedMenu.add(fastestToolStripMenuItem);

		
		popupMenu.addSeparator();

		runOddsMakerToolStripMenuItem = new JMenuItem("Backtest Strategy");
		runOddsMakerToolStripMenuItem.addActionListener(this);
		popupMenu.add(runOddsMakerToolStripMenuItem);

		popupMenu.addSeparator();
		
		saveMenu = new JMenu("Save...");
		saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
		saveToCloudToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveToCloudToolStripMenuItem);	
		saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
		saveContentsToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveContentsToolStripMenuItem);
		popupMenu.add(saveMenu);
		
		// The menu is attached to the scroll pane as well, so a right-click below the last row
		// still opens it. In that case the invoker is not a JTable.
		alertWindow.setComponentPopupMenu(popupMenu);
		scrollPane.setComponentPopupMenu(popupMenu);
	}//addPopupMenuItems

	//The window name reported by the current data source, or an empty string.
	private String getWindowNameFromData() {
		String result = null;

		// A live stream takes precedence over history when naming the window.
		if(null != streamingAlerts){
			result = streamingAlerts.getWindowName();
		}
		else if(null != history){
			result = history.getWindowName();
		}

		if(null == result){
			result = "";
		}

		return result;
	}//getWindowNameFromData

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each branch is picked by the identity of the menu item that fired. Dialogs opened here
		// are modal, except the backtest results dialog.
		if(e.getSource() instanceof JMenuItem){
			JMenuItem menuItem = (JMenuItem)e.getSource();

			if (menuItem == configureToolStripMenuItem) {
				final ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false, false, false, connectionMaster,
						ConfigWindowManager.ConfigurationType.ALERTS, config);
				configWindow.setLocationRelativeTo(this);
				// Records the current column widths and order before the strategy changes, so
				// applyListState can reapply them to the new columns.
				saveListState();
				configWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// Only on OK: switches to live with the new strategy, forces a column
						// reload and puts back the user's no-repeat choice.
						if (configWindow.getDialogResultOK()) {
							currentlyUsingHistory = false;
							String newConfig = configWindow.getAlertStrategy().makeConfigString();
							changingStrategy = true;
							setConfiguration(newConfig);
							if(currentConfigHistory!=null){
								currentConfigHistory.setConfig(newConfig);
							}
							symbolDelayTable.clear();
							inNoRepeatMode = previousNoRepeatModeSetting;
							dontRepeatForToolStripMenuItem.setEnabled(true);
							dontRepeatForToolStripMenuItem.setSelected(previousNoRepeatModeSetting);

						}
						configWindow.dispose();
					}
				});
				configWindow.setVisible(true);

				logger.debug("configureToolStripMenuItem selected");
			}//configureToolStripMenuItem
			else if (menuItem == liveToolStripMenuItem) {
				// Swing has already toggled the check mark before this runs, so unchecked means
				// the user asked for history.
				currentlyUsingHistory = !liveToolStripMenuItem.isSelected();
				if (!currentlyUsingHistory){
					enableLiveAlerts();  
				}
				else{
					enableHistory();
				}
			}//liveToolStripMenuItem
			else if (menuItem == debuggingForDave) {
				// Logs every row in the table at warn level, numbered from 0.
				int i = 0;
				for (RowData rowData : alertWindow.getRowDatas()){
					logger.warn("RowData Dump #" + i + " " + rowData);
					i++;
				}
				
			}//dump rowdatas
			else if (menuItem == sendTestRowDataMenuItem) {
				if (null == streamingAlerts) {
					logger.warn("Fake data not available at this time.");
				}
				else{
					List <RowData> rowDatas = new ArrayList<RowData>();
					
					// TIME is written as whole seconds since the epoch, in the same string form as
					// server times.
					long now = System.currentTimeMillis() / MILLISECONDS_IN_A_SECOND;
					
					RowData rowData = new RowData();
					rowData.getData().put("SYMBOL", "TEST");
					rowData.getData().put("c_D_Symbol", "TEST");
					rowData.getData().put("EXCHANGE", "NYSE");
					rowData.getData().put("TIME", String.valueOf(now));
					rowData.getData().put("c_D_Time", String.valueOf(now));
					lastTestRowDataId++;
					rowData.getData().put("DESCRIPTION", "Test description " + lastTestRowDataId);
					rowData.getData().put("ID", lastTestRowDataId);
					rowData.getData().put("TYPE", "HB");
					rowData.getData().put("c_D_Type", "HB");
					rowDatas.add(rowData);
					logger.warn("Sending test rowdata with id " +  lastTestRowDataId);
					streamingAlerts.sendRowData(rowDatas);
				}
			}//sendTestRowData
			else if (menuItem == moreToolStripMenuItem) {
				// This item is enabled only when history reports MoreAvailable, so history is not
				// null here. The same request is started again on an empty table.
				alertWindow.removeAllRows();
				history.start();
			}//moreToolStripMenuItem
			else if (menuItem == timeFrameToolStripMenuItem) {
				HistoryTimeFrame historyTimeFrame = new HistoryTimeFrame(parentFrame, true, config);
				historyTimeFrame.setLocationRelativeTo(this);
				historyTimeFrame.setVisible(true);
				int returnStatus = historyTimeFrame.getReturnStatus();
				// currentConfigHistory takes the dialog's setting whatever button closed it. Only
				// OK starts a new history request.
				currentConfigHistory = historyTimeFrame.getHistorySetting();

				if (returnStatus == HistoryTimeFrame.RET_OK){
					setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
					todayTimeFrameToolStripMenuItem.setSelected(false);
					yesterdayTimeFrameToolStripMenuItem.setSelected(false);
					// The live group/sort settings are backed up only once per history session.
					if (!groupSortBySaved){
						if (sortingEnabled){
							wasSortingEnabled = sortingEnabled;
						}
						saveGroupSortByData();
						groupSortBySaved = true;
					}
				}
			}//Time Frame...
			else if (menuItem == todayTimeFrameToolStripMenuItem){
				// Swing toggled the item before this handler runs, and this line toggles it back,
				// so the test below is true only if the item was unchecked before the click.
				// Clicking it when it is already checked leaves it checked and loads nothing.
				todayTimeFrameToolStripMenuItem.setSelected(!todayTimeFrameToolStripMenuItem.isSelected());
				if (todayTimeFrameToolStripMenuItem.isSelected()==false){
					Calendar startTime = Environment.getInstance().getCalendarInPreferredTimeZone();
					startTime.set(Calendar.HOUR_OF_DAY, 0); //sets first hour of day to midnight
					startTime.set(Calendar.MINUTE, 0); //sets first min of day
					startTime.set(Calendar.SECOND, 0); //sets first sec of day
					Calendar yesterdayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();
					// Both ends are midnights shifted back by whole days. On a Wednesday at 10:00,
					// the default -1 and 0 give a start of Thursday 00:00 and an end of Wednesday
					// 00:00, which bracket Wednesday. Saturday gives Saturday and Friday. Sunday,
					// and Monday before 08:00, both give Saturday and Friday too.
					int todayDaysBack = -1;
					int yesterdayDaysBack = 0;
					if (yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
						todayDaysBack = 0;
						yesterdayDaysBack = 1;
					}
					else if (yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
						todayDaysBack = 1;
						yesterdayDaysBack = 2;
					}
					else if ((yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) && isPriorToPreMarket()){//Monday from 00:00 to 07:59 in the preferred time zone
						todayDaysBack = 2;
						yesterdayDaysBack = 3;
					}
					else if (isPriorToPreMarket()){ //Tuesday-Friday from 00:00 to 07:59
						todayDaysBack = 0;
						yesterdayDaysBack = 1;
					}
					startTime.add(Calendar.DATE, -todayDaysBack);

					yesterdayMidnight.add(Calendar.DATE, -yesterdayDaysBack);
					yesterdayMidnight.set(Calendar.HOUR_OF_DAY, 0); //sets first hour of day to midnight
					yesterdayMidnight.set(Calendar.MINUTE, 0); //sets first min of day
					yesterdayMidnight.set(Calendar.SECOND, 0); //sets first sec of day
					todayTimeFrameToolStripMenuItem.setSelected(true);
					yesterdayTimeFrameToolStripMenuItem.setSelected(false);
					setConfigHistory(config, startTime.getTime(), yesterdayMidnight.getTime());
				}
			}//Today...
			else if (menuItem == yesterdayTimeFrameToolStripMenuItem){
				yesterdayTimeFrameToolStripMenuItem.setSelected(!yesterdayTimeFrameToolStripMenuItem.isSelected());
				if (yesterdayTimeFrameToolStripMenuItem.isSelected()==false){
					Calendar todayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();
					todayMidnight.set(Calendar.HOUR_OF_DAY, 0); //sets first hour of day to midnight
					todayMidnight.set(Calendar.MINUTE, 0); //sets first min of day
					todayMidnight.set(Calendar.SECOND, 0); //sets first sec of day
					Calendar yesterdayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();

					// Same scheme, one trading day earlier. On a Wednesday at 10:00, 0 and 1 give
					// Wednesday 00:00 and Tuesday 00:00. On Monday after 08:00, 2 and 3 give
					// Saturday and Friday. On Tuesday before 08:00, 3 and 4 also give Saturday and
					// Friday.
					int todayDaysBack=0;
					int yesterdayDaysBack=1;

					if (yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
						todayDaysBack = 1;
						yesterdayDaysBack = 2;
					}
					else if (yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
						todayDaysBack = 2;
						yesterdayDaysBack = 3;
					}
					else if ((yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY) && isPriorToPreMarket()){
						todayDaysBack = 3;
						yesterdayDaysBack = 4;
					}
					else if ((yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)){
						todayDaysBack = 2;
						yesterdayDaysBack = 3;
					}
					else if ((yesterdayMidnight.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY) && isPriorToPreMarket()){
						todayDaysBack = 3;
						yesterdayDaysBack = 4;
					}
					else if (isPriorToPreMarket()){ //Wednesday-Friday from 00:00 to 07:59
						todayDaysBack = 1;
						yesterdayDaysBack = 2;
					}

					todayMidnight.add(Calendar.DATE, -todayDaysBack);

					yesterdayMidnight.add(Calendar.DATE, -yesterdayDaysBack);
					yesterdayMidnight.set(Calendar.HOUR_OF_DAY, 0); //sets first hour of day to midnight
					yesterdayMidnight.set(Calendar.MINUTE, 0); //sets first min of day
					yesterdayMidnight.set(Calendar.SECOND, 0); //sets first sec of day
					todayTimeFrameToolStripMenuItem.setSelected(false);
					yesterdayTimeFrameToolStripMenuItem.setSelected(true);
					setConfigHistory(config, todayMidnight.getTime(), yesterdayMidnight.getTime());
				}
			}//Yesterday
			else if (menuItem == collaborateToolStripMenuItem) {
				CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
				collaborateForm.setConfig(this.config);
				collaborateForm.setLocationRelativeTo(this);
				collaborateForm.setVisible(true);
				int returnStatus = collaborateForm.getReturnStatus();

				// Only on OK does the edited strategy replace the current one, which restarts the
				// live stream.
				if (returnStatus == CollaborateForm.RET_OK) {
					setConfiguration(collaborateForm.getConfig());
				}
			}//collaborateToolStripMenuItem
			else if (menuItem == clearToolStripMenuItem) {
				// This item is enabled only while no history is loaded.
				alertWindow.removeAllRows();
			}//clearToolStripMenuItem
			else if (menuItem == resizeColumnsToolStripMenuItem) {
				alertWindow.sizeColumns();
			}//resizeColumnsToolStripMenuItem
			else if (menuItem == selectColorsToolStripMenuItem) {
				final AlertColorPicker form = AlertColorPicker.Find();
				form.setAlertColors(this.alertWindow.getAlertColors());
				form.setLocationRelativeTo(this);
				form.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						if (form.getDialogResultOK()) {
							alertWindow.setAlertColors(form.getAlertColors());
							// Fires a full table change so every cell goes through prepareRenderer
							// again with the new colors.
							alertsTableModel.fireTableDataChanged();
						}
					}
				});
				form.setVisible(true);
			}//selectColorsToolStripMenuItem
			else if (menuItem == textHeadersToolStripMenuItem) {
				// The state is tracked in the field and pushed back to the checkbox. The columns
				// are rebuilt with the new header style, then the sort column header is marked as
				// pressed again on the new headers.
				textHeaders = !textHeaders;
				this.textHeadersToolStripMenuItem.setSelected(textHeaders);
				refreshColumns();
				fixCellHeaders();
			}//textHeadersToolStripMenuItem
			else if (menuItem ==dontRepeatForToolStripMenuItem){
				NoRepeat noRepeat = new NoRepeat(parentFrame, true);
				noRepeat.setSymbolDelayEnabled(inNoRepeatMode);
				noRepeat.setTimeDelay(repeatInterval);
				noRepeat.setLocationRelativeTo(this);
				noRepeat.setVisible(true);

				// On OK the delay table is cleared and the live stream restarted. If history is
				// showing, that stream is replaced by a new history request over the same time
				// frame.
				if (noRepeat.getReturnStatus() == NoRepeat.RET_OK){
					inNoRepeatMode = noRepeat.getSymbolDelayEnabled();
					repeatInterval = noRepeat.getTimeDelay();
					dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
					this.symbolDelayTable.clear();
					setConfiguration(config);
					if (currentlyUsingHistory)
						setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
				}

				previousNoRepeatModeSetting = inNoRepeatMode;
				// Re-syncs the check mark with the field, because Swing toggled it on click
				// whatever the dialog returned.
				dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
			}//dontRepeatForToolStripMenuItem
			else if (menuItem == newestFirstToolStripMenuItem){
				// Same flip-back trick as the Today item. Only a click while sorting is on, with
				// the item unchecked, turns sorting off, reloads the data and leaves the item
				// checked.
				newestFirstToolStripMenuItem.setSelected(!newestFirstToolStripMenuItem.isSelected());
				if (newestFirstToolStripMenuItem.isSelected()==false){
					// While in history, wasSortingEnabled keeps the backed-up live value, so it is
					// only cleared when live.
					if (!currentlyUsingHistory)//This was probably set when user switched to History                         
						wasSortingEnabled = false;
					logger.info("Entered newestFirstToolStripMenuItem logic = " + newestFirstToolStripMenuItem.isSelected());
					newestFirstToolStripMenuItem.setSelected(true);
					sortingEnabled = false;
					groupAndSortByToolStripMenuItem.setSelected(false);
					dontRepeatForToolStripMenuItem.setEnabled(true);
					alertWindow.setSortingEnabled(false);
					alertWindow.applySortAndFilter();
					if (null != streamingAlerts){
						setConfiguration(config);                            
					}
					else if (null != history){                            
						alertWindow.removeAllRows();                            
						this.currentlyUsingHistory = true;
						enableHistory();
					}                        
				}//if
				fixCellHeaders();
			}//newestFirstToolStripMenuItem 
			else if (menuItem == groupAndSortByToolStripMenuItem){
				if (selectedSortColumnInfo == null){
					// When no sort column has been chosen yet, the dialog opens on the leftmost
					// visible column.
					TableColumn tableColumn = alertWindow.getColumnModel().getColumn(0);
					RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
					selectedSortColumnInfo = rowDataTableColumn.columnInfo;
				}
				createGroupSortByDialog(selectedSortColumnInfo);              
			}//groupAndSortByToolStripMenuItem       
			else if (menuItem == slowestToolStripMenuItem){
				fakeStreaming=true;
				this.streamingAlertIntervalMS=7368;
				mutualExcludeItems(slowestToolStripMenuItem);
			}//slowest 
			else if (menuItem ==slowToolStripMenuItem){
				fakeStreaming=true;
				this.streamingAlertIntervalMS=2714;
				mutualExcludeItems(slowToolStripMenuItem);
			}//slow
			else if (menuItem ==fastToolStripMenuItem){
				fakeStreaming=true;
				this.streamingAlertIntervalMS=368;
				mutualExcludeItems(fastToolStripMenuItem);
			}//fast
			else if (menuItem ==fasterToolStripMenuItem){
				fakeStreaming=true;
				this.streamingAlertIntervalMS=136;
				mutualExcludeItems(fasterToolStripMenuItem);
			}//faster
			else if (menuItem == fastestToolStripMenuItem){
				fakeStreaming=true;
				this.streamingAlertIntervalMS=50;
				mutualExcludeItems(fastestToolStripMenuItem);
			}//fastest
			else if (menuItem == normalToolStripMenuItem){
				fakeStreaming=false;
				mutualExcludeItems(normalToolStripMenuItem);
			}//normal
			else if (menuItem == runOddsMakerToolStripMenuItem) {
				// On OK the request is kept for next time and its entry condition is set to the
				// current strategy. The results open in a non-modal dialog owned by the frame that
				// holds this panel.
				OddsMakerConfig oddsMakerConfig = new OddsMakerConfig(parentFrame,true, connectionMaster, config, oddsMakerName);
				oddsMakerConfig.setOddsMakerRequest(oddsMakerRequest); //passes in OddsMakerRequest to OddsMakerConfig
				oddsMakerConfig.setLocationRelativeTo(this);
				oddsMakerConfig.setVisible(true);

				OddsMakerManager.OddsMakerRequest request = oddsMakerConfig.getReturnStatus() == OddsMakerConfig.RET_OK ? oddsMakerConfig.getOddsMakerRequest() : null;
				if (request != null){
					oddsMakerRequest =request;
					oddsMakerRequest.setEntryCondition(config);
					String windowName = getWindowNameFromData();
					JFrame topFrame = (JFrame)SwingUtilities.getWindowAncestor(this);
					OddsMakerResultsDialog oddsMakerResults = new OddsMakerResultsDialog(topFrame, false, oddsMakerRequest, connectionMaster, oddsMakerConfig, windowName);
					oddsMakerResults.setVisible(true);
				}
			}//runOddsMakerToolStripMenuItem
			else if (menuItem==settingsToolStripMenuItem){
				final WindowSettings settings = new WindowSettings(parentFrame, true, alertWindow, isInSoundMode, soundFile, ConfigWindowManager.ConfigurationType.ALERTS);
				settings.setLocationRelativeTo(this);
				settings.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// Sound settings change only on OK.
						if (settings.getDialogResultOK()){
							isInSoundMode =settings.getIsInSoundMode();
							soundFile = settings.getUsersSoundChoice();
						}
					}
				});

				settings.setVisible(true);
			}//settingsToolStripMenuItem
			else if(menuItem == saveContentsToolStripMenuItem) {
				String suggestedFilename = fileNameSavedContents;
				//If this is the first time we've done this, there is no
				//filename, so we suggest a new one based on the name of
				//this window.
				if(null == suggestedFilename){
					// The first save suggests the window name. Later saves suggest the name last
					// chosen.
					suggestedFilename = getWindowNameFromData();
				}
				fileNameSavedContents = SaveGridContent.createDialog(suggestedFilename, alertWindow, this);
			}//saveContentsToolStripMenuItem
			
		else if (menuItem== saveToCloudToolStripMenuItem){
			// updateWindowName disables this item in demo mode.
			SaveToCloud saveToCloud = new SaveToCloud(parentFrame, true, alertPair, getWindowNameFromData());
			saveToCloud.setLocationRelativeTo(this);
			saveToCloud.setVisible(true);
              
		}//Save to Cloud
		else if (menuItem== graphicalIndicatorToolStripMenuItem){
			popupMenu.getInvoker();
			JTable invoker = (JTable)popupMenu.getInvoker();
			Point p = (Point)invoker.getClientProperty("popupTriggerLocation");
			int column = alertWindow.columnAtPoint(p);

			TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);//this is that column currently displayed
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			// Swing has already toggled the item, so checked means show graphics and preferText
			// gets the opposite value. The click point is the one stored when the popup opened.
			rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
			
			alertWindow.invalidate();
			alertWindow.repaint();
			
			isGraphicalMode = rowDataTableColumn.getPreferText();
		}//graphicalIndicatorToolStripMenuItem
		
	}//if JMenuItem
	}//actionPerformed

	/**
	 * Copies the dialog's current values, not the selected* fields, because the dialog is what
	 * restoreGroupSortByData writes back into.
	 */
	private void saveGroupSortByData(){
		selectedSortTypeBak = groupSortBy.getSortType();
		selectedSortColumnInfoBak = groupSortBy.getSortColumn();
		selectedGroupTypeBak = groupSortBy.getGroupType();
	}


	/**
	 * Puts the backed-up values into the dialog and turns table sorting back on. Called only when
	 * live sorting was on before history.
	 */
	private void restoreGroupSortByData(){        
		groupSortBy.setSortType(selectedSortTypeBak);
		groupSortBy.setSortColumn(selectedSortColumnInfoBak);
		groupSortBy.setGroupType(selectedGroupTypeBak);
		alertWindow.setSortingEnabled(true);
		alertWindow.applySortAndFilter();
	}

	private String processGraphicMenuItem(Point p){
		// Returns the symbol of the row under the point, or null. The graphical indicator item is
		// enabled only for columns whose graphics code is "%R" or "RBCone", and it is checked when
		// that column does not prefer text.
		int column = alertWindow.columnAtPoint(p);
		int row = alertWindow.convertRowIndexToModel(alertWindow.rowAtPoint(p));
		RowData rowData = alertsTableModel.getRow(row);

		String result;
		if(null == rowData) {
			result = null;
		}
		else {
			result = rowData.getAsString("SYMBOL", null);
		}

		// When the point is over no column, the symbol is returned and the item keeps its previous
		// state.
		if(column < 0) {
			return result;
		}
		
		TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
		if(tableColumn instanceof RowDataTableColumn) {
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
			if (columnInfo.getGraphics().equals("%R") || (columnInfo.getGraphics().equals("RBCone"))) {
				graphicalIndicatorToolStripMenuItem.setEnabled(true);
				if (rowDataTableColumn.getPreferText()) {
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				}
				else {
					graphicalIndicatorToolStripMenuItem.setSelected(true);
				}
			}
			else {
				graphicalIndicatorToolStripMenuItem.setEnabled(false);
				graphicalIndicatorToolStripMenuItem.setSelected(false);
			}//else
		}
		return result;
	}

	//Turn speed menu items on and off like radio items.  Only one item may be selected.
	private void mutualExcludeItems(JMenuItem menuItem){
		// Items are matched by their label, not by identity, so each speed item needs a unique
		// label.
		for (JMenuItem t:speedMenuItems){
			if (t.getText().equals(menuItem.getText()))
				t.setSelected(true);
			else
				t.setSelected(false);
		}
	}

	/**
	 * Switches to history with the default time frame.
	 * Call {@link #setConfigHistory(java.lang.String, java.util.Date, java.util.Date) setConfigHistory} 
	 * for more useful control of the history start and end.
	 */
	private void enableHistory(){
		liveToolStripMenuItem.setSelected(false);
		currentlyUsingHistory = true;        
		// Backs up the live sorting state and group/sort settings before history replaces them.
		wasSortingEnabled = sortingEnabled;
		saveGroupSortByData();
		groupSortBySaved = true;
		// currentConfigHistory gets the default time frame so later reruns have a frame. The
		// request itself is sent with null start and end times.
		currentConfigHistory = new HistoryTimeFrame().getHistorySetting(); //This will give us a default setting
		setConfigHistory(config, null, null); //Does not replace currentConfigHistory
	}//enableHistory

	/**
	 * Returns to the live config that was saved.
	 * Applied settings should remain on the live alerts
	 * back on the live config.
	 */
	private void enableLiveAlerts(){ 
		liveToolStripMenuItem.setSelected(true);
		todayTimeFrameToolStripMenuItem.setSelected(false);
		yesterdayTimeFrameToolStripMenuItem.setSelected(false);
		currentlyUsingHistory = false;
		// Each setConfiguration call below clears the table and restarts the stream with the
		// current strategy.
		setConfiguration(config);
		symbolDelayTable.clear();
		// The no-repeat item is disabled only by history or Keep Oldest. If it is disabled here,
		// the user's own choice is put back.
		if (!dontRepeatForToolStripMenuItem.isEnabled()){
			dontRepeatForToolStripMenuItem.setEnabled(true);
			inNoRepeatMode=previousNoRepeatModeSetting;
			dontRepeatForToolStripMenuItem.setSelected(previousNoRepeatModeSetting);
			if (inNoRepeatMode)
				setConfiguration(config);
		}//if
		groupSortBySaved = false;
		// Live sorting is turned back on, with the settings backed up when history started, only
		// if it was on before.
		if(wasSortingEnabled){                
			sortingEnabled = true;//Don't run GSB now, just need to set this so we can make the call to restoreGroupSortByData();               
			groupAndSortByToolStripMenuItem.setSelected(true);
			newestFirstToolStripMenuItem.setSelected(false);                                      
			restoreGroupSortByData();             
		}
		else {
			sortingEnabled = false;
			newestFirstToolStripMenuItem.setSelected(true);
			groupAndSortByToolStripMenuItem.setSelected(false);                                
		}		
		if (null != streamingAlerts){
			setConfiguration(config);
		}        
		// Keep Oldest and no-repeat are not used together. While sorting with Keep Oldest,
		// no-repeat is forced off and its item disabled.
		if (sortingEnabled && groupSortBy.getGroupType()== RowDataTable.GroupType.KeepOldest){
			inNoRepeatMode=false;
			dontRepeatForToolStripMenuItem.setEnabled(false);
			dontRepeatForToolStripMenuItem.setSelected(false);            
		}//if
		else if (groupSortBy.getGroupType()== RowDataTable.GroupType.KeepNewest){
			dontRepeatForToolStripMenuItem.setEnabled(true);        
		}//else if        
		else if ((groupSortBy.getGroupType()== RowDataTable.GroupType.KeepAll))
			dontRepeatForToolStripMenuItem.setEnabled(true);

	}//enableLiveAlerts
	void dispose(){
		clearOldData();
	}
	private void clearOldData() {
		// The source is stopped and its reference nulled, so any late callback from it fails the
		// sender test and is ignored.
		alertWindow.removeAllRows();
		if (null != streamingAlerts) {
			streamingAlerts.stop();
			streamingAlerts = null;
			queuedStreamingAlerts.clear();
		}
		if (null != history) {
			history.stop();
			history = null;
		}
		updateGuiFromState();
	}//clearOldData

	/**
	 * This is designed to be called at startup and after anything related to the form
	 * changes.
	 * If the history tab opens and then closes, this also needs to be called.
	 */
	private void updateGuiFromState() {
		// Menu state follows from which source exists. With no history, Real Time is checked and
		// Clear is enabled. More is enabled only when history reports MoreAvailable.
		liveToolStripMenuItem.setSelected(null == history);
		clearToolStripMenuItem.setEnabled(null == history);
		moreToolStripMenuItem.setEnabled(null != history && history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable);
		updateWindowName();
	}//updateGuiFromState

	/**
	 * Updates the title, see {@link #setTheTitle(java.lang.String) setTheTitle}.
	 */
	private void updateWindowName() {
		// Examples: history named "Scan" with more rows gives "History: Scan  (More available)".
		// An unnamed live stream gives "Alerts". A named live stream in demo mode gets the delay
		// notice appended.
		if (null != history) {
			//Showing history.
			{
				String result = "History";
				String userContribution = getWindowNameFromData();
				if (!"".equals(userContribution)) {
					result = result + ": ";
					result = result + userContribution;
				}
				if (history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable) {
					result = result + "  (More available)";
				} else if (history.getHistoryDisposition() == IHistory.HistoryDisposition.Working) {
					result = result + "  (Loading)";
				}
				setTheTitle(result);
			}
		} else if (null != streamingAlerts) {
			//Showing streaming alerts (also known as "live".)
			String currentWindowName = streamingAlerts.getWindowName();
			if (null == currentWindowName) {
				//Can this happen?
				setTheTitle("");
			} else if ("".equals(streamingAlerts.getWindowName())) {
				setTheTitle("Alerts");
			} else if (connectionMaster.getLoginManager().isDemo()) {
				setTheTitle(streamingAlerts.getWindowName() + " --DEMO Mode-All Data Delayed 20 Minutes");
				oddsMakerName = streamingAlerts.getWindowName();
				// Save To Cloud is disabled in demo mode and enabled again for a named live stream
				// outside it.
				saveToCloudToolStripMenuItem.setEnabled(false);
			} else {
				setTheTitle(streamingAlerts.getWindowName());
				oddsMakerName = streamingAlerts.getWindowName();
				saveToCloudToolStripMenuItem.setEnabled(true);
			}
		} else {
			setTheTitle("Alerts");
		}
		setTheTitle(getTheTitle());//Pushes the current title to the window master again.
	}//updateWindowName

	//This should only be called on the GUI dispatch thread.
	//  Either from the constructor or after the time frame popup menu returns a status of OK.
	public void setConfigHistory(String config, Date startTime, Date endTime) {
		clearOldData();
		// No-repeat is forced off and its item disabled while history is showing. The user's
		// choice stays in previousNoRepeatModeSetting.
		inNoRepeatMode = false;
		dontRepeatForToolStripMenuItem.setEnabled(false);
		dontRepeatForToolStripMenuItem.setSelected(false);
		// Kept so the group/sort dialog can rerun the same time frame after a group type change.
		currentHistoryStartTime = startTime;
		currentHistoryEndTime = endTime;
		this.config = config;
		
		HistoryManager.HistoryRequest r = new HistoryManager.HistoryRequest();
		r.setConfig(config);
		r.setStartTime(startTime);
		r.setEndTime(endTime);
		r.setMaxCount(null); // Show all records.
		history = connectionMaster.getHistoryManager().getHistory(r);
		// Callbacks are set before start, as in setConfiguration.
		history.setCallbacks(this);
		history.start();
	}//setConfigHistory
	private Date currentHistoryStartTime;
	private Date currentHistoryEndTime;
	
	@Override
	public void onHistoryData(final List<RowData> alerts, final IHistory sender) {
		//This is coming from a non GUI thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Execute this on GUI thread.
				if (sender == history) {
					for (RowData r : alerts) {
						if (inNoRepeatMode){
							if (shouldBeInserted(r))
								alertWindow.addRow(r);
						}//if
						else{
							alertWindow.addRow(r);
						}
					}//for
				}//if
			}//run
		});
	}//onHistoryData

	@Override
	public void onHistoryStatus(final IHistory sender) {
		//This is coming from a non GUI thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Execute this on GUI thread.
				if (sender == history) {
					if (null != history.getColumns()) {
						installNewColumns(history.getColumns());
					}
					updateGuiFromState();
					
					if (sortingEnabled && (history.getHistoryDisposition()!=IHistory.HistoryDisposition.Working) && ((history.getHistoryDisposition() == IHistory.HistoryDisposition.Done) || (history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable))) {                        
						selectedGroupType = groupSortBy.getGroupType();
						selectedSortColumnInfo = groupSortBy.getSortColumn();
						selectedSortType = groupSortBy.getSortType();
						updateGroupSortByData();
						doSorting();
						alertWindow.applySortAndFilter();
					}
					updateWindowName();
				}//if
			}//run
		});
	}//onHistoryStatus


	private void applyListState() {
		// Works in two passes. First it copies the saved widths to the matching columns, found by
		// internal code. Then it moves columns in ascending key order to positions 0, 1, 2 and so
		// on. Example: saved {0: Time, 1: Symbol} and view [Symbol, Time, Type] gives [Time,
		// Symbol, Type]. Columns with no saved state end up to the right.
		Enumeration<TableColumn> tableColumns = alertWindow.getRowDataTableColumnModel().getColumns();
		HashMap<String, RowDataTableColumn> columnsByInternalCode = new HashMap<String, RowDataTableColumn>();

		//Build a map that helps us find things by internal code.
		//Copy the column widths to the current list.
		while (tableColumns.hasMoreElements()) {
			RowDataTableColumn tableColumn = (RowDataTableColumn) tableColumns.nextElement();
			String internalCode = tableColumn.columnInfo.getInternalCode();
			columnsByInternalCode.put(internalCode, tableColumn);
			RowDataTableColumnState columnState = getColumnStateFromInternalCode(internalCode);
			if (null != columnState) {
				tableColumn.setWidth(columnState.getWidth());
			}
		}//while
		//Move the columns around based on the new ordering.
		Set st = columnStates.keySet();
		Iterator itr = st.iterator();
		int orderIndex = 0;
		while (itr.hasNext()) {
			Integer orderId = (Integer) itr.next();
			RowDataTableColumnState columnState = columnStates.get(orderId);
			RowDataTableColumn tableColumn = columnsByInternalCode.get(columnState.getInternalCode());

			// A saved state with no matching column is skipped without using up a position.
			if (null != tableColumn) {
				// The view index is looked up again for each move because earlier moves shift
				// positions.
				int viewIndex = alertWindow.convertColumnIndexToView(tableColumn.getModelIndex());
				logger.debug("Moving column " + columnState.getInternalCode() + " (" + viewIndex + ", " + tableColumn.getModelIndex() + ") to position " + orderIndex);
				alertWindow.getColumnModel().moveColumn(viewIndex, orderIndex);
				orderIndex++;
			}
		}
	}//applyListState

	/**
	 * A linear scan in key order that returns the first state with the given internal code, or
	 * null when none matches.
	 */
	private RowDataTableColumnState getColumnStateFromInternalCode(String internalCode) {
		Set st = columnStates.keySet();
		Iterator itr = st.iterator();
		while (itr.hasNext()) {
			Integer id = (Integer) itr.next();
			RowDataTableColumnState columnState = columnStates.get(id);
			if (internalCode.equals(columnState.getInternalCode())) {
				return columnState;
			}
		}//while
		return null;
	}

	private void saveListState() {
		TreeMap<Integer, RowDataTableColumnState> currentColumnStates = alertWindow.getColumnStatesInViewOrder();
		// An empty column set does not overwrite the saved layout. This keeps the layout when the
		// table has no columns, for example while they are being rebuilt.
		if (!currentColumnStates.isEmpty()) {
			this.columnStates = currentColumnStates;
		}
	}//saveListState

	/**
	 * Each column's own textHeader value, recorded the first time text headers are forced on. Keys
	 * are ColumnInfo objects, so the lookup relies on ColumnInfo equality.
	 */
	private final HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();
	/**
	 * Loads columns into the table.
	 */
	private void refreshColumns() {
		// Rebuilds every column from the columns list. It saves and reapplies the width and order,
		// applies the text header and graphics preferences, and reapplies sorting. An exception is
		// logged and can leave the table partly rebuilt.
		if(null != columns){
			logger.debug("In refresh columns and columns aren't null");
			try {
				saveListState();
				alertWindow.removeAllColumns();

				for (ColumnInfo column : columns) {
					if (textHeaders){
						if (!originallyIcon.containsKey(column)){
							originallyIcon.put(column, column.getTextHeader());
						}//if does not contain key
						column.setTextHeader(true);
					}//if
					else {
						// Columns never seen while text headers were on keep whatever header
						// setting they already had.
						if (originallyIcon.containsKey(column)){
							column.setTextHeader(originallyIcon.get(column));
						}//if does contain key					
					}//else
					RowDataTableColumnModel cModel = (RowDataTableColumnModel) alertWindow.getColumnModel();
					alertWindow.addColumn(column);
					RowDataTableColumn tc = cModel.getTableColumn(column);
					tc.setPreferText(isGraphicalMode);
				}//for
				applyListState();
				if (sortingEnabled) {
					updateGroupSortByData();
				}
				alertWindow.applySortAndFilter();

			} catch (Exception e) {
				logger.warn("Got exception in refreshColumns: ", e);
			}//catch
		}//if
		else {
			logger.warn("In refresh columns and columns are null");
		}//else
	}//refreshColumns

	/**
	 * Stores the new columns and reloads the table.
	 * Does nothing if new columns are the same as the old ones, unless the strategy is changing.
	 * Call {@link #refreshColumns() } if you want to redraw things from the columns
	 * list that's already saved.
	 */
	private void installNewColumns(final List<ColumnInfo> newColumns) {
		// Skips the rebuild when ColumnInfo.equal reports the lists as equal, unless a strategy
		// change forces a reload.
		if (ColumnInfo.equal(columns, newColumns) && !this.changingStrategy) {
			logger.info("Columns were the same");
		}
		else {
			logger.info("Columns were different - refreshing columns now");
			changingStrategy = false;

			columns = newColumns;
			refreshColumns();
		}
	}//installNewColumns

	

	@Override
	public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
		//This is coming from a non GUI thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Execute this on GUI thread.
				if (source == streamingAlerts) {
					newStreamingAlerts(data);
				}
			}
		});
	}//streamingAlertsData

	//This should only be called on the GUI dispatch thread.
	//Either from the constructor or from a mouse or keyboard event.
	private void newStreamingAlerts(List<RowData> data) {
		// In fake streaming mode the batch is only queued. Otherwise any queued rows are shown
		// first, in arrival order, ahead of the new batch.
		if (fakeStreaming){
			queuedStreamingAlerts.addAll(data);
			if (queuedStreamingAlerts.size()>0){
				int estimatedInputPeriod; //estimated time between now and when a new batch of message are sent.
				
				if (data.size()<35){
					estimatedInputPeriod = 1000;
				}//if
				else{
					estimatedInputPeriod = 2000;
				}//else
				
				Calendar queueFinish = Calendar.getInstance();
				queueFinish.add(Calendar.MILLISECOND, estimatedInputPeriod-100);
				
			}//if
		}//if
		else{
			if (queuedStreamingAlerts.size()>0){
				showStreamingAlerts(queuedStreamingAlerts);
				queuedStreamingAlerts.clear();
			}//if
			showStreamingAlerts(data);
		}//else		
	}//newStreamingAlerts

	
	private int getFirstDisplayedRowIndex() {
		// The model row at the top-left of the visible area.
		JViewport viewPort = scrollPane.getViewport();
		Point p = viewPort.getViewPosition();
		return alertWindow.convertRowIndexToModel(alertWindow.rowAtPoint(p));
	}

	private int getFirstDisplayedColumnIndex() {
		// Returns -1 when no column is at the viewport origin. showStreamingAlerts treats that as
		// "no columns yet".
		JViewport viewPort = scrollPane.getViewport();
		Point p = viewPort.getViewPosition();
		return alertWindow.columnAtPoint(p);
	}

	
	//Sorts a copy of the rows with the default row sorter.
	private List<RowData> sortRowsInitial(List<RowData> data) {
		// Sorts a copy, so the caller's list is left unchanged. deletionList(rows) compares only
		// neighbouring rows, so it finds only the duplicates this order puts side by side.
		List<RowData> sortedData = new ArrayList<RowData>();
		for (RowData r : data) {
			sortedData.add(r);
		}
		Collections.sort(sortedData, new RowDataRowSorter());
		return sortedData;
	}
	
	//Sorts a copy of the rows by the given column.
	//Quality and formatted columns keep their current order.
	private List<RowData> sortRows(List<RowData> rows, ColumnInfo sortColumnInfo, RowDataTable.SortType sortType) {
		List<RowData> sortedData = new ArrayList<RowData>();
		for (RowData r : rows) {
			sortedData.add(r);
		}
		
		// No sort column uses the flag form of RowDataRowSorter. Quality and formatted columns
		// come back in input order. Other columns are sorted ascending and reversed for
		// Descending.
		if(null == sortColumnInfo){
			Collections.sort(sortedData, new RowDataRowSorter(true));
		}
		else if ("D_Quality".equals(sortColumnInfo.getInternalCode()) || !"".equals(sortColumnInfo.getFormat())) {
			//These columns are not sorted here.
		}//else if
		else {           
			Collections.sort(sortedData, new RowDataRowSorter(sortColumnInfo));
			if (sortType == RowDataTable.SortType.Descending) {
				Collections.reverse(sortedData);
			}
		}//else
		return sortedData;
	}//sortRows
	
	
	//Finds the indexes in rows that have to go once the new data is merged, depending on the group type.
	private List<Integer> deletionList(List<RowData> rows, List<RowData> data) {
		// For each new row, compares TIME as numbers with every table row of the same symbol. The
		// first equal-time row found is kept and later equal ones are marked. KeepNewest marks the
		// older table row; otherwise the newer row is the one marked. Example, KeepNewest without
		// no-repeat: table [XYZ 200, XYZ 100] and new XYZ 200 gives [1].
		List<Integer> toDelete = new ArrayList<Integer>();
		
		if(selectedGroupType == RowDataTable.GroupType.KeepAll) {
			// Nothing to delete
			return toDelete;
		}
		
		for (RowData rowData : data) {                                              
			int matchIndex = 0;           
			boolean matchFound = false;           
			boolean deleteMatchedData = false;
			Double newRowDataTime = ServerFormats.tryParseDouble(rowData.getAsString("TIME"));
			
			// In no-repeat mode, the first time a symbol is seen its alert time is recorded here,
			// before the comparisons.
			if(inNoRepeatMode) {
				String symbol = rowData.getAsString("SYMBOL");
				Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
				if(!symbolDelayTable.containsKey(symbol)) {
					symbolDelayTable.put(symbol, time);
				}
			}//if
			
			for (RowData row : rows) {
				if (rowData.getAsString("SYMBOL").equals(row.getAsString("SYMBOL"))) {					
					Double rowDataTime = ServerFormats.tryParseDouble(row.getAsString("TIME"));
					
					if (Objects.equals(newRowDataTime, rowDataTime)){
						//Timestamps are equal.
						if (!matchFound) {                                
							matchIndex = rows.indexOf(row);	                        
							matchFound = true;
						}//if No Match found yet
						else {                            
							//Delete anything else                            
							toDelete.add(rows.indexOf(row));
						}//else    
					}//if                       
					else if (newRowDataTime > rowDataTime){	                          	                        
						// In no-repeat mode a KeepNewest deletion happens only if shouldBeInserted
						// accepts the new row, and that call also updates symbolDelayTable.
						if (selectedGroupType==RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData)){
							toDelete.add(rows.indexOf(row));
						}//if			
						else 
							if (selectedGroupType==RowDataTable.GroupType.KeepNewest && !inNoRepeatMode)
								toDelete.add(rows.indexOf(row));
							else
							deleteMatchedData = true;                     
					}//else if
				else{//the new row is older than this row
					if (selectedGroupType==RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData))
						deleteMatchedData=true;
					else 
						if (selectedGroupType==RowDataTable.GroupType.KeepNewest && !inNoRepeatMode)
							deleteMatchedData = true;
					else
						toDelete.add(rows.indexOf(row));
				}
				}
				
				// The equal-time match is marked when a row of the same symbol showed it should go
				// instead of the other row.
				if (deleteMatchedData && matchFound)
					toDelete.add(matchIndex);	
			
			}//for each row
		}//for each new row
		
		//This ensures there are no duplicates
		List<Integer> toReturn = new ArrayList<Integer>();
		for (Integer i : toDelete) {
			if (!toReturn.contains(i)) {
				toReturn.add(i);
			}
		}
		return toReturn;
	}//deletionList
	
	//Compares each row with the next one and marks one of them when both have the same symbol.
	private List<Integer> deletionList(List<RowData> rows) {
		// Compares each row with the next one. When both have the same symbol, KeepNewest marks
		// the older of the two and other non-KeepAll types mark the newer. With equal times,
		// KeepNewest marks the first and the others mark the second. Example, KeepNewest: [XYZ
		// 10:05, XYZ 10:00] marks index 1.
		List<Integer> toDelete = new ArrayList<Integer>();        
		
		if(selectedGroupType == RowDataTable.GroupType.KeepAll) {
			// Nothing to delete
			return toDelete;
		}
		
		for (RowData row : rows) {
			if (rows.indexOf(row)<rows.size()-1){                                
				RowData nextRow = rows.get(rows.indexOf(row)+1);
				String currentSymbol = row.getAsString("SYMBOL");
				String nextSymbol = nextRow.getAsString("SYMBOL");
				if (currentSymbol.equals(nextSymbol)){//if the next symbol is the same as current symbol
					Date currentTime = ServerFormats.decodeServerTime(row.getAsString("TIME"));
					Date nextTime = ServerFormats.decodeServerTime(nextRow.getAsString("TIME")) ;		                         
                       
					if (currentTime.getTime()>nextTime.getTime()){//the current row is newer than the next one                            
						if (selectedGroupType==RowDataTable.GroupType.KeepNewest)                                                                                                                    
							toDelete.add(rows.indexOf(nextRow));
                            
						else
							toDelete.add(rows.indexOf(row));    
					}//if current time is larger
					else 
						if(selectedGroupType==RowDataTable.GroupType.KeepNewest)
							toDelete.add(rows.indexOf(row));
						else
							toDelete.add(rows.indexOf(nextRow));
				}//if current symbol equal to next symbol
			}//if rows.indexOf(row)<rows.size()-1                    
		}//for
        
		List<Integer> toReturn = new ArrayList<Integer>();
		for (Integer i : toDelete){
			if (!toReturn.contains(i)){
				RowData rowData = rows.get(i);
				toReturn.add(i);
			}    
		}
		return toReturn;        
	}//deletionList
	
	//Returns the rows sorted, with duplicates of the same symbol removed according to the group type.
	private List<RowData> removeDuplicateData(List<RowData> data){
		// Returns a sorted copy of the input with the rows marked by deletionList(rows) removed.
		// Empty input gives an empty list.
		List<RowData> localData = new ArrayList<RowData>();
		List<RowData> sortedRows = new ArrayList<RowData>();
	
		for (RowData r : data) {
			localData.add(r); //Move data to local to modify.
		}//for
			if (localData.size() > 0) {		
				sortedRows = sortRowsInitial(localData);
				localData.clear();
				
				List<Integer> deletionList = deletionList(sortedRows);						
				if (deletionList.size() > 0) {
					// Removes from the highest index down, so earlier removals do not shift
					// indexes still to be removed.
					Collections.sort(deletionList, Collections.reverseOrder());
	
					for (Integer i : deletionList) {
						RowData rowData = sortedRows.get(i);
						rowData.getAsString("SYMBOL");
						
						sortedRows.remove(rowData);
					}//for             
				}//if         
			}//if num of rows > 0 	
		return sortedRows;
	}//removeDuplicateData
		
	/**
	 * Shows all of the supplied streaming alerts.
	 * This should only be called on the GUI dispatch thread.
	 * Either from the constructor or from a mouse or keyboard event.
	 */
	
	private void showStreamingAlerts(List<RowData> data) {  

		// The sorted path clears the recent flag on old rows, removes duplicates within the batch,
		// adds the batch marked recent, then removes duplicates across the whole table. The
		// unsorted path inserts each row unless no-repeat holds it back.
		notInRepeatList.clear();
		newlyProcessedList.clear();
		streamingAlertsComplete=false;
		try {
		boolean removedItems=false;

		// Nothing is shown until the table has columns. The finally block still resets
		// streamingAlertsComplete after this return.
		int firstColumn = getFirstDisplayedColumnIndex();
		if (firstColumn == -1) {
			//There are no columns yet.  Nothing can happen right now.
			return;
		}

		if (sortingEnabled && data.size()>0){        	 
			for (RowData r : alertWindow.getRowDatas()){
				r.setRecent(false);
			}//for
		
			// Duplicates inside the batch are removed first, so the cross-table pass below only
			// has to merge old and new rows.
			List<RowData> trimmedData = removeDuplicateData(data); //Gather duplicate data before new data is added
			
			for (RowData rowData : trimmedData) {

				rowData.setRecent(true);                    
				if (!inNoRepeatMode)
					notInRepeatList.add(rowData.getAsString("SYMBOL"));
				alertWindow.addRow(rowData);							
				if (isInSoundMode){
					Environment.playSound(soundFile);

				}
			}

			List<RowData> rows = alertWindow.getRowDatas();
			
			List<Integer> deletionList = deletionList(rows, trimmedData); //Gather duplicate data after new and old data is merged.

			if (deletionList.size() > 0) {
				// Indexes are removed from the highest to the lowest. Each row is
				// fetched from the live list before it is removed.
				Collections.sort(deletionList, Collections.reverseOrder());
				for (Integer i : deletionList) {
					RowData rowDataToRemove = alertWindow.getRowDatas().get(i);
					alertWindow.removeRow(rowDataToRemove);
				}//for deletions               
			}//removing rows portion if

		}//if sorting enabled
		else{//else of sorting enabled
			// Unsorted path. The delay table carries over from batch to batch, so no repeat
			// filtering also holds back a symbol shown in an earlier batch.
			for (RowData r:data){

				String symbol = r.getAsString("SYMBOL", "");                    

				// Rows without a symbol are never filtered. Other rows are filtered only in
				// no-repeat mode, through shouldBeInserted.
				if ("".equals(symbol) || !inNoRepeatMode || shouldBeInserted(r)) {			
					alertWindow.insertRow(r);

					if (isInSoundMode){
						Environment.playSound(soundFile);
					}//if sound mode
				}//if not skipped in no repeat mode
			}//for

			// After each unsorted batch, the selected* fields are re-read from the dialog so a
			// later switch to sorting starts from its values.
			selectedGroupType = groupSortBy.getGroupType();
			selectedSortColumnInfo = groupSortBy.getSortColumn();
			selectedSortType = groupSortBy.getSortType();
			if (alertWindow.getRowDatas().size()>0){
			}//if alertWindow is not zero
		}//else
		} finally {
			streamingAlertsComplete=true;
		}
	}//showStreamingAlerts

	/**
	 * One minute is 60 × 1000 = 60,000 ms. An interval of 5 therefore means 300,000 ms.
	 */
	private final int SECONDS_IN_A_MINUTE = 60;
	private final int MILLISECONDS_IN_A_SECOND = 1000;
	
	/**
	 * Determines whether a row may be shown in no repeat mode.
	 * A symbol is shown again only after repeatInterval minutes have passed since it was last shown.
	 */
	private boolean shouldBeInserted(RowData rowData){
		// The first sighting of a symbol records its time and is accepted. Example with an
		// interval of 5: XYZ at 10:00 is stored, 10:03 gives 180,000 < 300,000 and is rejected,
		// and 10:06 gives 360,000 and is accepted, moving the stored time to 10:06. Each call can
		// update the table, so a second call for the same row is rejected when the interval is
		// above 0.
		String symbol = rowData.getAsString("SYMBOL", "");
		Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
		if(!symbolDelayTable.containsKey(symbol)){
			symbolDelayTable.put(symbol, time);
		}//If symbol not in table
		else{          
			if (repeatInterval==0 || !inNoRepeatMode)
				return false;//Row does not meet timing criteria  
			Date tableTime = symbolDelayTable.get(symbol);
			long elapsedMilliseconds = time.getTime() - tableTime.getTime();
			if (elapsedMilliseconds < repeatInterval*SECONDS_IN_A_MINUTE*MILLISECONDS_IN_A_SECOND)
				return false;
			else
				symbolDelayTable.put(symbol, time); //Updates time in table when it is okay to insert        
		}
		return true;
	}//shouldBeInserted

	@Override
	public void streamingAlertsConfig(final IStreamingAlerts source) {
		//This is coming from a non GUI thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Execute this on GUI thread.
				if (source == streamingAlerts) {
					logger.debug("Received streamingAlertsConfig event.");
					config = source.getConfig();
					installNewColumns(source.getColumns());
					updateGuiFromState();
					restoreSortByIfNecessary();
					fixCellHeaders();
				}
			}
		});
	}//streamingAlertsConfig

	//************************************MouseListener et al******************************************************
	@Override
	public void mouseClicked(MouseEvent e) {		
		// Only a double-click on a header opens the dialog, with the clicked column as the sort
		// column.
		if (e.getClickCount() == 2) {
			int column = alertWindow.columnAtPoint(e.getPoint());
			TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
			if (tableColumn instanceof RowDataTableColumn) {
				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
				ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
				createGroupSortByDialog(columnInfo);
			}//if
		}//fire group and sort by mode
	}//mouseClicked

	//Input parameters: column to sort by
	private void createGroupSortByDialog(ColumnInfo columnInfo) {
		// The dialog is prefilled and shown modally. On OK, a group type change while sorting is
		// already on reloads the data from the source. Otherwise the rows in the table are
		// re-sorted in place. The check mark on Group and Sort By is synced with sortingEnabled at
		// the end, including on cancel.
		boolean clearData =false;
		
		this.groupSortBy.setColumns(columns);
		groupSortBy.setSortColumn(columnInfo); 
		groupSortBy.setSortType(selectedSortType);
		groupSortBy.setGroupType(selectedGroupType);		
		groupSortBy.setLocationRelativeTo(this);
		groupSortBy.setVisible(true);
		int returnStatus = groupSortBy.getReturnStatus();
		if (returnStatus == GroupSortBy.RET_OK) {        	
			this.needToRestoreSortBy = false;
			// The old group type is compared before updateGroupSortByData replaces
			// selectedGroupType with the dialog's value.
			if ((selectedGroupType != groupSortBy.getGroupType()) && (sortingEnabled)){            	
				clearData=true; 
			}        
			
			//Turn on/off appropriate menu items
			newestFirstToolStripMenuItem.setSelected(false);                                  
			groupAndSortByToolStripMenuItem.setSelected(true);          
			sortingEnabled = true;        
			if (null != streamingAlerts){
				if (clearData){ 
					updateGroupSortByData();                	
					this.sortingEnabled = true;
					setConfiguration(config);
				}//if                
				else{                	
					// The fake streaming flag and interval are saved here and put back after the
					// re-sort below.
					boolean savedFakeStreaming = fakeStreaming;
					int savedStreamingAlertIntervalMS = streamingAlertIntervalMS;
					fakeStreaming = true;                	
					streamingAlertIntervalMS = 7368;
					while(!streamingAlertsComplete)
                    {
                    }
					
					selectedSortColumnInfo = columnInfo;
					if (selectedSortType== RowDataTable.SortType.Descending)
						selectedSortType = RowDataTable.SortType.Ascending;
					else if (selectedSortType== RowDataTable.SortType.Ascending)
						selectedSortType = RowDataTable.SortType.Descending;	
					updateGroupSortByData();
					doSorting();
					fakeStreaming = savedFakeStreaming;
					streamingAlertIntervalMS = savedStreamingAlertIntervalMS;
				}//running live
				// Same rule as enableLiveAlerts: Keep Oldest forces no-repeat off and disables its
				// item.
				if (sortingEnabled && groupSortBy.getGroupType()== RowDataTable.GroupType.KeepOldest){
					inNoRepeatMode=false;
					dontRepeatForToolStripMenuItem.setEnabled(false);
					dontRepeatForToolStripMenuItem.setSelected(false);            
				}//if
				else if (groupSortBy.getGroupType()== RowDataTable.GroupType.KeepNewest){
					dontRepeatForToolStripMenuItem.setEnabled(true);        
				}//else if               
    
				doSorting();
				alertWindow.applySortAndFilter();
			}//if streaming section
			else if (null != history){
				if (clearData){ 
					updateGroupSortByData();   
					this.sortingEnabled = true;
					this.currentlyUsingHistory = true;
					alertWindow.removeAllRows();
					setConfigHistory(config, currentHistoryStartTime, currentHistoryEndTime);
				}//if
				else{						
					if ((history.getHistoryDisposition()!=IHistory.HistoryDisposition.Working) && 
							((history.getHistoryDisposition() == IHistory.HistoryDisposition.Done) ||
							 (history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable))){												
						updateGroupSortByData();	
						this.sortingEnabled = true;
						doSorting();
						alertWindow.applySortAndFilter();
					}//if
				}//running history
			}//else if history
		}//if return value is ok 
		groupAndSortByToolStripMenuItem.setSelected(sortingEnabled);
	}//createGroupSortByDialog

	private void updateGroupSortByData() {
		// Copies the dialog's sort column, direction and group type into the table and the
		// selected* fields, and turns table sorting on. The column index is null when the sort
		// column is not in the table.
		Integer columnIndex = getColumnIndex(groupSortBy.getSortColumn());
		selectedSortColumnInfo = groupSortBy.getSortColumn();
		alertWindow.setSortingColumnIndex(columnIndex);
		alertWindow.setSortType(groupSortBy.getSortType());   
		selectedGroupType = groupSortBy.getGroupType();
		selectedSortType = groupSortBy.getSortType();
		alertWindow.setSortingEnabled(true);
	}//updateGroupSortByData

	private void doSorting(){
		// Removes duplicate symbols, empties the table and adds the rows back in sort order. The
		// sort column header is then marked as pressed.
		List<RowData> trimmedRows = removeDuplicateData(alertWindow.getRowDatas());
		alertWindow.removeAllRows(); //Gets rid of all data so it can be added back in.
		
		if (trimmedRows.size() >0){			
			for (RowData row : sortRows(trimmedRows, selectedSortColumnInfo, selectedSortType)) {
				alertWindow.addRow(row); //After sorting, rows are added back in with duplicates removed.
			}
		}
		fixCellHeaders();
	}//doSorting
	
	private void fixCellHeaders() {
		// ***Marks the header of the sort column as pressed***
		for (ColumnInfo columnInfo : columns) {                
			if (newestFirstToolStripMenuItem.isSelected()) {
				updatePressState(columnInfo, false);                    
			}                
			else {
				if (selectedSortColumnInfo.getInternalCode().equals(columnInfo.getInternalCode())){                    
					updatePressState(columnInfo, true);
				}//if
				else{
					updatePressState(columnInfo, false);
				}//else
			}//else
		}//for  
	}//fixCellHeaders
	
	private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed){
		RowDataTableColumn tableColumn = ((RowDataTableColumnModel) alertWindow.getColumnModel()).getTableColumn(columnInfo);
		if (null != tableColumn) {
			TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
			// Only headers that are both an IconHeader and Depressible can show the pressed state.
			// Others are left alone.
			if (headerCellRenderer instanceof IconHeader ) {
				if (headerCellRenderer instanceof Depressible){
					Depressible header = (Depressible) headerCellRenderer;
					header.setIsPressed(needsToBePressed);
				}//if renderer is depressible
			}//if renderer is an instance of IconHeader
		}//if table column isn't null
	}//updatePressState

	private Integer getColumnIndex(ColumnInfo columnInfo){
		Integer columnIndex = null;
		// Returns the model index of the column showing that ColumnInfo, or null when the table
		// has no such column.
		RowDataTableColumn tableColumn = ((RowDataTableColumnModel) alertWindow.getColumnModel()).getTableColumn(columnInfo);
		if (null != tableColumn) {
			columnIndex = tableColumn.getModelIndex(); 
		}
		return columnIndex;
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	//*********************************Fields***************************************
	private String currentTitle = "";
	private RowDataTable alertWindow;
	private JScrollPane scrollPane;

	/**
	 * Stores the title and passes it to the window master.
	 * This should be called by {@link #updateWindowName()}.
	 * @param title the new title
	 */
	private void setTheTitle(String title){
		// The title is stored even when there is no window master to receive it.
		currentTitle = title;
		if(null != alertPair && null != alertPair.getWindowMaster()){
			alertPair.getWindowMaster().setWindowName(currentTitle);
		}
	}//setTheTitle

	/**
	 * Returns the current title.
	 * @return the title last set by {@link #setTheTitle(java.lang.String)}
	 */
	String getTheTitle(){
		return currentTitle;
	}//getTheTitle
	//**************************************************************************
	
	private void initComponents() {//GEN-BEGIN:initComponents

        // Puts the table in a scroll pane that fills the panel. The four-column placeholder model
        // is only what the table holds before the constructor calls setTableModel.
        scrollPane = new javax.swing.JScrollPane();
        alertWindow = new com.meldevik.util.RowDataTable();

        setLayout(new java.awt.BorderLayout());

        alertWindow.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        scrollPane.setViewportView(alertWindow);

        add(scrollPane, java.awt.BorderLayout.CENTER);
    }//GEN-END:initComponents

	//************************************SAVE LAYOUT*******************************************
	@Override
	public void SaveLayout(Element description) {
		// The order of steps matters here. While history is showing, SaveLayout writes the
		// backed-up live sort settings. It also puts them back into the dialog and into
		// inNoRepeatMode, so saving during history changes this panel's state.
		Element speeds = XmlHelper.newElement(description, "STREAMING");
		Element repeat = XmlHelper.newElement(description, "SYMBOL_REPEAT");
		
		description.setAttribute("CONFIG", config);
		alertWindow.getAlertColors().save(description, "COLORS");

		XmlHelper.setAttribute(speeds, "SLOWEST", slowestToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "SLOWER", slowToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "NORMAL", normalToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FAST", fastToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTER", fasterToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTEST", fastestToolStripMenuItem.isSelected());

		oddsMakerRequest.save(description);
		XmlHelper.setAttribute(description, "IN_SOUND_MODE", this.isInSoundMode);
		saveListState();
		Element columnsNode = XmlHelper.newElement(description, "COLUMNS");
		Element ordersElement = XmlHelper.newElement(columnsNode, "ORDER");
		Element statesElement = XmlHelper.newElement(columnsNode, "STATE");
		// Each visible column is written twice: its code under ORDER in view order, and its full
		// state under STATE. restore joins the two by code.
		for (int i = 0; i < alertWindow.getColumnCount(); i++) {
			Element orderElement = XmlHelper.newElement(ordersElement, "COLUMN");
			Element stateElement = XmlHelper.newElement(statesElement, "COLUMN");
			TableColumn col = alertWindow.getColumnModel().getColumn(i);
			RowDataTableColumn tableColumn = (RowDataTableColumn) col;
			RowDataTableColumnState columnState = new RowDataTableColumnState(tableColumn);
			XmlHelper.setAttribute(orderElement, "CODE", columnState.getInternalCode());
			columnState.saveTo(stateElement);
		}
		XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders);

		
		XmlHelper.setAttribute(description, "SORTING_ENABLED", sortingEnabled);
		
		//While showing history, save the live settings that were backed up.
		if (currentlyUsingHistory) {
			// Overwrites the SORTING_ENABLED value just written with the live value backed up
			// before history.
			XmlHelper.setAttribute(description, "SORTING_ENABLED", wasSortingEnabled);
			groupSortBy.setSortType(selectedSortTypeBak);
			groupSortBy.setSortColumn(selectedSortColumnInfoBak);
			groupSortBy.setGroupType(selectedGroupTypeBak);
			this.inNoRepeatMode = previousNoRepeatModeSetting;
		}
		groupSortBy.save(description);
		XmlHelper.setAttribute(repeat, "TIME_INTERVAL", repeatInterval);
		XmlHelper.setAttribute(repeat, "IS_CHECKED", inNoRepeatMode);
		
		Font cellFont = alertWindow.getFont();
		Font hdrFont = alertWindow.getTableHeader().getFont();
		
		Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
		XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);
		Element clFont = XmlHelper.newElement(description, "CELL_FONT");
		XmlHelper.setAttribute(clFont, "CELL", cellFont);
	}//SaveLayout

	//**************************************RESTORATION*********************************
	public void restore(Element description) {
		//The order of this code matters.
		// First the config string is loaded, which clears the table and restarts the streaming alerts.
		// After that the colors, fonts, column layout, repeat and group and sort by settings are restored.
		String newConfig = getConfigStringFromXml(description);
		// The config string has skip and quality parameters added from the saved column states.
		// The stream restarts before the layout is applied.
		setConfiguration(newConfig);
		this.textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);
		this.textHeadersToolStripMenuItem.setSelected(textHeaders);
		alertWindow.setAlertColors(AlertColors.load(XmlHelper.getChildElement(description, "COLORS")));

		Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");
		// A missing font element or attribute falls back to SansSerif, plain, 12. The header font
		// is also given to the table through setTheFont.
		Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER", new Font("SansSerif", Font.PLAIN, 12));
		alertWindow.setTheFont(f);	
		alertWindow.getTableHeader().setFont(f);

		Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
		Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL", new Font("SansSerif", Font.PLAIN, 12));
		alertWindow.setFont(cellFont);

		Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");

		Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");
		HashMap<String, RowDataTableColumnState> columnStateByInternalCode = new HashMap<String, RowDataTableColumnState>();
		for (Element node : XmlHelper.getChildElements(statesElement)) {
			if (null != node) {
				RowDataTableColumnState columnState = new RowDataTableColumnState(node);
				columnStateByInternalCode.put(columnState.getInternalCode(), columnState);
			}
		}//for

		// Keys are positions in ORDER. A code with no saved state still uses up a position, so
		// ORDER [Time, Q, Symbol] with no state for Q gives {0: Time, 2: Symbol}. applyListState
		// only needs the key order, so gaps do no harm.
		this.columnStates.clear();
		Element orderElement = XmlHelper.getChildElement(columnsElement, "ORDER");
		XmlHelper.getOuterXml(orderElement, false);
		int i = 0;
		for (Element node : XmlHelper.getChildElements(orderElement)) {
			String internalCode = XmlHelper.getStringAttribute(node, "CODE", "");
			if (!"".equals(internalCode)) {
				RowDataTableColumnState columnState = columnStateByInternalCode.get(internalCode);
				if (null != columnState) {
					columnStates.put(i, columnState);
				}
			}//if
			i++;
		}//for
		
		XmlHelper.getOuterXml(description, false);			
		Element repeat = XmlHelper.getChildElement(description, "SYMBOL_REPEAT");
		// A missing or unreadable repeat element leaves no-repeat off.
		try{
			this.repeatInterval = XmlHelper.getIntAttribute(repeat, "TIME_INTERVAL", repeatInterval);
			if( XmlHelper.getBooleanAttribute(repeat, "IS_CHECKED", false)){
				this.inNoRepeatMode = true;
				dontRepeatForToolStripMenuItem.setSelected(true);            
			}
			else{
				this.inNoRepeatMode = false;
				dontRepeatForToolStripMenuItem.setSelected(false);
			} 
		}
		catch (Exception e){
			this.inNoRepeatMode = false;
			dontRepeatForToolStripMenuItem.setSelected(false);
		}
		// Taken from the check mark just set, so it matches the restored no-repeat choice.
		previousNoRepeatModeSetting = dontRepeatForToolStripMenuItem.isSelected();

		this.sortingEnabled = XmlHelper.getBooleanAttribute(description, "SORTING_ENABLED", false);
		groupSortBy.load(description);
		
		Element groupSortByElement = XmlHelper.getChildElement(description, "GROUP_SORT_BY");
		// Each type falls back to its current value when the saved text is empty or unknown.
		selectedGroupType = RowDataTable.GroupType.fromString(XmlHelper.getStringAttribute(groupSortByElement, "GROUPTYPE", ""), selectedGroupType);
		selectedSortType = RowDataTable.SortType.fromString(XmlHelper.getStringAttribute(groupSortByElement, "SORTTYPE", ""), selectedSortType);
		importSortBy = XmlHelper.getStringAttribute(groupSortByElement, "SORTBY", "");
		
		if (!"".equals(importSortBy))
			needToRestoreSortBy = true;
		// The sort column is cleared here and resolved later by restoreSortByIfNecessary, once the
		// stream's columns arrive.
		selectedSortColumnInfo = null;
		if (sortingEnabled){
			groupAndSortByToolStripMenuItem.setSelected(true);
			newestFirstToolStripMenuItem.setSelected(false);                    
			
			if (selectedGroupType == RowDataTable.GroupType.KeepOldest){
				dontRepeatForToolStripMenuItem.setEnabled(false);
				dontRepeatForToolStripMenuItem.setSelected(false);
				inNoRepeatMode = false;
			}            
			alertWindow.applySortAndFilter();
		}
		else{
			groupAndSortByToolStripMenuItem.setSelected(false);
			newestFirstToolStripMenuItem.setSelected(true);
		}//else
		// A fresh request is loaded, so no backtest setting of the previous layout carries over.
		oddsMakerRequest = new OddsMakerManager.OddsMakerRequest();
		oddsMakerRequest.load(description);
	}//restore        
	
	private void restoreSortByIfNecessary(){
		// Runs once, after the first config event following restore. Old display names are mapped
		// to internal codes. An exact code match wins. Otherwise a column whose code equals the
		// saved name with "c_" removed is used, so "c_D_Time" falls back to the "D_Time" column.
		// The flag is cleared even when nothing matched.
		if(this.needToRestoreSortBy){
			//Translate old sort column names to internal codes.
			if ("Symbol".equals(importSortBy))
				importSortBy = "D_Symbol";
			else if ("Type".equals(importSortBy))
				importSortBy = "D_Type";
			else if ("Time".equals(importSortBy))
				importSortBy = "D_Time";
			else if ("Description".equals(importSortBy))
				importSortBy = "D_Desc";
			else if ("Quality".equals(importSortBy))
				importSortBy = "D_Quality";

			ColumnInfo oldSortCodeImport = null;
			for (ColumnInfo columnInfo : columns){
				if (importSortBy.equals(columnInfo.getInternalCode())){
					selectedSortColumnInfo = columnInfo;                            
					groupSortBy.setSortColumn(columnInfo);
					updateGroupSortByData();
					break;
				}
				else if (importSortBy.replace("c_", "").equals(columnInfo.getInternalCode())){
					oldSortCodeImport = columnInfo;
				}
			}//for columninfo : columns
			
			this.needToRestoreSortBy = false;
			if (selectedSortColumnInfo==null)
				selectedSortColumnInfo = oldSortCodeImport;
		}
	}//restoreSortByIfNecessary
	
	private String getConfigStringFromXml(Element description) {
		//Builds the config string from the Xml, adding &skipN= for hidden default columns
		//and &add_quality=1 when the quality column is visible.
		String newConfig = XmlHelper.getStringAttribute(description, "CONFIG", null);
		// Example: CONFIG "abc" with Time hidden and Quality visible gives
		// "abc&skip0=Time&add_quality=1". Each hidden default column takes the next skip number,
		// starting at 0.
		StringBuilder builder = new StringBuilder(newConfig);
		boolean addQuality = false;
		int skipColumnsCount = 0;
		Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
		Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

		for (Element node : XmlHelper.getChildElements(statesElement)) {
			String code = XmlHelper.getStringAttribute(node, "CODE", "");
			if (XmlHelper.getBooleanAttribute(node, "VISIBLE", false) && (("Quality".equals(code))) ) {
				addQuality=true;
			}//if
			else if(!XmlHelper.getBooleanAttribute(node, "VISIBLE", false) && 
					(("Symbol".equals(code)) || ("Type".equals(code)) ||
							("Time".equals(code)) || ("Description".equals(code)))){
				//Skip these default columns when they aren't visible
				builder.append("&skip");
				builder.append(skipColumnsCount);
				builder.append("=");
				builder.append(code);
				skipColumnsCount++;
			}//else if skip columns
		}//for
		
		if (addQuality){
			builder.append("&add_quality=1");
		}
		return builder.toString();
	}//getConfigStringFromXml
	
	@Override
	public String WindowType() {
		// The type name written for this window when layouts are saved.
		return "ALERTS";
	}
}//AlertPanel
