package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.ColumnListState;
import com.meldevik.util.JMenuWithCheck;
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
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MultiStrategy extends javax.swing.JPanel implements RowDataTable.Customizer, ISaveLayout {

    /**
     * When true, streamingAlertsData also inserts rows whose HISTORICAL field is "1"; when false
     * those rows are skipped.
     */
    boolean debugAllowHistory = false;

    /**
     * Returns the name last pushed to the window master by refreshWindowName, so it includes any
     * "History:" prefix or default name rather than the user's base name.
     */
    String getWindowName() {
        return lastWindowName;
    }


    /**
     * Writes the layout as child elements of description: an empty MULTI_STRATEGY marker,
     * STRATEGIES, SYMBOL_REPEAT, COLUMNS with parallel ORDER and STATE lists, and the two font
     * elements. The window name attribute is left out when the base name is empty, and restore
     * then reads it back as "".
     */
    @Override
    public void SaveLayout(Element description) {
        XmlHelper.newElement(description, "MULTI_STRATEGY");
        Element strategies = XmlHelper.newElement(description, "STRATEGIES");
        Element repeat = XmlHelper.newElement(description, "SYMBOL_REPEAT");
        if (!baseWindowName.isEmpty()) {
            XmlHelper.setAttribute(description, "WINDOW_NAME", baseWindowName);
        }
        XmlHelper.setAttribute(description, "IN_SOUND_MODE", isInSoundMode);
        XmlHelper.setAttribute(description, "COLUMN_CONFIG", multiStrategyConfiguration.columnsConfig);
        Element _columnsNode = XmlHelper.newElement(description, "COLUMNS");
        Element _orderNode = XmlHelper.newElement(_columnsNode, "ORDER");
        Element _stateNode = XmlHelper.newElement(_columnsNode, "STATE");
        // i is the view position, so ORDER records the columns left to right; restore treats each
        // ORDER child's position as the target index for the column whose CODE it holds.
        for (int i = 0; i < rowDataTable.getColumnCount(); i++) {
            Element order = XmlHelper.newElement(_orderNode, "COLUMN");
            Element state = XmlHelper.newElement(_stateNode, "COLUMN");
            TableColumn col = rowDataTable.getColumnModel().getColumn(i);
            RowDataTableColumn tc = (RowDataTableColumn) col;
            RowDataTableColumnState rdtcs = new RowDataTableColumnState(tc);
            XmlHelper.setAttribute(order, "CODE", rdtcs.getInternalCode());
            rdtcs.saveTo(state);
        } //for i
        // Each config is written as held by the watcher, which already carries the shared column
        // part appended by replaceColumnData; a null name is simply not written and comes back as
        // "".
        for (int i = 0; i < multiStrategyConfiguration.getStrategies().size(); i++) {
            DataWatcher watcher = multiStrategyConfiguration.getStrategies().get(i);
            Element strat = XmlHelper.newElement(strategies, "STRATEGY");
            if (watcher.getName() != null) {
                XmlHelper.setAttribute(strat, "NAME", watcher.getName());
            }
            XmlHelper.setAttribute(strat, "CONFIG", watcher.getConfig());
            XmlHelper.setAttribute(strat, "FORECOLOR", watcher.getForeground());
            XmlHelper.setAttribute(strat, "BACKCOLOR", watcher.getBackground());
            XmlHelper.setAttribute(strat, "DISABLED", watcher.getDisabled());
        } //for i

        XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders);
        XmlHelper.setAttribute(repeat, "TIME_INTERVAL", repeatInterval);
        XmlHelper.setAttribute(repeat, "IS_CHECKED", inNoRepeatMode);
        Font cellFont = rowDataTable.getFont();
        Font hdrFont = rowDataTable.getTableHeader().getFont();
        Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
        XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);
        Element clFont = XmlHelper.newElement(description, "CELL_FONT");
        XmlHelper.setAttribute(clFont, "CELL", cellFont);

    }

    @Override
    public String WindowType() {
        return "MULTI_STRATEGY";
    }

    /**
     * Reads what SaveLayout wrote, falling back to defaults for each missing attribute or element.
     * Column order and widths are only stored in columnStates here; applyListState applies them
     * when refreshColumns runs. Existing strategies are stopped by removeAllStrategies before the
     * saved ones are created.
     */
    void restore(Element description) {
        textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);
        textHeadersCheckBox.setSelected(textHeaders);
        Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
        Element stateElement = XmlHelper.getChildElement(columnsElement, "STATE");
        HashMap<String, RowDataTableColumnState> columnStateByInternalCode = new HashMap<String, RowDataTableColumnState>();
        isInSoundMode = XmlHelper.getBooleanAttribute(description, "IN_SOUND_MODE", false);
        columnStates.clear();

        // STATE entries are indexed by internal code so ORDER can look them up; if two share a
        // code, the later one wins.
        for (Element node : XmlHelper.getChildElements(stateElement)) {
            if (null != node) {
                RowDataTableColumnState columnState = new RowDataTableColumnState(node);
                columnStateByInternalCode.put(columnState.getInternalCode(), columnState);
            }
        }
        columnStates.clear();
        Element orderElement = XmlHelper.getChildElement(columnsElement, "ORDER");
        // i advances for every ORDER child, even one with an empty CODE or no matching state, so
        // positions stay aligned with the saved view indexes; codes A, "", C map A to 0 and C to
        // 2.
        int i = 0;
        for (Element node : XmlHelper.getChildElements(orderElement)) {
            String internalCode = XmlHelper.getStringAttribute(node, "CODE", "");
            if (!"".equals(internalCode)) {
                RowDataTableColumnState columnState = columnStateByInternalCode.get(internalCode); //state defined in corresponded column elelent
                if (null != columnState) {
                    columnStates.put(i, columnState);
                }
            }
            i++;
        }
        Element repeat = XmlHelper.getChildElement(description, "SYMBOL_REPEAT");
        // If reading SYMBOL_REPEAT throws, no-repeat mode is turned off and repeatInterval keeps
        // the value it already had, 5 by default.
        try {
            repeatInterval = XmlHelper.getIntAttribute(repeat, "TIME_INTERVAL", repeatInterval);
            if (XmlHelper.getBooleanAttribute(repeat, "IS_CHECKED", false)) {
                inNoRepeatMode = true;
                dontRepeatForCheckBox.setSelected(true);
            } else {
                inNoRepeatMode = false;
                dontRepeatForCheckBox.setSelected(false);
            }
        } catch (Exception e) {
            inNoRepeatMode = false;
            dontRepeatForCheckBox.setSelected(false);
        }
        // Remembered so that switching from history back to Real Time can restore the checkbox,
        // since history mode forces it off.
        previousNoRepeatModeSetting = dontRepeatForCheckBox.isSelected();
        baseWindowName = XmlHelper.getStringAttribute(description, "WINDOW_NAME", "");
        refreshWindowName();
        multiStrategyConfiguration.removeAllStrategies();
        // columnsConfig is set before any watcher is created because each DataWatcher.setConfig
        // appends this string to the strategy's config through replaceColumnData.
        multiStrategyConfiguration.columnsConfig = XmlHelper.getStringAttribute(description, "COLUMN_CONFIG", "");

        Element strategyCollection = XmlHelper.getChildElement(description, "STRATEGIES");
        int strategyCount = 0;
        // Strategies with an empty CONFIG are skipped without a log; non-empty ones past
        // MAX_STRATEGIES (10) are logged and skipped. setConfig runs before setDisabled, so a
        // saved disabled strategy first starts streaming and is then torn down by
        // setDisabled(true), whose startData stops the subscription and only rewrites the columns.
        for (Element strategy : XmlHelper.getChildElements(strategyCollection)) {
            String config = XmlHelper.getStringAttribute(strategy, "CONFIG", "");
            if ((config.isEmpty() == false) && (strategyCount < MAX_STRATEGIES)) {
                DataWatcher dW = new DataWatcher();
                dW.setConfig(config);
                dW.setName(XmlHelper.getStringAttribute(strategy, "NAME", ""));
                dW.setForeground(XmlHelper.getColorAttribute(strategy, "FORECOLOR", Color.BLACK));
                dW.setBackground(XmlHelper.getColorAttribute(strategy, "BACKCOLOR", Color.WHITE));
                dW.setDisabled(XmlHelper.getBooleanAttribute(strategy, "DISABLED", false));
                multiStrategyConfiguration.getStrategies().add(dW);
                strategyCount++;
            } else {
                //ignore over limit
                if (config.isEmpty() == false) {
                    //place a log line on over-limit
                    logger.info("Multistrategy over limit ignoring: " + XmlHelper.getStringAttribute(strategy, "NAME", "(No Name)"));
                }
            }
        } //for each strategy

        // Both fonts default to 12 point plain sans serif when the element or attribute is
        // missing.
        Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");
        Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        rowDataTable.setTheFont(f);

        rowDataTable.getTableHeader().setFont(f);
        Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
        Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        rowDataTable.setFont(cellFont);
    }


    /**
     * Restores column widths and order in two passes. The first maps each internal code to its
     * column and sets widths from the column model's current state. The second moves each saved
     * column to its saved view index, skipping states whose column is gone or whose index is
     * beyond the current column count.
     */
    private void applyListState() {
        tableModel.getColumnModel().getColumnState();
        Enumeration<TableColumn> tableColumns = rowDataTable.getRowDataTableColumnModel().getColumns();
        HashMap<String, RowDataTableColumn> columnsByInternalCode = new HashMap<String, RowDataTableColumn>();

        while (tableColumns.hasMoreElements()) {
            RowDataTableColumn tableColumn = (RowDataTableColumn) tableColumns.nextElement();
            String internalCode = tableColumn.columnInfo.getInternalCode();
            columnsByInternalCode.put(internalCode, tableColumn);

            // Widths start from the table's current column state; saved ones are applied below.
            RowDataTableColumnState columnState = rowDataTable.getRowDataTableColumnModel().getColumnState().get(internalCode); //current state from the table
            if (null != columnState) {
                tableColumn.setWidth(columnState.getWidth());
            }
        }

        // columnStates is a TreeMap, so positions are visited in ascending order. For example,
        // saved order C, A over current view A, B, C: index 0 moves C from view 2 to 0 giving C,
        // A, B, then index 1 finds A already at view 1.
        Set st = columnStates.keySet();
        Iterator itr = st.iterator();
        while (itr.hasNext()) {
            Integer orderId = (Integer) itr.next();
            RowDataTableColumnState columnState = columnStates.get(orderId);
            RowDataTableColumn tableColumn = columnsByInternalCode.get(columnState.getInternalCode()); //the column, we orederize

            if (null != tableColumn && orderId < rowDataTable.getColumnCount()) {
                tableColumn.setWidth(columnState.getWidth());
                // The view index is recomputed from the model index for each move because earlier
                // moves shift the view positions of other columns.
                int viewIndex = rowDataTable.convertColumnIndexToView(tableColumn.getModelIndex());
                rowDataTable.getColumnModel().moveColumn(viewIndex, orderId);
                logger.debug("Moved column " + columnState.getInternalCode()
                             + " (" + viewIndex
                             + ", " + tableColumn.getModelIndex()
                             + ") to position " + orderId);
            }
        }
    }

    /**
     * Tracks whether the table shows live data, a history load in progress, or a completed history
     * load; refreshWindowName adds a prefix for the last two.
     */
    private enum HistoryModeEnum {

        Live, HistoryLoading, HistoryDone
    }

    private HistoryModeEnum historyMode = HistoryModeEnum.Live;
    /**
     * selectedStrategies counts the watchers asked for history and finished counts those that
     * reported Done or MoreAvailable; historyStatus shows the sorted result when the two are
     * equal.
     */
    private int selectedStrategies = 0;
    private int finished = 0;
    private boolean isInSoundMode = false;
    /**
     * Added to extraColumns by the constructor so the Columns dialog offers a "StrategyName"
     * column.
     */
    ConfigWindowManager.DisplayOnlyField strategyName = new ConfigWindowManager.DisplayOnlyField("StrategyName", "Strategy Name");
    /**
     * Chosen in the Settings dialog and played once for each live row inserted while isInSoundMode
     * is true.
     */
    private File soundFile;

    /**
     * The window name is recomputed only when the mode actually changes.
     */
    private void setHistoryMode(HistoryModeEnum value) {
        if (historyMode != value) {
            historyMode = value;
            refreshWindowName();
        }
    }

    /**
     * Builds the popup once; the Strategies submenu is rebuilt each time the popup opens so it
     * reflects the current list. The same popup is attached to both the scroll pane and the table.
     */
    private void initPopupMenu() {
        popupMenu.add(strategiesMenu);
        jScrollPane.setComponentPopupMenu(popupMenu);
        rowDataTable.setComponentPopupMenu(popupMenu);
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                String Symbol = null;
                // History and Delete All are disabled while there are no strategies.
                if (multiStrategyConfiguration.getStrategies().isEmpty()) {
                    historyMenu.setEnabled(false);
                    deleteAllMenuItem.setEnabled(false);
                } else {
                    historyMenu.setEnabled(true);
                    deleteAllMenuItem.setEnabled(true);
                }

                strategiesMenu.removeAll();
                for (DataWatcher watcher : multiStrategyConfiguration.getStrategies()) {
                    strategiesMenu.add(getConfigMenu(watcher));
                }

                // A trailing entry built with a null watcher creates a new strategy; it is
                // disabled once the list holds MAX_STRATEGIES (10).
                JMenu newStrategyMenu = getConfigMenu(null);
                if (multiStrategyConfiguration.getStrategies().size() >= MAX_STRATEGIES) {
                    newStrategyMenu.setEnabled(false);
                }
                newStrategyMenu.setText("(New Strategy)");
                strategiesMenu.add(newStrategyMenu);

                // Over the table, the click point comes from the table's popupTriggerLocation
                // client property; the row there is selected when it holds data, and
                // processGraphicMenuItem sets up the graphical item and returns that row's symbol.
                // Over the scroll pane the graphical item is disabled and unchecked and the symbol
                // stays null.
                if (popupMenu.getInvoker() instanceof JTable) {
                    JTable invoker = (JTable) popupMenu.getInvoker();
                    Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
                    int row = rowDataTable.rowAtPoint(p);
                    RowData rowData = tableModel.getRow(row);
                    if (null != rowData) {
                        rowDataTable.setRowSelectionInterval(row, row);
                    }
                    Symbol = processGraphicMenuItem(p);
                } else {
                    graphicalIndicatorToolStripMenuItem.setEnabled(false);
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                }
                // The symbol under the click, or null, is passed along with the popup to the
                // window master's popup listeners.
                if (null != multiStrategyPair) {
                    multiStrategyPair.getWindowMaster().firePopupListener(popupMenu, Symbol);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        popupMenu.add(deleteAllMenuItem);
        deleteAllMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // On Yes, removeAllStrategies stops every watcher before clearing the list, then
                // the displayed rows are cleared too.
                int dialogResult = JOptionPane.showConfirmDialog(MultiStrategy.this, "Delete all strategies?", "Confirm", JOptionPane.YES_NO_OPTION);
                if (dialogResult == JOptionPane.YES_OPTION) {
                    multiStrategyConfiguration.removeAllStrategies();
                    rowDataTable.getRowDatas().clear();
                    rowDataTable.invalidate();
                    rowDataTable.repaint();
                }
            }
        });

        JMenuItem collaborateAllItem = new JMenuItem("Collaborate All...");
        collaborateAllItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // collaborateAll returns true only when the user confirmed the form, in which case
                // every strategy has been replaced, so old rows are cleared and the name
                // refreshed.
                if (multiStrategyConfiguration.collaborateAll()) {
                    rowDataTable.getRowDatas().clear();
                    rowDataTable.invalidate();
                    rowDataTable.repaint();
                    refreshWindowName();
                }
            }
        });
        popupMenu.add(collaborateAllItem);


