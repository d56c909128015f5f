package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ITopList;
import com.meldevik.data.RowData;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.Depressible;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableColumnState;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.SaveGridContent;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public final class TopListPanel
        extends JPanel
        implements ITopList.Callbacks, ActionListener, RowDataTable.Customizer,
        ConfigWindowManager.IConfigWindowManagerCallback, ISaveLayout {

    /**
     * Used for logging messages from the object.
     */
    private static final Logger logger = Logger
            .getLogger(RowDataTable.class.getName());
    private ITopList topListData = null;
    ConnectionMaster connectionMaster;
    String config = "";
    RowDataTableModel topListTableModel = new RowDataTableModel();
    GradientColorChooser gradientColorChooser;
    private JFrame parentFrame = null;

    /**
     * The object that creates and receives the TopListStrategy.
     */
    private ConfigWindowManager configWindowManager;

    /**
     * The saved state of each column, keyed by internal code. It is used to
     * restore the column widths when the columns are rebuilt.
     */
    private HashMap<String, RowDataTableColumnState> columnStates = new HashMap<String, RowDataTableColumnState>();
    /**
     * A temporary reference to save the current columns in the list
     */
    private List<ColumnInfo> columns = null;
    /**
     * The original text header setting of each column, remembered so that it
     * can be restored when text headers are switched off.
     */
    private final HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();
    /**
     * true if the columns should be displayed in text form rather than icon form
     */
    private boolean textHeaders = true;
    private Color lafForeGroundColor = null;
    private Color textFrozenColor = new Color(30, 142, 255);
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem configureToolStripMenuItem = null;
    private JMenuItem collaborateToolStripMenuItem = null;
    private JMenuItem selectColorsToolStripMenuItem = null;
    private JMenuItem timeFrameToolStripMenuItem = null;
    private JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
    private JCheckBoxMenuItem graphicalIndicatorToolStripMenuItem = null;
    private JCheckBoxMenuItem freezeToolStripMenuItem = null;
    private JMenu saveMenu = null;
    private JMenuItem saveToCloudToolStripMenuItem = null;
    private JMenuItem saveContentsToolStripMenuItem = null;
    private JMenuItem settingsToolStripMenuItem = null;
    private boolean isGraphicalMode;
    private String fileNameSavedContents = null;
    
    /**
     * The settings that we are currently using for this TopList.
     */
    private ConfigWindowManager.TopListStrategy topListStrategy;
    
    /**
     * The pair that links this TopList with the other windows of its symbol
     * linking group.
     */
    private final TopListPair topListPair;

    JPopupMenu getPopup() {
        return popupMenu;
    }

    public TopListPanel(final ConnectionMaster connectionMaster,
            final String config,
            final TopListPair topListPair) {
        
        this.topListPair = topListPair;
        
        initComponents();
        // The root is looked up while the panel is still being built. Dialogs use it as their
        // owner, and when no frame is found it stays null.
        parentFrame = (JFrame) SwingUtilities.getRoot(this);
        this.config = config;
        this.connectionMaster = connectionMaster;
        // The look-and-feel foreground is captured so the header can be reset from the frozen
        // color later.
        lafForeGroundColor = getForeground();

        topListWindow.setFillsViewportHeight(true); // fill entire container with table
        topListWindow.setTableModel(topListTableModel, this);
        topListWindow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        topListWindow.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // A double click links the selected row's symbol to the other windows of the pair.
                // The view index is converted to a model index first, because the table can be
                // sorted.
                if (e.getClickCount() == 2) {
                    int row = topListWindow.convertRowIndexToModel(topListWindow.getSelectedRow());
                    final RowData rowData = topListTableModel.getRow(row);
                    if (null != rowData) {
                        final String symbol = rowData.getData().get("symbol").toString();
                        if (null != topListPair && symbol != null) {
                            topListPair.getWindowMaster().fireSymbolLinkingListener(symbol);
                        }
                    }
                }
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
        });

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                String symbol = null;
                
                if (popupMenu.getInvoker() instanceof JTable) {
                    JTable invoker = (JTable) popupMenu.getInvoker();
                    // The trigger point is read from a client property on the invoking table.
                    // Right-clicking a row selects it first, so the popup acts on the row under
                    // the pointer.
                    Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
                    int row = topListWindow.rowAtPoint(p);
                    RowData rowData = topListTableModel.getRow(row);
                    if (null != rowData) {
                        topListWindow.setRowSelectionInterval(row, row);
                    }
                    symbol = processGraphicMenuItem(p);
                } else {
                    graphicalIndicatorToolStripMenuItem.setEnabled(false);
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                }
                // Other windows in the linking group may add their own items to this popup. The
                // symbol is null when the click was not on a row.
                if (null != topListPair) {
                    topListPair.getWindowMaster()
                    .firePopupListener(popupMenu, symbol);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        gradientColorChooser = new GradientColorChooser();
        // The colors are loaded before any rows can arrive, because the renderer asks the chooser
        // for every cell.
        gradientColorChooser.loadColors();
        addPopupMenuItems();
        // The strategy load and the data start run independently, so the strategy may still be
        // unset when the first data arrives.
        setConfiguration(config);
    }

    private void setStrategy(String configString) {
        
        // A manager still loading from an earlier call is abandoned so that its onLoaded cannot
        // overwrite the newer strategy.
        if (configWindowManager != null) {
            configWindowManager.abandon();
        }
        configWindowManager = new ConfigWindowManager();
        configWindowManager.loadFromServer(connectionMaster,
                ConfigWindowManager.ConfigurationType.TOP_LIST,
                this,
                configString);
    }
    
    @Override
    public void onLoaded(final ConfigWindowManager configurationWindowManager){
        // The strategy is built on the Swing thread. The manager is abandoned once the settings
        // have been copied out.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                topListStrategy = new ConfigWindowManager.TopListStrategy(configurationWindowManager.getCurrentSettings());
                configurationWindowManager.abandon();
            }
        });
    }

    private void setTextFrozenColor(Color color) {
        textFrozenColor = color;
    }

    private Color getTextFrozenColor() {
        return textFrozenColor;
    }

    /**
     * We might be about to go away. Notify any helper objects.
     */
    void dispose() {
        clearConfiguration();
    }

    /**
     * Stop and drop the current top list data, if any.
     */
    private void clearConfiguration() {
        if (null != topListData) {
            topListData.stop();
            topListData = null;
        }
    }
    
    /**
     * Set configuration - loads a TopList with the given config string.
     */
    public void setConfiguration(String config) {

        // The previous top list is stopped before a new one is fetched, so at most one list sends
        // callbacks to this panel. Callbacks are registered before start so that no early data is
        // missed.
        clearConfiguration();
        this.config = config;
        // History edits this strategy, so it must follow every new configuration.
        setStrategy(config);
        topListData = connectionMaster.getTopListManager().getTopList(config);
        topListData.setCallbacks(this);
        //clear existing rows
        topListWindow.removeAllRows();
        topListData.start();
    }

    String getConfig() {

        return this.config;
    }

    /**
     * Add items to the popup menu. The popup menu section of the topList window
     * references these.
     */
    private void addPopupMenuItems() {
        configureToolStripMenuItem = new JMenuItem("Configure...");
        configureToolStripMenuItem.addActionListener(this);
        this.popupMenu.add(configureToolStripMenuItem);

        collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
        collaborateToolStripMenuItem.addActionListener(this);
        popupMenu.add(collaborateToolStripMenuItem);
        
        timeFrameToolStripMenuItem = new JMenuItem("History...");
        timeFrameToolStripMenuItem.addActionListener(this);
        popupMenu.add(timeFrameToolStripMenuItem);

        settingsToolStripMenuItem = new JMenuItem("Settings...");
        settingsToolStripMenuItem.addActionListener(this);
        popupMenu.add(settingsToolStripMenuItem);

        popupMenu.add(AutoFactory.getConnectionMenuItem());
        popupMenu.addSeparator();

        selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
        selectColorsToolStripMenuItem.addActionListener(this);
        popupMenu.add(selectColorsToolStripMenuItem);

        textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
        textHeadersToolStripMenuItem.setSelected(textHeaders);
        textHeadersToolStripMenuItem.addActionListener(this);
        popupMenu.add(textHeadersToolStripMenuItem);

        graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");
        graphicalIndicatorToolStripMenuItem.addActionListener(this);
        popupMenu.add(graphicalIndicatorToolStripMenuItem);

        freezeToolStripMenuItem = new JCheckBoxMenuItem("Freeze", false);
        freezeToolStripMenuItem.addActionListener(this);
        popupMenu.add(freezeToolStripMenuItem);
        popupMenu.addSeparator();

        saveMenu = new JMenu("Save...");
        saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
        saveToCloudToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveToCloudToolStripMenuItem);

        saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
        saveContentsToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveContentsToolStripMenuItem);

        popupMenu.add(saveMenu);

        // The same menu is attached to the scroll pane so that a right click below the last row
        // still opens it.
        topListWindow.setComponentPopupMenu(popupMenu);
        scrollPane.setComponentPopupMenu(popupMenu);
    }

    /**
     * The user right clicked on an item. This may have explicitly been the
     * graphical indicator item, or just generally the popup menu.
     * At any rate, enable the item if it is appropriate for the
     * selected column.
     * 
     * @param p the point right clicked on.
     * @return the symbol of the row at that point, or null.
     */
    private String processGraphicMenuItem(Point p) {
        String symbol = null;
        final int column = topListWindow.columnAtPoint(p);
        int row = topListWindow.convertRowIndexToModel(topListWindow.rowAtPoint(p));
        RowData rowData = topListTableModel.getRow(row);
        if (null == rowData) {
            symbol = null;
        } else 
            symbol = rowData.getAsString("symbol", null);
        // A click outside any column still returns the row's symbol but leaves the graphical item
        // in its previous state.
        if (column < 0) {
            return symbol;
        }
        TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);

        // Yes we are clicking on a column, and get the
        // columnInfo from it
        if (tableColumn instanceof RowDataTableColumn) {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
            final ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
            // Only columns whose graphics code is %R or RBCone offer the graphical indicator. The
            // check mark shows the inverse of the column's prefer-text flag.
            if (columnInfo.getGraphics().equals("%R") || columnInfo.getGraphics().equals("RBCone")) {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                if (rowDataTableColumn.getPreferText() == true) {
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                } else {
                    graphicalIndicatorToolStripMenuItem.setSelected(true);
                }
            } else {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }
        return symbol;
    }

    private JScrollPane scrollPane;
    private RowDataTable topListWindow;

    private void initComponents() {

        scrollPane = new JScrollPane();
        topListWindow = new RowDataTable();

        setLayout(new BorderLayout());

        // This placeholder model is replaced when setTableModel installs the row data model in the
        // constructor.
        topListWindow.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        scrollPane.setViewportView(topListWindow);

        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem) e.getSource();
            if (menuItem == configureToolStripMenuItem) {

                // pops up the 'Configure TopList' dialog
                final ConfigWindow configWindow =
                        new ConfigWindow(parentFrame, true, false, false, false, connectionMaster,
                        ConfigWindowManager.ConfigurationType.TOP_LIST, config);
                configWindow.setLocationRelativeTo(this);
                // Widths are saved before the dialog opens. A new configuration usually brings a
                // new column list, and this lets the columns the lists share keep their width.
                saveListState();
                configWindow.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        // The new strategy and configuration are applied only when the dialog ends
                        // with OK, and the dialog is disposed in every case.
                        if (configWindow.getDialogResultOK()) {
                            
                            // User hit OK, so retrieve the new configuration strategy
                            // from the Configuration Dialog, and apply it.
                            topListStrategy = configWindow.getTopListStrategy();
                            String newConfig = configWindow.getTopListStrategy().makeConfigString();
                            setConfiguration(newConfig);
                        }
                        configWindow.dispose();
                    }
                });
                configWindow.setVisible(true);
                logger.debug("configureToolStripMenuItem selected");
            } else if (menuItem == collaborateToolStripMenuItem) {
                // pops up the 'Collaborate' dialog
                final CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
                collaborateForm.setConfig(config);
                collaborateForm.setLocationRelativeTo(this);
                collaborateForm.setVisible(true);
                // A return status of 1 means the collaborate dialog supplied a configuration to
                // load.
                int returnStatus = collaborateForm.getReturnStatus();
                if (returnStatus == CollaborateForm.RET_OK) {
                    setConfiguration(collaborateForm.getConfig());
                }
            } else if (menuItem == timeFrameToolStripMenuItem) {
                // pops up the 'History' dialog
                final TopListHistory tHistory = new TopListHistory(parentFrame, true, topListStrategy);
                tHistory.setLocationRelativeTo(this);
                tHistory.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        
                        if (tHistory.getDialogResultOK()) {
                            
                            // User hit OK, so retrieve the the new History strategy
                            // and apply it.
                            topListStrategy = tHistory.getTopListStrategy();
                            String newConfig = topListStrategy.makeConfigString();
                            setConfiguration(newConfig);
                        }
                        tHistory.dispose();
                    }
                });
                tHistory.setVisible(true);
            } else if (menuItem == settingsToolStripMenuItem) {
                // pops up the 'Windows Settings' dialog
                final WindowSettings settings = new WindowSettings(parentFrame,
                        true,
                        topListWindow,
                        false,
                        null,
                        ConfigWindowManager.ConfigurationType.TOP_LIST);
                settings.setLocationRelativeTo(this);
                settings.setVisible(true);
            } else if (menuItem == freezeToolStripMenuItem) {
                // Freeze has been selected
                if (freezeToolStripMenuItem.isSelected() == true) {
                    // Freezing stops the data feed but keeps the rows already shown. Column widths
                    // are saved before the model is marked frozen and the columns are rebuilt.
                    // Configure and Collaborate are disabled because either would call
                    // setConfiguration and restart the feed.
                    saveListState();
                    topListData.stop();
                    TableModel t = topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(true);
                    refreshColumns();
                    // The header color is the only visible sign that the data is frozen.
                    // Unfreezing resets it to the look-and-feel foreground captured in the
                    // constructor.
                    topListWindow.getTableHeader().setForeground(getTextFrozenColor());
                    configureToolStripMenuItem.setEnabled(false);
                    collaborateToolStripMenuItem.setEnabled(false);
                } else {
                    // Unfreezing stops the current top list, which History may have started
                    // while frozen. Clearing columns makes the next status callback treat its
                    // columns as new, so they are rebuilt.
                    clearConfiguration();
                    columns = null;
                    saveListState();
                    TableModel t = topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(false);
                    // This restarts the feed with the unchanged configuration string. The old rows
                    // are cleared and new data arrives through the callbacks.
                    setConfiguration(config);
                    topListWindow.getTableHeader().setForeground(lafForeGroundColor);
                    configureToolStripMenuItem.setEnabled(true);
                    collaborateToolStripMenuItem.setEnabled(true);
                }
                logger.debug("freezeToolStripMenuItem selected");
            } else if (menuItem == textHeadersToolStripMenuItem) {
                // Text header has been selected
                textHeaders = !textHeaders;
                textHeadersToolStripMenuItem.setSelected(textHeaders);

                //refresh the columns
                refreshColumns();
                fixCellHeaders();
            } else if (menuItem == graphicalIndicatorToolStripMenuItem) {
                popupMenu.getInvoker();
                JTable invoker = (JTable) popupMenu.getInvoker();
                Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
                int column = topListWindow.columnAtPoint(p);
                TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
                // Checked means draw the graphic, so the column prefers text when the item is
                // unchecked. The resulting flag is remembered and applied to all columns on the
                // next rebuild.
                rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
                topListWindow.invalidate();
                topListWindow.repaint();
                isGraphicalMode = rowDataTableColumn.getPreferText();
               
            } else if (menuItem == selectColorsToolStripMenuItem) {
                // pops up the 'Select Colors' dialog
                if (topListData != null) {
                    final TopListColorChooser chooser = new TopListColorChooser(parentFrame,
                            true,
                            connectionMaster,
                            config,
                            topListTableModel);
                    chooser.setLocationRelativeTo(this);
                    chooser.gradientColorChooser = gradientColorChooser;
                    chooser.columns = topListData.getTopListInfo().getColumns();
                    chooser.addWindowListener(new java.awt.event.WindowAdapter() {

                        @Override
                        public void windowClosing(java.awt.event.WindowEvent e) {
                            if (chooser.getDialogResultOK()) {
                                gradientColorChooser = chooser.getGradientColorChooser();
                            }
                            chooser.dispose();
                        }
                    });
                    chooser.setVisible(true);
                }
            } else if (menuItem == saveContentsToolStripMenuItem){
                // The last chosen file name is offered again. The window's short name is used only
                // the first time.
                String suggestedFilename = fileNameSavedContents;
                if (null == suggestedFilename) {
                    suggestedFilename = getShortWindowName();
                }
                fileNameSavedContents = SaveGridContent.createDialog(suggestedFilename, topListWindow, this);

            }else if (menuItem == saveToCloudToolStripMenuItem) {
                final SaveToCloud saveToCloud = new SaveToCloud(parentFrame, true, topListPair, getShortWindowName());
                saveToCloud.setLocationRelativeTo(this);
                saveToCloud.setVisible(true);
            }
        }
    }

    /**
     * Make sure the string only contains the following: dashes, underscores,
     * periods, letters, and numbers. Any character not in this set is replaced
     * by an underscore. This makes the string suitable for use as part of a
     * file name.
     * @param fileName either real file name or anything to show user.
     * @return a name suitable for writing on disk or a cloud based file.
     */
    private String quoteFilename(String fileName) {
        // Every character outside dash, underscore, period, ASCII letters and digits becomes one
        // underscore. For example, "Gap Up: 5%" becomes "Gap_Up__5_".
        final String regex = "[^-_.A-Za-z0-9]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);
        String quoted = matcher.replaceAll("_");
        return quoted;
    }

    /**
     * Colors a cell of the table. The colors come from the gradient color
     * chooser, and are overridden for selected and recent rows.
     * 
     * @param renderer
     * @param c
     * @param row
     * @param col
     * @return the colored component
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, Component c, int row, int col) {
    int rowIndex = -2;

        try {
            rowIndex = topListWindow.convertRowIndexToModel(row);
            if (rowIndex == -2) {
                return null;
            }

            // get the color data for this rowdata
            RowData data = topListTableModel.getRow(rowIndex);
            boolean rowIsSelected = topListWindow.isRowSelected(row);
            
            GradientColorChooser.ColorPair colorPair = gradientColorChooser.GetColors(data);
            if (colorPair != null) {
                c.setBackground(colorPair.background);
                c.setForeground(colorPair.foreground);
            }

            // Selected and recent rows get their own colors
            if (rowIsSelected) {
                c.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
                c.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
            } else if (data.isRecent()) {
                c.setForeground(Environment.getInstance().getRecentRowForegroundColor());
                c.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
            }
        } catch (GradientInfo.EmptyException ex) {
            logger.warn("no color data", ex);
        }

        return c;
    }

    @Override
    public void onTopListData(final List<RowData> rows, 
            final Date start, 
            final Date end, 
            final ITopList sender) {
        
        // Callbacks can arrive on a network thread, so all table changes are moved onto the Swing
        // thread. Each data message replaces every row rather than merging with the current ones.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                topListWindow.removeAllRows();
                topListWindow.addRows(rows);
                updateWindowName(start, end);
            }
        });
    }

    /**
     * Called when the topListData's status changes. The columns and the
     * window name are updated in the swing thread.
     * 
     * @param sender 
     */
    @Override
    public void onTopListStatus(final ITopList sender) {
        // Column changes and the window title are also applied on the Swing thread, in that order.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // A list stopped since this was queued is no longer ours.
                if (sender != topListData)
                    return;
                installNewColumns(sender.getTopListInfo().getColumns());
                updateWindowName(null, null);
            }
        });
    }
    private String windowName = "";

    String getWindowName() {
        return windowName;
    }
    
    private static String formatTime(final Date time) {
        return Environment.getInstance().getFormattedDateTime(time, "h:mm:ss");
    }
    
    /**
     * Update the name of the window. Notify the frame that contains 
     * this object. The frame will typically update its name. It
     * may ignore the notification.
     * @param start start of the time frame, or null
     * @param end end of the time frame, or null
     */
    private void updateWindowName(final Date start,
            final Date end) {
        final String shortName = getShortWindowName();
        final StringBuilder result
                = new StringBuilder(shortName);

        // The time range is added only when at least one end is known. For example, a start of
        // 9:30:00 and an end of 10:15:00 give "Name:  9:30:00 - 10:15:00".
        if (null != start || null != end) {
            result.append(":  ");
            if (null != start) {
                result.append(formatTime(start));
            }
            if (null != start && null != end) {
                result.append(" - ");
            }
            if (null != end) {
                result.append(formatTime(end));
            }
            // Add the date when the time frame lies before today.
            Date date = null == end ? start : end;
            Calendar midnight = Environment.getInstance().getCalendarInPreferredTimeZone();
            // Milliseconds are left as they are, so a time in the first second after midnight can
            // still count as before midnight.
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            if (date.compareTo(midnight.getTime()) < 0) {
            	Calendar toFormat = Environment.getInstance().getCalendarInPreferredTimeZone();
            	toFormat.setTime(date);
                result.append(String.format("  %d/%d/%d",
                        toFormat.get(Calendar.MONTH) + 1,
                        toFormat.get(Calendar.DAY_OF_MONTH),
                        toFormat.get(Calendar.YEAR)));
            }
        }
        // The full title is stored here. The frame receives both the full and the short name and
        // may use either.
        windowName = result.toString();
        if (null != topListPair) {
            topListPair.getWindowMaster().setWindowName(windowName, shortName);
        }
    }
    
    /**
     * This returns the empty string rather than null when there is no top list, no info or no
     * name, so callers can append to it or use it as a file name.
     */
    private String getShortWindowName() {
        String result = "";
        if (null != topListData) {
            final ITopList.TopListInfo info = topListData.getTopListInfo();
            if (null != info) {
                result = info.getWindowName();
            }
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Refresh all the columns in the TopList using
     *   the copy saved in the field
     * Note that this method contains call to Swing methods so should only be called from a Swing Thread
     */
    private void refreshColumns() {
        if (null != columns) {
            logger.debug("In refresh columns and columns aren't null");
            try {
                // All columns are removed and then re-added, so column order follows the columns
                // list rather than the user's dragged order. Widths are taken just before the
                // rebuild and re-applied afterwards by applyListState.
                saveListState();
                topListWindow.removeAllColumns();
                // Ensure the column icons are set correctly
                for (ColumnInfo column : columns) {
                    // When text headers are on, each column's own text-header flag is recorded
                    // once, the first time it is seen, and then forced to true. Turning text
                    // headers off restores that recorded flag. Columns never seen while text
                    // headers were on keep their current flag.
                    if (textHeaders) {
                        // if we're on text headers, set the flag, and save the
                        // original setting
                        if (!originallyIcon.containsKey(column)) {
                            originallyIcon.put(column, column.getTextHeader());
                        }
                        column.setTextHeader(true);
                    } else if (originallyIcon.containsKey(column)) {
                        column.setTextHeader(originallyIcon.get(column));
                    }

                    RowDataTableColumnModel cModel = (RowDataTableColumnModel) topListWindow.getColumnModel();

                    topListWindow.addColumn(column);
                    // The gradient chooser is given the full column list after each addition, so
                    // it always sees every column added so far.
                    gradientColorChooser.setColumnInfo(cModel.getAllColumns());
                    RowDataTableColumn tc = cModel.getTableColumn(column);

                    // Every rebuilt column takes the last value set through the graphical
                    // indicator item, so one column's choice spreads to all columns on the next
                    // refresh.
                    tc.setPreferText(isGraphicalMode);

                }
                applyListState();
            } catch (Exception e) {
                logger.warn("Got exception in refreshColumns: ",
                        e);
            }
        } else {
            logger.warn("In refresh columns and columns are null");
        }
    }

    /**
     * Make sure that any custom header renderering inside the table cells is
     * appropriate for the current mode of the column.
     */
    private void fixCellHeaders() {
        // This needs the installed column list and goes through every column in it.
        if (null == columns) {
            return;
        }
        for (ColumnInfo columnInfo : columns) {
            updatePressState(columnInfo, false);
        }
    }

    /**
     * Update the press state of the header corresponding to the column info - if this is
     * an icon header.
     * 
     * @param columnInfo
     * @param needsToBePressed 
     */
    private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed) {
        RowDataTableColumn tableColumn = ( (RowDataTableColumnModel) topListWindow.getColumnModel()).getTableColumn(columnInfo);
        if (null != tableColumn) {
            TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
            // Only renderers that are both icon headers and depressible track a pressed state, so
            // other header renderers are left alone.
            if (headerCellRenderer instanceof IconHeader &&
                    headerCellRenderer instanceof Depressible) {
                Depressible header = (Depressible) headerCellRenderer;
                header.setIsPressed(needsToBePressed);
            }
        }
    }
    
    /**
     * Install a new set of columns.  If they are different then update
     * the GUI else just skip it.
     * 
     * @param newColumns the list of columns
     */
    private void installNewColumns(final List<ColumnInfo> newColumns) {
        // A rebuild happens only when the column list differs from the last installed one. A
        // status update with unchanged columns keeps the current widths and header modes.
        if (!ColumnInfo.equal(columns, newColumns)) {
            logger.info("Columns were different or user changing strategy - refreshing columns now");
            // Keeping this list is what lets refreshColumns, fixCellHeaders and the text-header
            // toggle rebuild the table without asking the server again.
            columns = newColumns;
            refreshColumns();
        } else {
            logger.info("Columns were the same");
        }
    }

    /**
     * Resize the columns to the saved widths to give the user back some
     * semblance of their old screen layout. Note that this method must be
     * called from a Swing thread.
     */
    private void applyListState() {

        // Only columns that have a saved state for their internal code are resized. New columns
        // keep their default width.
        Enumeration<TableColumn> t = topListWindow.getRowDataTableColumnModel().getColumns();
        while (t.hasMoreElements()) {

            RowDataTableColumn tc = (RowDataTableColumn) t.nextElement();
            String internalCode = tc.columnInfo.getInternalCode();
            RowDataTableColumnState columnState = columnStates.get(internalCode);
            if (null != columnStates.get(internalCode)) {
                tc.setWidth(columnState.getWidth());
            }
        }
    }
    
    /**
     * Remember the current state of each column.
     */
    private void saveListState() {
        // The whole map is replaced by the current columns' states, so widths of columns not
        // currently shown are dropped. An empty table (before the columns arrive, as after a
        // restore) keeps the earlier saved widths.
        if (topListWindow.getColumnCount() > 0)
            columnStates = topListWindow.getRowDataTableColumnModel().getColumnState();
    }

    @Override
    public void SaveLayout(Element description) {

        // The configuration string is written without the skip or quality fields. restore adds
        // them again from the column states.
        description.setAttribute("CONFIG", this.getConfig());

        // Colors
        Element colors = XmlHelper.newElement(description, "COLORS");
        gradientColorChooser.save(colors);
        
        // Text headers flag
        XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders);

        // Fonts
        Font cellFont = topListWindow.getFont();
        Font hdrFont = topListWindow.getTableHeader().getFont();

        Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
        XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);

        Element clFont = XmlHelper.newElement(description, "CELL_FONT");
        XmlHelper.setAttribute(clFont, "CELL", cellFont);

        // Column state
        saveListState();
        Element columnsNode = XmlHelper.newElement(description, "COLUMNS");
        Element ordersElement = XmlHelper.newElement(columnsNode, "ORDER");
        Element statesElement = XmlHelper.newElement(columnsNode, "STATE");

        for (int i = 0; i < topListWindow.getColumnCount(); i++) {
            Element orderElement = XmlHelper.newElement(ordersElement, "COLUMN");
            Element stateElement = XmlHelper.newElement(statesElement, "COLUMN");
            TableColumn col = topListWindow.getColumnModel().getColumn(i);
            RowDataTableColumn tableColumn = (RowDataTableColumn) col;
            RowDataTableColumnState columnState = new RowDataTableColumnState(tableColumn);
            XmlHelper.setAttribute(orderElement, "CODE", columnState.getInternalCode());
            columnState.saveTo(stateElement);
        }
    }

    @Override
    public String WindowType() {
        // This type name is the key used to save and restore the window layout.
        return "TOP_LIST";
    }

    /**
     * Restore the layout from the saved description.
     */
    public void restore(Element description) {

        // The configuration is built from the saved XML, including the skip and quality fields,
        // and started before the other settings are read. Columns arriving later through
        // onTopListStatus are then sized from the column states restored below.
        String newConfig = getConfigStringFromXml(description);
        setConfiguration(newConfig);

        // The default here is false, while a new panel starts with text headers on.
        textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);

        //Colors
        gradientColorChooser.load(XmlHelper.getChildElement(description, "COLORS"));

        //Column states
        Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
        Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

        // The map is replaced entry by entry from the STATE children, so widths saved earlier in
        // this session do not survive a restore.
        columnStates.clear();
        for (Element node : XmlHelper.getChildElements(statesElement)) {
            if (null != node) {
                RowDataTableColumnState columnState = new RowDataTableColumnState(node);
                columnStates.put(columnState.getInternalCode(), columnState);
            }
        }
        
        // Fonts, with a default font when none is saved
        Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");
        // Both the table and its header take the HEADER font. The CELL font is applied afterwards
        // with setFont, so it becomes the table's font and the header keeps the HEADER font.
        Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER",
                        new Font("SansSerif", Font.PLAIN, 12));
        topListWindow.setTheFont(f);
        topListWindow.getTableHeader().setFont(f);
        
        Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
        Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL",
                           new Font("SansSerif", Font.PLAIN, 12));
        topListWindow.setFont(cellFont);
    }

    /**
     * Reads the configuration string from XML. A skip field is added for each
     * hidden Symbol, Type, Time or Description column, and add_quality is
     * added when the Quality column is visible.
     * @param description the window description from XML.
     * @return the TopList Configuration string from XML.
     */
    private String getConfigStringFromXml(Element description) {
        // The saved CONFIG attribute is the base string. Each hidden Symbol, Type, Time or
        // Description column adds a numbered skip field, and a visible Quality column adds
        // add_quality once. For example, with Symbol and Time hidden and Quality visible in that
        // order, "X" becomes "X&skip0=Symbol&skip1=Time&add_quality=1".
        final StringBuilder result = new StringBuilder(
                XmlHelper.getStringAttribute(description, "CONFIG", null));
        boolean addQuality = false;
        int skipColumnsCount = 0;

        Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
        Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

        for (Element node : XmlHelper.getChildElements(statesElement)) {
            String code = XmlHelper.getStringAttribute(node, "CODE", "");
            // A column with no VISIBLE attribute counts as hidden. It then adds a skip field if it
            // is one of the four named codes, and Quality is added only when VISIBLE is explicitly
            // true.
            if (XmlHelper.getBooleanAttribute(node, "VISIBLE", false)
                    && "Quality".equals(code)) {
                addQuality = true;
            } else if ( (!XmlHelper.getBooleanAttribute(node, "VISIBLE", false))
                    && ("Symbol".equals(code) 
                        || "Type".equals(code)
                        || "Time".equals(code)
                        || "Description".equals(code))) {
                // Skip indexes count from zero in the order the STATE children appear, so
                // reordering the saved states renumbers the skip fields.
                result.append("&skip");
                result.append(skipColumnsCount);
                result.append("=");
                result.append(code);
                skipColumnsCount++;
            }
        }
        if (addQuality) {
            result.append("&add_quality=1");
        }
        return result.toString();
    }
}