//Historical Menu
        realTimeMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // A checkbox item has already flipped its state when the listener runs. Checked
                // returns to live data: the repeat table is reset, streaming restarts and the
                // no-repeat checkbox is restored from previousNoRepeatModeSetting. Unchecked
                // starts a history load with null start and end times.
                if (realTimeMenuItem.isSelected()) {
                    clearMenuItem.setEnabled(true);
                    columnsMenuItem.setEnabled(true);
                    strategyDelayTable.clear();
                    setConfigStreaming();

                    if (!dontRepeatForCheckBox.isSelected()) {
                        dontRepeatForCheckBox.setEnabled(true);

                        inNoRepeatMode = previousNoRepeatModeSetting;
                        dontRepeatForCheckBox.setSelected(previousNoRepeatModeSetting);
                    }
                } else {
                    // finished is reset and the selected strategies counted, with any running
                    // history stopped, before the new requests go out, so historyStatus can tell
                    // when every one has answered.
                    finished = 0;
                    getNumberSelectedStrategies();
                    setConfigHistory(null, null);
                }
            }
        });

        timeFrameMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                timeframe.setLocationRelativeTo(MultiStrategy.this);
                timeframe.setVisible(true);

                // The return status is read right after setVisible, and only an OK result starts a
                // history load for the chosen start and end times.
                int returnStatus = timeframe.getReturnStatus();
                if (returnStatus == HistoryTimeFrame.RET_OK) {
                    finished = 0;
                    getNumberSelectedStrategies();
                    setConfigHistory(timeframe.getHistorySetting().getStartTime(),
                            timeframe.getHistorySetting().getEndTime());

                }
            }
        });

        historyMenu.add(realTimeMenuItem);
        historyMenu.add(timeFrameMenuItem);
        popupMenu.add(historyMenu);


        settingsToolStripMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Sound settings are copied back from a windowClosing listener, and only when the
                // dialog reports OK.
                final WindowSettings settings = new WindowSettings(parentFrame, true, rowDataTable, isInSoundMode, soundFile,
                        ConfigWindowManager.ConfigurationType.ALERTS);
                settings.setLocationRelativeTo(MultiStrategy.this);

                //a window listener to wait for window closing event
                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        if (settings.getDialogResultOK()) {
                            isInSoundMode = settings.getIsInSoundMode();
                            soundFile = settings.getUsersSoundChoice();
                        }
                    }
                });

                settings.setVisible(true);
            }
        });

        popupMenu.add(settingsToolStripMenuItem);
        popupMenu.add(AutoFactory.getConnectionMenuItem());
        popupMenu.addSeparator();


        clearMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only the displayed rows are cleared; strategies, the repeat table and the
                // history buffers are left as they are.
                rowDataTable.getRowDatas().clear();
                rowDataTable.invalidate();
                rowDataTable.repaint();
            }
        });
        popupMenu.add(clearMenuItem);

        ActionListener textHeadersListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // textHeaders is flipped and the checkbox synced to it, then refreshColumns
                // rebuilds the columns, forcing text headers on or restoring each column's own
                // setting.
                textHeaders = !textHeaders;
                textHeadersCheckBox.setSelected(textHeaders);
                refreshColumns();
            }
        };
        textHeadersCheckBox.addActionListener(textHeadersListener);
        textHeadersCheckBox.setSelected(textHeaders);
        popupMenu.add(textHeadersCheckBox);
        // The checkbox toggles on click, but the dialog decides the outcome: on cancel it is reset
        // to inNoRepeatMode. On OK, either branch resets the repeat table and restarts streaming,
        // which also removes all rows. repeatInterval is in minutes, converted with MIN_TO_MS.
        ActionListener dontRepeatListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                //call new window
                NoRepeat noRepeat = new NoRepeat(parentFrame, true);
                noRepeat.setSymbolDelayEnabled(inNoRepeatMode);
                noRepeat.setTimeDelay(repeatInterval);
                noRepeat.setLocationRelativeTo(MultiStrategy.this);
                noRepeat.setVisible(true);
                int returnStatus = noRepeat.getReturnStatus();
                if (returnStatus == NoRepeat.RET_OK) {
                    if (noRepeat.getSymbolDelayEnabled()) {
                        inNoRepeatMode = noRepeat.getSymbolDelayEnabled(); //apply settings
                        previousNoRepeatModeSetting = true;
                        repeatInterval = noRepeat.getTimeDelay();
                        dontRepeatForCheckBox.setSelected(inNoRepeatMode);
                        strategyDelayTable.clear();
                        setConfigStreaming();
                    } else { //turn off delay
                        dontRepeatForCheckBox.setSelected(false);
                        previousNoRepeatModeSetting = false;
                        inNoRepeatMode = false;
                        strategyDelayTable.clear();
                        setConfigStreaming();
                    }
                } else {
                    dontRepeatForCheckBox.setSelected(inNoRepeatMode);
                }
                noRepeat.dispose();

            }
        };
        dontRepeatForCheckBox.addActionListener(dontRepeatListener);
        popupMenu.add(dontRepeatForCheckBox);

//Non-Text
        graphicalIndicatorToolStripMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                popupMenu.getInvoker();
                JTable invoker = (JTable) popupMenu.getInvoker();
                Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
                int column = rowDataTable.columnAtPoint(p);
                TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
                rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
                rowDataTable.invalidate();
                rowDataTable.repaint();
                // isGraphicalMode takes the column's new preferText value, and refreshColumns
                // later passes that same value to setPreferText on every rebuilt column.
                isGraphicalMode = rowDataTableColumn.getPreferText();
            }
        });
        popupMenu.add(graphicalIndicatorToolStripMenuItem);
        popupMenu.add(graphicalIndicatorToolStripMenuItem);

        popupMenu.addSeparator();

        // Opens the column chooser on a fixed strategy prefix followed by the shared columnsConfig
        // and "&col_ver=1". columnListState first captures the table's current columns so
        // refreshColumns can reuse them. On OK the new column config is stored, columns are
        // rebuilt, and updateColumns re-sets every watcher's config so each restarts with the new
        // columns.
        ActionListener columnListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug("Columns Item Clicked");
                String initialString = "O=8000000000000000000000000_41D_0&WN=My+Alerts"
                                       + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
                columnListState.loadFrom(rowDataTable);

                ConfigWindow configWindow = new ConfigWindow(parentFrame, true, true,
                                                             true, false, _connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, initialString, null, extraColumns);
                configWindow.setLocationRelativeTo(MultiStrategy.this);
                configWindow.setVisible(true);
                if (configWindow.getDialogResultOK()) {
                    multiStrategyConfiguration.columnsConfig = configWindow.getStrategy().getColumnConfig();
                    refreshColumns();
                    multiStrategyConfiguration.updateColumns();
                }
            }
        };
        columnsMenuItem.addActionListener(columnListener);
        popupMenu.add(columnsMenuItem);

        windowNameMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // A null result means the dialog was cancelled; an empty name is accepted and
                // refreshWindowName then shows the default title.
                String newName = (String) JOptionPane.showInputDialog(MultiStrategy.this, null, "Window Name", JOptionPane.QUESTION_MESSAGE, null, null, baseWindowName);
                if (null != newName) { //apply name
                    baseWindowName = newName;
                    refreshWindowName();
                }
            }
        });

        popupMenu.add(windowNameMenuItem);
        popupMenu.addSeparator();

// Save Submenu
        saveToCloudToolStripMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SaveToCloud saveToCloud = new SaveToCloud(parentFrame, true, multiStrategyPair, baseWindowName);
                saveToCloud.setLocationRelativeTo(MultiStrategy.this);
                saveToCloud.setVisible(true);
            }
        });
        saveMenu.add(saveToCloudToolStripMenuItem);
        saveContentsToolStripMenuItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Suggests the last file name used for saving contents, or the base window name
                // before the first save, and stores whatever the dialog returns for next time.
                String suggestedFilename = fileNameSavedContents;
                if (null == suggestedFilename) {
                    suggestedFilename = baseWindowName;
                }
                fileNameSavedContents = SaveGridContent.createDialog(suggestedFilename, rowDataTable, MultiStrategy.this);
            }
        });
        saveMenu.add(saveContentsToolStripMenuItem);

        popupMenu.add(saveMenu);

    }                            

    /**
     * Works on the point where the popup was triggered: the view row is converted to a model row
     * to read its SYMBOL. The graphical item is enabled only for a RowDataTableColumn whose
     * graphics code is "%R" or "RBCone", and is checked when that column does not prefer text.
     * Returns null when there is no row data.
     */
    private String processGraphicMenuItem(Point p) {
        String symbolKey = null;
        final int column = rowDataTable.columnAtPoint(p);
        final int row = rowDataTable.convertRowIndexToModel(rowDataTable.rowAtPoint(p));
        RowData rowData = tableModel.getRow(row);
        if (null == rowData) {
            symbolKey = null;
        } else {
            symbolKey = rowData.getAsString("SYMBOL", null);
        }
        TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
        if (tableColumn instanceof RowDataTableColumn) {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
            ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
            if (columnInfo.getGraphics().equals("%R") || columnInfo.getGraphics().equals("RBCone")) {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                
                if (rowDataTableColumn.getPreferText()) {
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                } else {
                    graphicalIndicatorToolStripMenuItem.setSelected(true);
                }
            } else {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }

        return (symbolKey);
    }

    /**
     * Resets the history bookkeeping before a new load: the count, both history buffers, and any
     * running history request of each counted watcher. The filter matches liveStrategyCount, so
     * the count equals the divisor used for the per-strategy row budget.
     */
    public void getNumberSelectedStrategies() {
        selectedStrategies = 0;
        historyTempList.clear();
        historySortedList.clear();
        for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
            if (d.configValid() && !d.getDisabled()) {
                d.stopHistory();
                selectedStrategies++;
            }
        }
    }

    /**
     * Counts watchers with a non-empty config that are not disabled; setConfigHistory divides
     * MAX_ITEMS by this.
     */
    private int liveStrategyCount() {
        int count = 0;
        for (DataWatcher dataWatcher : multiStrategyConfiguration.getStrategies()) {
            if (dataWatcher.configValid() && !dataWatcher.getDisabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lets anonymous listeners pass the panel itself, since inside them "this" is the listener.
     */
    public MultiStrategy getMultiStratObject() {
        return this;
    }

    // A null watcher builds the menu for a new strategy.
    private JMenuWithCheck getConfigMenu(final DataWatcher watcher) {
        // For an existing strategy the check shows it is enabled, and the label is its name, or
        // the &WN= value parsed from its config when the name is empty or the strategy is
        // disabled. oldConfig is captured now, so Configure opens with the config as it was when
        // the popup was built.
        final JMenuWithCheck menu = new JMenuWithCheck();
        final String oldConfig;
        if (watcher == null) {
            oldConfig = null;
        } else {
            oldConfig = watcher._config;
            menu.setChecked(!watcher._disabled);
            String name = watcher.getName();
            if (name == null || name.isEmpty() || watcher.getDisabled()) {
                name = parseWindowName(watcher._config);
            }
            menu.setText(name);
        }

        JMenuItem configure = new JMenuItem("Configure...");
        // With no strategies yet, columns are rebuilt before the dialog opens. The watcher being
        // edited, null for a new one, is recorded through setCurrentDataWatcher and the panel is
        // handed to the ConfigWindow.
        ActionListener configListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug("Configure Item Clicked");
                if (multiStrategyConfiguration.getStrategies().isEmpty()) {
                    refreshColumns();
                }
                setCurrentDataWatcher(watcher);
                ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false,
                                                             true, false, _connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, oldConfig, getMultiStratObject());
                configWindow.setLocationRelativeTo(MultiStrategy.this);
                configWindow.setVisible(true);
            }
        };
        configure.addActionListener(configListener);

        JMenuItem collaborate = new JMenuItem("Collaborate...");
        ActionListener collaborateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On OK a new strategy is added to the list before setConfig starts it, or an
                // existing strategy gets the form's config; setConfig rewrites the columns and
                // restarts streaming either way.
                CollaborateForm form = new CollaborateForm(parentFrame, true);
                if (watcher != null) {
                    String config = watcher._config;
                    form.setConfig(config);
                }
                form.setVisible(true);
                boolean aChangeWasMade = form.getReturnStatus() == CollaborateForm.RET_OK;
                if (aChangeWasMade) {
                    if (watcher == null) {
                        if (multiStrategyConfiguration.getStrategies().isEmpty()) {
                            refreshColumns();
                        }
                        DataWatcher newWatcher = new DataWatcher();
                        multiStrategyConfiguration.getStrategies().add(newWatcher);
                        newWatcher.setConfig(form.getConfig());
                    } else {
                        watcher.setConfig(form.getConfig());
                    }
                }
                form.dispose();
            }
        };
        collaborate.addActionListener(collaborateListener);

        if (watcher != null) {
            // clicking the strategy toggles it on and off
            menu.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    menu.setChecked(!menu.isChecked());
                    watcher.setDisabled(!menu.isChecked());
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
        }
        menu.add(configure);
        menu.add(collaborate);
        if (watcher != null) {
            JMenuItem strategyColors = new JMenuItem("Colors");
            // The Colors item is painted in the strategy's own colors as a preview, and the dialog
            // receives the table model along with the watcher.
            strategyColorsListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    StrategyColors sColors = new StrategyColors(parentFrame, true, watcher, tableModel);
                    sColors.setLocationRelativeTo(MultiStrategy.this);
                    sColors.setVisible(true);
                }
            };
            strategyColors.addActionListener(strategyColorsListener);
            menu.add(strategyColors);
            strategyColors.setOpaque(true);
            strategyColors.setForeground(watcher.getForeground());
            strategyColors.setBackground(watcher.getBackground());
        }
        if (watcher != null) {
            JMenuItem delete = new JMenuItem("Delete");
            delete.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // stop clears the config, which tears down the subscription and keeps it from
                    // restarting; rows this strategy already produced stay in the table.
                    watcher.stop();
                    multiStrategyConfiguration.getStrategies().remove(watcher);
                }
            });
            menu.add(delete);
        }
        return menu;
    }

    /**
     * Chooses row colors in priority order: selected row, then a recent row, then the colors of
     * the strategy stored on the row under the DataWatcher.class key. Any exception is logged and
     * the component is returned with whatever colors were already set.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {
        int rowIndex = -2;
        try {
            rowIndex = rowDataTable.convertRowIndexToModel(row);
            if (rowIndex == -2) {
                return null;
            }
            RowData data = tableModel.getRow(rowIndex);
            boolean rowIsSelected = rowDataTable.isRowSelected(row);
            data.getAsString("TYPE");
            if (null == component) {
                return null;
            }
            if (rowIsSelected) {
                component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
                component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
            } else if (data.isRecent()) {
                component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
                component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
            } else {
                // each strategy paints its rows in its own colors
                DataWatcher dWatcher = (DataWatcher) data.getData().get(DataWatcher.class);
                component.setForeground(dWatcher.getForeground());
                component.setBackground(dWatcher.getBackground());
            }
        } catch (Exception e) {
            logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
        }
        return component;
    }

    /**
     * Uses "Multi-Strategy Window" when no base name is set and adds the history prefix by mode;
     * base "Gaps" while loading gives "History:  Gaps (loading)". The name is pushed only when it
     * differs from the last one, and lastWindowName starts as "", so the first call always pushes.
     */
    private void refreshWindowName() {
        String windowName = baseWindowName;
        if (windowName.isEmpty()) {
            windowName = "Multi-Strategy Window";
        }
        switch (historyMode) {
            case HistoryLoading:
                windowName = "History:  " + windowName + " (loading)";
                break;
            case HistoryDone:
                windowName = "History:  " + windowName;
                break;
            default:
                break;
        }
        if (!lastWindowName.equals(windowName)) {
            lastWindowName = windowName;
            multiStrategyPair.getWindowMaster().setWindowName(windowName);
        }
    }

    /**
     * Stops every strategy's subscription and empties the list.
     */
    public void doClose() {
        multiStrategyConfiguration.removeAllStrategies();
    }

    /**
     * Key of the repeat table. It defines no equals or hashCode of its own, so the delay-table
     * helpers find entries by scanning the keys and comparing both fields.
     */
    public static class StrategyStruct {

        public String strategyConfig;
        public String strategySymbol;

        public StrategyStruct(String config, String symbol) {
            strategyConfig = config;
            strategySymbol = symbol;
        }
    }
    private static final Logger logger = Logger.getLogger(MultiStrategy.class.getName());
    final MultiStrategyPair multiStrategyPair;

    /**
     * initComponents must run before initPopupMenu, which attaches the popup to the table and
     * scroll pane it creates. The strategy-name column info is built first so refreshColumns can
     * place it when the config asks for it.
     */
    public MultiStrategy(ConnectionMaster aConnectionManager, MultiStrategyPair aMultiStratPair) {
        _connectionMaster = aConnectionManager;
        multiStrategyPair = aMultiStratPair;
        //adds strategy name column
        extraColumns.add(strategyName);
        _strategyNameColumnInfo = new ColumnInfo(null);
        _strategyNameColumnInfo.setDescription("Strategy Name");
        _strategyNameColumnInfo.setInternalCode("StrategyName");
        _strategyNameColumnInfo.setFormat(("strategyname"));
        _strategyNameColumnInfo.setTextHeader(true);

        initComponents();
        parentFrame = (JFrame) SwingUtilities.getRoot(this);
        initPopupMenu();
        timeframe = new HistoryTimeFrame(parentFrame, true, null);

        rowDataTable.addMouseListener(new java.awt.event.MouseListener() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // A double click sends the selected row's SYMBOL to the window master's
                // symbol-linking listeners.
                if (evt.getClickCount() == 2) {
                    int row = rowDataTable.convertRowIndexToModel(rowDataTable.getSelectedRow());
                    RowData rowData = tableModel.getRow(row);
                    if (null != rowData) {
                        String symbol = rowData.getData().get("SYMBOL").toString();
                        if (null != multiStrategyPair && symbol != null) {
                            multiStrategyPair.getWindowMaster().fireSymbolLinkingListener(symbol);
                        }
                    }
                }
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
            }

            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent evt) {
            }
        });
        // Installs the row model with this panel as the RowDataTable.Customizer whose
        // prepareRenderer colors the rows; single selection matches the one-row popup and
        // double-click handling.
        rowDataTable.setTableModel(tableModel, this);
        rowDataTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        rowDataTable.invalidate();
        refreshWindowName();
    }

    /**
     * Holds each column's own text-header flag from before text headers were first forced, so
     * turning the option off restores it.
     */
    private final Map<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>(); // original text-header setting of each column

    /**
     * Rebuilds every column from _columns after passing them through columnListState. If the
     * shared config names neither a "D_" column nor "StrategyName", default columns are appended
     * first, and since those include StrategyName, the strategy-name column is then added at view
     * index 0. It is listed last in allColumns, and applyListState finishes by restoring saved
     * widths and order.
     */
    public void refreshColumns() {
        if (null != _columns) {
            List<ColumnInfo> columns = _columns;
            rowDataTable.removeAllColumns();
            columns = columnListState.saveTo(columns);

            if (!multiStrategyConfiguration.columnsConfig.contains("D_") && !multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
                addDefaultColumns();
            }
            if (multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
                rowDataTable.addColumn(_strategyNameColumnInfo);
                rowDataTable.getColumnModel().getColumn(0).setCellRenderer(new StrategyNameCellRenderer());
            }
            allColumns.clear();
            for (ColumnInfo cI : columns) {
                if (textHeaders) {
                    if (!originallyIcon.containsKey(cI)) {
                        originallyIcon.put(cI, cI.getTextHeader());
                    }                    
                    cI.setTextHeader(true);
                } else {
                    if (originallyIcon.containsKey(cI)) {
                        cI.setTextHeader(originallyIcon.get(cI));
                    }                    
                }
                RowDataTableColumnModel cModel = (RowDataTableColumnModel) rowDataTable.getColumnModel();
                allColumns.add(cI);
                rowDataTable.addColumn(cI);
                RowDataTableColumn tc = cModel.getTableColumn(cI);
                tc.setPreferText(isGraphicalMode);
            }
            allColumns.add(_strategyNameColumnInfo);
            applyListState();
        }
    }

    /**
     * Appends Symbol, Time and StrategyName entries numbered after the existing ones. The default
     * "&show0=Price&show1=TV&show2=RV&show3=RD&show4=" splits on "&show" into five non-empty
     * pieces, so the result ends "&show4=D_Symbol&show5=D_Time&show6=StrategyName&show7=".
     */
    private void addDefaultColumns() {
        String[] numberOfColumns = multiStrategyConfiguration.columnsConfig.split(COLUMNS_NUMBERSSPLIT_ON);
        int totalColumns = 0;
        for (String str : numberOfColumns) {
            if (!str.isEmpty()) {
                totalColumns++;
            }
        }
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Symbol&show" + Integer.toString(totalColumns) + "=";
        totalColumns++;
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Time&show" + Integer.toString(totalColumns) + "=";
        totalColumns++;
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "StrategyName&show" + Integer.toString(totalColumns) + "=";
    }

    /**
     * Columns are rebuilt only when ColumnInfo.equal reports a different list, so repeated config
     * or status callbacks with the same columns leave the table alone.
     */
    private void installNewColumns(List<ColumnInfo> newColumns) {
        if (!ColumnInfo.equal(newColumns, _columns)) {
            _columns = newColumns;
            this.refreshColumns();
        }
    }

    private void newStreamingStrategies(List<RowData> data) {
        streamingAlertsData(data);
    }

    /**
     * Each watcher stops any history request and restarts streaming, then all rows are removed so
     * live data starts from an empty table.
     */
    public void setConfigStreaming() {
        setHistoryMode(HistoryModeEnum.Live);
        for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
            d.switchToStreaming();
        }
        rowDataTable.removeAllRows();
    }

    /**
     * Puts the panel into history mode: column editing, no-repeat and Clear are disabled, Real
     * Time is unchecked and rows are removed. Each valid enabled watcher requests MAX_ITEMS
     * divided by their count, so three strategies get 333 rows each; with none, the divisor is 0
     * but startHistory is never reached.
     */
    public void setConfigHistory(Date startTime, Date endTime) {
        historyTempList.clear();
        inNoRepeatMode = false;
        columnsMenuItem.setEnabled(false);
        dontRepeatForCheckBox.setEnabled(false);
        dontRepeatForCheckBox.setSelected(false);
        setHistoryMode(HistoryModeEnum.HistoryLoading);
        realTimeMenuItem.setSelected(false);
        clearMenuItem.setEnabled(false);
        int divisor = liveStrategyCount();
        rowDataTable.removeAllRows();
        for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
            if (d.configValid() && !d.getDisabled()) {
                d.startHistory(startTime, endTime, d, divisor);
            }
        }
    }

    /**
     * Returns the column at the viewport's top-left point, or -1 when no column is there.
     */
    private int getFirstDisplayedColumnIndex() {
        JViewport viewPort = jScrollPane.getViewport();
        Point p = viewPort.getViewPosition();
        int column = rowDataTable.columnAtPoint(p);
        return column;
    }

    private final List<String> notInRepeatList = new ArrayList<String>();

    /**
     * Adopts any columns the history reports, and counts a strategy as finished on Done or
     * MoreAvailable. When all selected strategies have finished, the incremental batches are
     * dropped and the table is replaced by every collected row in descending ID order; IDs 5, 9
     * and 7 from different strategies show as 9, 7, 5.
     */
    private void historyStatus(IHistory history) {

        if (null != history.getColumns()) {
            installNewColumns(history.getColumns());
        }
        if ((history.getHistoryDisposition() == IHistory.HistoryDisposition.Done)
            || (history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable)) {
            finished++;
        }
        //Once All strategies have returned, update table
        if (finished == selectedStrategies) {
            setHistoryMode(HistoryModeEnum.HistoryDone);
            historyTempList.clear();
            try {
                rowDataTable.removeAllRows();
                List<RowData> alerts = new ArrayList<RowData>();
                for (RowData d : historySortedList.values()) {
                    alerts.add(d);
                }
                Collections.reverse(alerts);
                rowDataTable.addRows(alerts);
            } catch (Exception ex) {
                logger.warn("Unexpected", ex);
            }
        }
    }
    /**
     * Set when a batch arrives while a display is already pending, telling displayTempHistoryData
     * to wait one more event-loop turn.
     */
    private boolean historyUpdatedRecently;

    /**
     * Ignored until the table has columns. Rows without a numeric ID are left out of the sorted
     * map and not tagged; for a duplicate ID the first row and its strategy are kept. Each batch
     * is also queued for incremental display: the first queued batch schedules the display, later
     * ones only set historyUpdatedRecently.
     */
    private void historyData(final List<RowData> alerts, DataWatcher dataWatcher) {
        if (rowDataTable.getColumnCount() > 0) {
            //put alerts in new list
            for (RowData rowData : alerts) {
                if (!rowData.getData().containsKey("ID")) {
                    continue;
                }
                String numstring = rowData.getAsString("ID");
                long number;
                try {
                    number = Long.parseLong(numstring);
                } catch (NumberFormatException numberFormatException) {
                    logger.info(numberFormatException);
                    continue;
                }
                rowData.getData().put(DataWatcher.class, dataWatcher);

                if (!historySortedList.containsKey(number)) {
                    historySortedList.put(number, rowData);
                }
            }

            if (historyTempList.isEmpty()) {
                displayTempHistoryDataSoon();
            } else {
                historyUpdatedRecently = true;
            }
            historyTempList.add(alerts);
        }
    }

    /**
     * Postpones the flush again whenever a batch arrived since the last check, so queued rows are
     * added only after an event-loop turn with no new batch; they are then added in arrival order
     * and the queue emptied.
     */
    private void displayTempHistoryData() {
        if (historyUpdatedRecently) {
            historyUpdatedRecently = false;
            displayTempHistoryDataSoon();
        } else {
            for (List<RowData> batch : historyTempList) {
                for (RowData rowData : batch) {
                    rowDataTable.addRow(rowData);
                }
            }
            historyTempList.clear();
        }
    }

    private void displayTempHistoryDataSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                displayTempHistoryData();
            }
        });
    }
    /**
     * Batches waiting for incremental display; historyStatus discards them once the final sorted
     * view replaces the table.
     */
    private final List<List<RowData>> historyTempList = new ArrayList<List<RowData>>();
    /**
     * History rows keyed by numeric ID; the TreeMap keeps them in ascending ID order for the final
     * display.
     */
    private final Map<Long, RowData> historySortedList = new TreeMap<Long, RowData>(); // Will keep history data

    /**
     * Symbols accepted by processNewlyArrivedData during the current streaming batch; cleared at
     * the start of each batch.
     */
    private final List<String> newlyProcessedList = new ArrayList<String>();
    /**
     * Time of the last accepted row for each strategy config and symbol pair, used to suppress
     * repeats.
     */
    Map<StrategyStruct, Date> strategyDelayTable = new HashMap<StrategyStruct, Date>();
    private boolean inNoRepeatMode = false;

    /**
     * Runs on the event thread with rows already tagged with their watcher. Each row that is not
     * historical, and that passes the repeat filter when no-repeat is on, is inserted and may play
     * the sound.
     */
    private void streamingAlertsData(final List<RowData> data) {

        notInRepeatList.clear();
        newlyProcessedList.clear();
        // A whole batch is dropped when no column lies at the viewport's top-left point.
        int firstColumn = getFirstDisplayedColumnIndex();
        if (firstColumn == -1) {
            return;
        }

        if (rowDataTable.getColumnCount() == 0) {
            refreshColumns();
        }
        for (RowData rowData : data) {
            if (debugAllowHistory || !rowData.getAsString("HISTORICAL").equals("1")) {
                if (!inNoRepeatMode || (inNoRepeatMode && processNewlyArrivedData(rowData))) {
                    rowDataTable.insertRow(rowData);
                    if (isInSoundMode) {
                        Environment.playSound(soundFile);
                    }
                }
            }
            // Trimming runs after each row, so with 1001 rows the row at index 1000 is removed and
            // the count never exceeds MAX_ITEMS.
            while (rowDataTable.getRowCount() > MAX_ITEMS) {
                rowDataTable.removeRow(MAX_ITEMS);
            }
        }
    }
    /**
     * Checkbox state to restore when returning to live mode, as history mode forces it off.
     */
    private boolean previousNoRepeatModeSetting = false;
    /**
     * Repeat suppression window in minutes.
     */
    private int repeatInterval = 5;

    /**
     * Keys on the row's strategy config and SYMBOL and compares server times from the TIME field.
     * A first sighting is stored and accepted. A repeat within repeatInterval minutes is rejected;
     * otherwise its stored time is replaced and the row accepted. With a 5 minute interval and an
     * entry at minute 0, a row at minute 3 is 180000 ms, under 300000, and is rejected; one at
     * minute 6 is accepted and becomes the new entry.
     */
    private boolean processNewlyArrivedData(RowData rowData) {
        String symbol = rowData.getAsString("SYMBOL");
        String stratConfig = ((DataWatcher) rowData.getData().get(DataWatcher.class)).getConfig();
        Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
        if (!areStrategyAndSymbolPresent(stratConfig, symbol)) {
            strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);
        } else if (inNoRepeatMode) {
            Date tableTime = fetchStoredDictionaryTime(stratConfig, symbol);
            long elapsedTime = time.getTime() - tableTime.getTime();
            if (elapsedTime < repeatInterval * MIN_TO_MS) {
                return false;
            }
            removeStrategyStruct(stratConfig, symbol);
            strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);
        } else {
            return false;
        }
        newlyProcessedList.add(symbol);
        return true;
    }

    /**
     * Falls back to the current time when no entry matches; processNewlyArrivedData calls it only
     * after areStrategyAndSymbolPresent found one.
     */
    private Date fetchStoredDictionaryTime(String strategy, String symbol) {
        Date date = new Date();
        for (StrategyStruct s : strategyDelayTable.keySet()) {
            if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
                date = strategyDelayTable.get(s);
                break;
            }


        }
        return date;
    }

    private boolean areStrategyAndSymbolPresent(String strategy, String symbol) {
        for (StrategyStruct s : strategyDelayTable.keySet()) {
            if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The break right after remove matters: continuing to iterate the key set after removing
     * through the map would throw ConcurrentModificationException.
     */
    private void removeStrategyStruct(String strategy, String symbol) {
        for (StrategyStruct s : strategyDelayTable.keySet()) {
            if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
                strategyDelayTable.remove(s);
                break;
            }
        }
    }
    /**
     * Cap on live rows in the table and the total row budget shared by strategies in a history
     * load.
     */
    private static final int MAX_ITEMS = 1000;
    private static final long MIN_TO_MS = 60 * 1000;

    /**
     * The placeholder four by four model is replaced when the constructor calls setTableModel.
     */
    private void initComponents() {

        jScrollPane = new javax.swing.JScrollPane();
        rowDataTable = new com.meldevik.util.RowDataTable();

        setLayout(new java.awt.BorderLayout());

        rowDataTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        jScrollPane.setViewportView(rowDataTable);

        add(jScrollPane, java.awt.BorderLayout.CENTER);
    }

    /**
     * Records the watcher a Configure dialog is editing, null when it is creating a new strategy.
     */
    public void setCurrentDataWatcher(DataWatcher data) {
        dW = data;
    }

    public DataWatcher getCurrentDataWatcher() {
        return dW;
    }

    public RowDataTableModel getTableModel() {
        return tableModel;
    }

    /**
     * One strategy in the panel. As a non-static inner class it uses the panel's connection
     * master, shared columnsConfig and MAX_ITEMS. Its stream and history callbacks are reposted to
     * the Swing event thread and compared with the currently held source, so results from a
     * replaced subscription or request are dropped.
     */
    public class DataWatcher implements IStreamingAlerts.Callbacks, IHistory.Callbacks {

        private IStreamingAlerts _streamingAlerts;
        private IHistory _history;
        private String _config;
        private String _name;
        private Color _foreGround;
        private Color _backGround;
        private boolean _disabled = false;

        /**
         * New strategies start black on white.
         */
        public DataWatcher() {
            _foreGround = new Color(Color.BLACK.getRGB());
            _backGround = new Color(Color.WHITE.getRGB());
        }

        /**
         * Always tears down the current subscription first, so repeated calls never leave two
         * running. An enabled strategy with a config gets its columns rewritten and a new
         * subscription for that config, with callbacks attached before start; a disabled one only
         * has its columns rewritten.
         */
        public void startData() {
            if (null != _streamingAlerts) {
                _streamingAlerts.stop();
                _streamingAlerts.setCallbacks(null);
                _streamingAlerts = null;
            }
            if ((!_disabled) && configValid()) {
                replaceColumnData();
                _streamingAlerts = _connectionMaster.getStreamingAlertsManager().getAlerts(_config);
                _streamingAlerts.setCallbacks(this);
                _streamingAlerts.start();
            }
            if (_disabled && (configValid())) {
                replaceColumnData();
            }
        }

        /**
         * Rows are tagged with this watcher under the DataWatcher.class key, which
         * prepareRenderer, the repeat filter and the strategy-name renderer read.
         */
        @Override
        public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (_streamingAlerts == source) {
                        for (RowData rowData : data) {
                            rowData.getData().put(DataWatcher.class, DataWatcher.this);
                        }
                        newStreamingStrategies(data);
                    }
                }
            });
        }

        /**
         * Adopts the config, name and columns reported by the subscription; the config is taken as
         * reported, without replaceColumnData.
         */
        @Override
        public void streamingAlertsConfig(final IStreamingAlerts source) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (_streamingAlerts == source) {
                        _config = source.getConfig();
                        _name = source.getWindowName();
                        installNewColumns(source.getColumns());
                    }
                }
            });
        }

        public boolean configValid() {
            return (null != _config && (_config.equals("") == false));
        }

        /**
         * A null config makes startData stop the subscription and start nothing.
         */
        private void stop() {
            setConfig(null);
        }

        private void stopStreaming() {
            if (null != _streamingAlerts) {
                _streamingAlerts.stop();
                _streamingAlerts.setCallbacks(null);
                _streamingAlerts = null;
            }
        }

        /**
         * Requests the config of d, the watcher passed in, with a row cap of MAX_ITEMS divided by
         * divisor and truncated, 1000 / 3 giving 333. Streaming on d is stopped first so live rows
         * do not mix with history, and callbacks are attached before the request starts.
         */
        public void startHistory(Date startTime, Date endTime, DataWatcher d, int divisor) {
            double m = ((double) MAX_ITEMS / divisor);
            int max = (int) m;
            HistoryManager.HistoryRequest r = new HistoryManager.HistoryRequest();
            r.setConfig(d.getConfig());
            r.setStartTime(startTime);
            r.setEndTime(endTime);
            r.setMaxCount(max);
            d.stopStreaming();
            _history = _connectionMaster.getHistoryManager().getHistory(r);
            _history.setCallbacks(this);
            _history.start();
        }

        public void stopHistory() {
            if (null != _history) {
                _history.stop();
                _history.setCallbacks(null);
                _history = null;
            }
        }

        public String getConfig() {
            return _config;
        }

        /**
         * A non-empty config gets the shared columns; startData then rewrites them again, which
         * yields the same string because the part from "&show0" on is cut and re-appended.
         */
        public void setConfig(String config) {
            _config = config;
            if ((config != null) && (config.isEmpty() == false)) {
                replaceColumnData();
            }
            startData();
        }

        public boolean getDisabled() {
            return _disabled;
        }

        /**
         * Streaming is restarted or stopped only when the flag actually changes.
         */
        public void setDisabled(boolean disabled) {
            if (_disabled != disabled) {
                _disabled = disabled;
                startData();
            }
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setForeground(Color foreGround) {
            _foreGround = foreGround;
        }

        public Color getForeground() {
            return _foreGround;
        }

        public void setBackground(Color backGround) {
            _backGround = backGround;
        }

        public Color getBackground() {
            return _backGround;
        }

        /**
         * Cuts the config at its first "&show0" and appends the shared columns and "&col_ver=1".
         * "X&show0=Price&col_ver=1" with the default columns becomes
         * "X&show0=Price&show1=TV&show2=RV&show3=RD&show4=&col_ver=1"; a config without "&show0"
         * keeps all of its text.
         */
        private void replaceColumnData() {
            String colStringStart = "&show0";
            int stringLocation = _config.indexOf(colStringStart);
            if (stringLocation != -1) {
                _config = _config.substring(0, stringLocation);
            }
            _config = _config + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
        }

        /**
         * History is stopped before streaming starts so a late history callback is ignored by the
         * source check.
         */
        public void switchToStreaming() {
            stopHistory();
            startData();
        }

        @Override
        public void onHistoryData(final List<RowData> alerts,
                                  final IHistory source) {
            // Empty batches are dropped before reposting to the event thread.
            if (alerts.size() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (_history == source) {
                            historyData(alerts, DataWatcher.this);
                        }
                    }
                });
            }
        }

        /**
         * Every status is reposted, and historyStatus runs only if this request is still the one
         * held.
         */
        @Override
        public void onHistoryStatus(final IHistory source) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (_history == source) {
                        historyStatus(source);
                    }
                }
            });
        }
    }

    /**
     * Returns the URL-decoded value between the first "&WN=" and the next "&";
     * "A&WN=My+Alerts&show0=" gives "My Alerts". A config without "&WN=", or ending right after
     * it, gives "(No Name)".
     */
    private String parseWindowName(String configString) {
        String delim = "&WN=";
        String[] firstPass = configString.split(delim);
        if (firstPass.length == 1) {
            return "(No Name)";
        }
        delim = "&";
        String[] lastPass = firstPass[1].split(delim);
        try {
            return URLDecoder.decode(lastPass[0], "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.warn("Unexpected", ex);
            return "(No Name)";
        }
    }

    public void addDataWatcher(DataWatcher watcher) {
        multiStrategyConfiguration.getStrategies().add(watcher);
    }

    private void removeDataWatcher(DataWatcher watcher) {
        multiStrategyConfiguration.getStrategies().remove(watcher);
    }
    /**
     * Owns the strategy list and the shared column config that replaceColumnData appends to every
     * strategy, plus the comma-separated text form used by Collaborate All.
     */
    private class MultiStrategyConfiguration {

        private final List<DataWatcher> strategies = new ArrayList<DataWatcher>();
        
        public List<DataWatcher> getStrategies() {
            return strategies;
        }
        /**
         * The numbered showN entries end in an empty one; addDefaultColumns counts the non-empty
         * pieces to number new entries.
         */
        public String columnsConfig = "&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
        private static final String FOREGROUND_PREFIX = "&Foreground=";
        private static final String BACKGROUND_PREFIX = "&Background=";

        public void removeAllStrategies() {
            for (DataWatcher data : strategies) {
                data.stop();
            }
            strategies.clear();
        }

        public void configureStrategy(DataWatcher dataWatcher) {
            dataWatcher.getConfig();
        }

       
        /**
         * Joins each strategy with a config as config + "&Foreground=" + RGB + "&Background=" +
         * RGB, with "&disabled=1" for disabled ones, separated by commas; black on white gives
         * "CFG&Foreground=-16777216&Background=-1". Returns whether the user confirmed, in which
         * case setConfiguration has replaced every strategy.
         */
        public boolean collaborateAll() {            
            CollaborateForm form = new CollaborateForm(parentFrame, true);
            form.setLocationRelativeTo(MultiStrategy.this);
            boolean first = true;
            String multi = "";
            for (DataWatcher d : strategies) {
                if (d.configValid()) {
                    if (first) {
                        first = false;
                    } else {
                        multi += ',';
                    }
                    String foreground = Integer.toString(d.getForeground().getRGB());
                    String background = Integer.toString(d.getBackground().getRGB());                    
                    multi += d.getConfig() + FOREGROUND_PREFIX + foreground + BACKGROUND_PREFIX + background;
                    if (d.getDisabled()) {
                        multi += "&disabled=1";
                    }
                }
            }
            form.setConfig(multi);
            form.setVisible(true);
            boolean aChangeWasMade = form.getReturnStatus() == CollaborateForm.RET_OK;
            if (aChangeWasMade) {
                setConfiguration(form.getConfig());
            }
            form.dispose();
            return aChangeWasMade;
        }

        /**
         * One parsed segment of the collaborate text.
         */
        private class Strategies {

            public String SingleConfig = "";
            public String Columns = "";
            public int ForeGroundColor = 0;
            public int BackGroundColor = 0;
            public boolean Disabled = false;

        }
        private final String DEFAULT_CONFIG = "O=8000000000000000000000000_41D_0&WN=My+Alerts&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
        private final String MULTI_SPLIT_ON = ",";
        private final String COLUMNS_SPLIT_ON = "&show0";
        private final String COLUMNS_NUMBERSSPLIT_ON = "&show";
        private final String FOREGROUND_SPLIT = "&Foreground=";
        private final String BACKGROUND_SPLIT = "&Background=";
        private final String DISABLE_SPLIT = "&disabled=";

        private String[] stripEmpties(String[] strings) {
            List<String> temp = new ArrayList<String>();
            for (String str : strings) {
                if (!str.isEmpty()) {
                    temp.add(str);
                }
            }
            return temp.toArray(new String[temp.size()]);
        }

        /**
         * Splits the text on commas into segments. Within a segment, a second piece after
         * "&disabled=" marks it disabled, text before "&Foreground=" is the config, and the config
         * is split at "&show0". Columns are rebuilt with one extra empty entry:
         * "X&show0=Price&show1=TV&show2=" gives config "X" and columns
         * "&show0=Price&show1=TV&show2=&show3=". A config without "&show0" gets just "&show0=".
         */
        private List<Strategies> generateMultiStrategy(String encoded) {
            List<Strategies> result = new ArrayList<Strategies>();
            try {
                String[] segments = stripEmpties(encoded.split(MULTI_SPLIT_ON));
                for (String seg : segments) {
                    Strategies strat = new Strategies();
                    String[] DisabledState = stripEmpties(seg.split(DISABLE_SPLIT));
                    String[] configSplit = stripEmpties(DisabledState[0].split(FOREGROUND_SPLIT));
                    String SingleConfig = configSplit[0];

                    String[] strategyColumns = stripEmpties(SingleConfig.split(COLUMNS_SPLIT_ON));
                    if (strategyColumns.length == 1) {
                        strat.SingleConfig = strategyColumns[0];
                        strat.Columns = COLUMNS_SPLIT_ON + "=";
                    } else {
                        String[] numberOfColumns = stripEmpties(strategyColumns[1].split(COLUMNS_NUMBERSSPLIT_ON));
                        int noColmns = numberOfColumns.length;

                        strat.SingleConfig = strategyColumns[0];
                        strat.Columns = COLUMNS_SPLIT_ON + strategyColumns[1] + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(noColmns) + "=";
                    }
                    // A segment without "&Foreground=" is black on white, as one without
                    // "&Background=" gets a white background below.
                    String[] colorsSplit = configSplit.length > 1 ? stripEmpties(configSplit[1].split(BACKGROUND_SPLIT))
                            : new String[] { Integer.toString(Color.BLACK.getRGB()) };

                    // A segment with only a foreground value gets a white background.
                    if (colorsSplit.length == 2) {
                        strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
                        strat.BackGroundColor = Integer.parseInt(colorsSplit[1]);
                    } else if (colorsSplit.length == 1) {
                        strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
                        strat.BackGroundColor = Color.WHITE.getRGB();
                    }
                    if (DisabledState.length == 2) {
                        strat.Disabled = true;
                    }
                    result.add(strat);

                }
            } catch (Exception ex) {
                // On any exception the segments parsed so far are kept; with none the empty list
                // is returned, otherwise a default black-on-white strategy with DEFAULT_CONFIG is
                // appended.
                logger.warn("Parsing multistrat", ex);
                if (result.isEmpty()) {
                    return result;
                }
                Strategies strat = new Strategies();
                strat.SingleConfig = DEFAULT_CONFIG;
                strat.ForeGroundColor = Color.BLACK.getRGB();
                strat.BackGroundColor = Color.WHITE.getRGB();
                result.add(strat);
            }
            return result;
        }

        /**
         * Parses before stopping the current strategies, then drops segments past MAX_STRATEGIES,
         * logging each by name. The first segment's columns become the shared columnsConfig before
         * any watcher is created, as setConfig appends them. An empty parse leaves no strategies
         * and columnsConfig unchanged.
         */
        public void setConfiguration(String config) {

            List<Strategies> newStrategies = generateMultiStrategy(config);
            removeAllStrategies();

            //remove over-max strategies
            while (newStrategies.size() > MAX_STRATEGIES) {
                //place a log line on over-limit
                String name = parseWindowName(newStrategies.get(MAX_STRATEGIES).SingleConfig);
                logger.info("Multistrategy over limit ignoring: " + name);
                newStrategies.remove(MAX_STRATEGIES);
            }
            if (newStrategies.size() > 0) {
                columnsConfig = newStrategies.get(0).Columns;
                for (Strategies s : newStrategies) {
                    DataWatcher data = new DataWatcher();
                    data.setConfig(s.SingleConfig);
                    data.setForeground(new Color(s.ForeGroundColor));
                    data.setBackground(new Color(s.BackGroundColor));
                    data.setDisabled(s.Disabled);
                    strategies.add(data);
                }
            }
        }

        /**
         * Re-setting each config makes replaceColumnData swap in the current columnsConfig and
         * restarts that strategy's streaming.
         */
        public void updateColumns() {
            for (DataWatcher data : strategies) {
                // The replaceColumnData method replaces streaming strategy's columns with the multi-StrategyConfig  
                data.setConfig(data._config);
            }
        }
    }
    /**
     * Captured from the table when the Columns dialog opens, then applied by refreshColumns to the
     * column list.
     */
    private final ColumnListState columnListState = new ColumnListState();
    private DataWatcher dW = null;
    private final ConnectionMaster _connectionMaster;
    /**
     * Starts true, so column headers are text until the Text Headers option is turned off.
     */
    private boolean textHeaders = true;
    private ActionListener strategyColorsListener;
    /**
     * Latest column list reported by a subscription or history request; refreshColumns rebuilds
     * the table from it.
     */
    private List<ColumnInfo> _columns = new ArrayList<ColumnInfo>();
    private final List<ColumnInfo> allColumns = new ArrayList<ColumnInfo>();
    private final RowDataTableModel tableModel = new RowDataTableModel();
    private final MultiStrategyConfiguration multiStrategyConfiguration = new MultiStrategyConfiguration();
    /**
     * Used by addDefaultColumns to count the existing numbered column entries.
     */
    private static final String COLUMNS_NUMBERSSPLIT_ON = "&show";
    private final HistoryTimeFrame timeframe;
    /**
     * Limit applied by restore, the New Strategy menu entry and setConfiguration.
     */
    private static final int MAX_STRATEGIES = 10;
    private final ColumnInfo _strategyNameColumnInfo;
    private final JPopupMenu popupMenu = new JPopupMenu();

    JPopupMenu getPopup(){
        return popupMenu;
    }

    private final JMenu strategiesMenu = new JMenu("Strategies");
    JMenu historyMenu = new JMenu("History");
    private final javax.swing.JMenuItem deleteAllMenuItem = new javax.swing.JMenuItem("Delete All...");
    /**
     * Extra column choices passed to the Columns dialog; holds the strategy-name field.
     */
    private List<ConfigWindowManager.IDisplayColumn> extraColumns = new ArrayList<ConfigWindowManager.IDisplayColumn>();
    private final javax.swing.JMenuItem settingsToolStripMenuItem = new javax.swing.JMenuItem("Settings...");
    private final javax.swing.JCheckBoxMenuItem realTimeMenuItem = new javax.swing.JCheckBoxMenuItem("Real Time", true);
    private final javax.swing.JMenuItem timeFrameMenuItem = new javax.swing.JMenuItem("Time Frame...");
    private final javax.swing.JMenuItem clearMenuItem = new javax.swing.JMenuItem("Clear");
    private final javax.swing.JMenuItem columnsMenuItem = new javax.swing.JMenuItem("Columns...");
    private final javax.swing.JMenuItem windowNameMenuItem = new javax.swing.JMenuItem("Window Name...");
    private final javax.swing.JCheckBoxMenuItem textHeadersCheckBox = new javax.swing.JCheckBoxMenuItem("Text Headers");
    private final javax.swing.JCheckBoxMenuItem dontRepeatForCheckBox = new javax.swing.JCheckBoxMenuItem("Don't Repeat For...");
    private final javax.swing.JMenuItem graphicalIndicatorToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Graphical Indicator");
    private final javax.swing.JMenu saveMenu = new javax.swing.JMenu("Save...");
    private final javax.swing.JMenuItem saveToCloudToolStripMenuItem = new javax.swing.JMenuItem("Save To Cloud...");
    private final javax.swing.JMenuItem saveContentsToolStripMenuItem = new javax.swing.JMenuItem("Save Contents...");
    private final JFrame parentFrame;
    private String fileNameSavedContents;
    private String baseWindowName = "";
    private String lastWindowName = "";
    private boolean isGraphicalMode;
    /**
     * Saved column states by target view index, filled by restore; the TreeMap lets applyListState
     * move columns in ascending order.
     */
    private TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<Integer, RowDataTableColumnState>();

    /**
     * One label is reused for every strategy-name cell: getTableCellRendererComponent only records
     * the table and row, and paintComponent looks up the row's watcher and shows its _name.
     */
    private static class StrategyNameCellRenderer extends JLabel implements TableCellRenderer {

        private RowDataTable rowDataTable;
        private Color color;
        private int row;
        private int column;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setOpaque(true);
            Font tableFont = table.getFont();
            setFont(tableFont);
            rowDataTable = (RowDataTable) table;
            this.color = rowDataTable.getForeground();
            this.row = row;
            this.column = column;
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            TableModel tm = rowDataTable.getModel();
            RowDataTableModel rModel = (RowDataTableModel) tm;
            DataWatcher watcher;
            // The view row is converted to the model row; a row at or past the model's end gets
            // no text.
            int modelRow = rowDataTable.convertRowIndexToModel(row);
            if (modelRow >= rModel.getRowCount()) {
                setText("");
            } else {
                RowData rowData = rModel.getRow(modelRow);
                // Rows never tagged with a watcher, such as history rows that had no numeric ID,
                // show a blank name.
                if (rowData.getData().containsKey(DataWatcher.class)) {
                    watcher = (DataWatcher) rowData.getData().get(DataWatcher.class);
                    setText(watcher._name);
                } else {
                    setText("");
                }
            }          
            super.paintComponent(g);
        }
    }

    private JScrollPane jScrollPane;
    private RowDataTable rowDataTable;                    
}
