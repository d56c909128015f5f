package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.data.SendManager;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.CloudLayoutItem;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultRowSorter;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;

/**
 * Dialog to pick a layout or window from the cloud, load it, delete it, share it
 * or revoke its sharing.  Also imports a shared layout or window by its code.
 */

public class LoadFromCloud extends JDialog  implements TalkWithServer.IResponseListener, RowDataTable.Customizer {
    /** Return status, ret_cancel=no load, ret_ok=loaded. */
    public static final int RET_CANCEL = 0;
    /** Return status showing that a layout item is loaded. */
    public static final int RET_OK = 1;

    private final SendManager sendManager;
    /**
     * Set only by doClose. Every response listener checks it first, so replies that arrive after
     * the dialog is disposed neither touch its widgets nor trigger a resend.
     */
    private boolean aborted    = false; // once closed, ignore server responses
    /**
     * Set at the end of the constructor, after the table columns and listeners exist.
     */
    private boolean formShown  = false; // dialog setup finished
    private RowDataTableModel cloudTableModel;
    private ArrayList<RowData> cloudItems;
    private CloudItemType currentTypeFilter = CloudItemType.All;
    private final Frame parentFrame;

    // the loaded item definition, set when a load or import finishes
    private Element itemDefinition = null;
    public Element getItemDefinition() {
        return itemDefinition;
    }

    /** Creates new form LoadFromCloud
     * @param parent Parent frame for modal
     * @param modal Generally true, modal
     * @param sendManager sender of requests
     */

    public LoadFromCloud(Frame parent, boolean modal, SendManager sendManager) {
        super(parent, modal);
        parentFrame = parent;
        this.sendManager = sendManager;
        initComponents();
        this.setTitle("Load from Cloud");

        // ask for the list; the response fills the table
        requestList();

        // this sets the column names, widths, and so forth
        setupCloudTable();

        // done with the UI load
        formShown = true;

        // change of search text filters list
        jTextFieldSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                filterCloudItems();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filterCloudItems();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                filterCloudItems();
            }
        });

        // change of text code.   update the other controls.
        jTextFieldCode.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }
        });

        // make escape key close the dialog with cancel return code.
        String cancelName = "cancel";
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape cancel from any focused child, such as
        // the search field or the table.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
    }

    // the text code changed, update the other controls if needed
    private void reflectCodeTextChanged() {
        // update after the document event, not during.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Typing a code wins over the table, so any row selection is dropped.
                if (!jTextFieldCode.getText().isEmpty())
                    cloudTable.clearSelection();
                describeSelectedItems();
            }
        });
    }

    private void setupCloudTable() {
        // 1. name
        ColumnInfo cloudItemName = new ColumnInfo();
        // this will be shown in the table header
        cloudItemName.setDescription("Name");
        // this is the key in the row data
        cloudItemName.setInternalCode("SHORT_DESCRIPTION");
        // The internal code and the wire name are the same key the RowData is read with. They must
        // match the field names that CloudLayoutItem.toRowData writes.
        cloudItemName.setWireName("SHORT_DESCRIPTION");
        // text used to size the column
        cloudItemName.setSizeHint("LONG_DESCRIPTION");
        // always using text headers
        cloudItemName.setTextHeader(true);

        // 2. last modified
        ColumnInfo cloudItemLastModified = new ColumnInfo();
        cloudItemLastModified.setDescription("Time");
        cloudItemLastModified.setInternalCode("CREATION");
        cloudItemLastModified.setWireName("CREATION");
        // text used to size the column
        cloudItemLastModified.setSizeHint("XX/XX/XXXX XX:XX:XX PM");
        cloudItemLastModified.setFormat("t");
        // always using text headers
        cloudItemLastModified.setTextHeader(true);

        // 3. type of window
        ColumnInfo cloudItemType = new ColumnInfo();
        cloudItemType.setDescription("Type");
        cloudItemType.setInternalCode("FILE_TYPE");
        cloudItemType.setWireName("FILE_TYPE");
        // text used to size the column
        cloudItemType.setSizeHint("Multistrategy Window");
        // always using text headers
        cloudItemType.setTextHeader(true);

        cloudTableModel = new RowDataTableModel();
        cloudTable.setTableModel(cloudTableModel, this);
        cloudTable.addColumn(cloudItemName);
        cloudTable.addColumn(cloudItemLastModified);
        cloudTable.addColumn(cloudItemType);
        cloudTable.setRowSelectionAllowed(true);

        // mouse listener = click to show the long description
        cloudTable.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // translate to model first.  these are different.
                int selectedRow = cloudTable.rowAtPoint(e.getPoint());
                // The sorter reorders the view, so a view row index must be converted to a model
                // index before it is used with getRowDatas.
                int modelRow = cloudTable.convertRowIndexToModel(selectedRow);

                // finally, get the data, and format it
                RowData rowData = cloudTable.getRowDatas().get(modelRow);
                if (null != rowData) {
                    String longDescription = rowData.getAsString("LONG_DESCRIPTION", "");
                    jTextAreaDescription.setText(longDescription);
                    describeSelectedItems();
                } else
                    jTextAreaDescription.setText("");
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
        // This replaces the sorter so sort keys can be set. Key index 1 is the Time column,
        // because columns are numbered in the order they were added above: Name=0, Time=1, Type=2.
        cloudTable.setAutoCreateRowSorter(true);
        DefaultRowSorter sorter = (DefaultRowSorter) cloudTable.getRowSorter();
        // sort by the time column, newest first
        ArrayList list = new ArrayList();
        list.add(new RowSorter.SortKey(1, SortOrder.DESCENDING));
        sorter.setSortKeys(list);
        // Newest items come first until the user clicks a header.
        sorter.sort();
    }

    /**
     * Once set by the Load button, no shown code clears it. From then on describeSelectedItems
     * keeps every action control disabled until the dialog closes.
     */
    private boolean loadInProgress = false;

    /** The text area to describes the selected item, or describe import. */
    private void describeSelectedItems() {
        // While a load or import is pending, nothing can be changed or started a second time.
        if (loadInProgress) {
            jTextFieldCode.setEnabled(false);
            loadButton.setEnabled(false);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
            revokeButton.setEnabled(false);
            return;
        }

        // A non-empty code means import. Only Load stays enabled, and the table is cleared and
        // disabled so that loadButtonActionPerformed takes the import branch.
        if (!jTextFieldCode.getText().isEmpty()) {
            // prefer code entry
            jTextFieldCode.setEnabled(true);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
            loadButton.setEnabled(true);
            revokeButton.setEnabled(false);
            cloudTable.clearSelection();
            cloudTable.setEnabled(false);
            return;
        }

        // no code entered, use the table selection.
        cloudTable.setEnabled(true);
        // The count is taken in view rows. Each row used below goes through convertRowIndexToModel
        // first.
        int selectedCount = (cloudTable.getSelectedRows()).length;

        if (!jTextFieldCode.getText().isEmpty()) {
            // we do not allow selection of an item
            // if there is code text to import.
            // code has preference here.
            jTextAreaDescription.setText("Import window or layout from another user.");
            cloudTable.clearSelection();
        } else if (selectedCount == 1) {
            // only one item selected, describe it
            int modelRow = cloudTable.convertRowIndexToModel(cloudTable.getSelectedRow());
            RowData rowData = cloudTable.getRowDatas().get(modelRow);
            // show the long description
            String longDescription = rowData.getAsString("LONG_DESCRIPTION", "");
            jTextAreaDescription.setText(longDescription);
        } else {
            // make a statement
            jTextAreaDescription.setText("Select a window or layout.");
        }

        // which buttons to enable
        loadButton.setEnabled(selectedCount == 1);
        deleteButton.setEnabled(selectedCount > 0);
        // Share is offered only for a single item that already has a non-empty CODE.
        if (selectedCount == 1) {
            int modelRow = cloudTable.convertRowIndexToModel(cloudTable.getSelectedRow());
            shareButton.setEnabled(!cloudTable.getRowDatas().get(modelRow).getAsString("CODE", "").equals(""));
        }

        // revoke = if any selected item has a share code
        boolean revokable = false;
        // One selected row with a share code is enough to enable Revoke. The revoke handler skips
        // the rows that have no code.
        for (int row : cloudTable.getSelectedRows()) {
            int modelRow = cloudTable.convertRowIndexToModel(row);
            RowData rowData = cloudTable.getRowDatas().get(modelRow);
            if (!"".equals(rowData.getAsString("CODE", ""))) {
                revokable = true;
                break;
            }
        }
        revokeButton.setEnabled(revokable);

    }

    /** Ask the server for the list of cloud items. */
    private void requestList() {
        sendManager.sendMessage(
                TalkWithServer.createMessage("command", "cloud_list", "wording", "E*TRADE")
                , this);
    }

    /** when response NULL, ask again */
    @Override
    public void onResponse(byte[] body, Object clientId) {
        // After close, the reply is dropped and no new request is sent.
        if (aborted) {
            return;
        }
        // if response is NULL, we resend
        if (null == body) {
            requestList();
        }
        // process the response on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                requestListResponse(body);
            }
        });
    }

    /** fill the table from the list response */
    private void requestListResponse(byte[] body) {
        if (aborted) {
            return;
        }

        // the whole table in one xml response
        Element document = XmlHelper.get(body);
        Element rowsElement = XmlHelper.findElement(document, "ROWS");

        // in the ROWS node, each element is a row
        List<Element> nodes = XmlHelper.getChildElements(rowsElement);

        // The list is rebuilt from each reply. It keeps every item, while the table shows only the
        // filtered subset, so filterCloudItems restores rows from this list.
        cloudItems = new ArrayList<>();

        // for each Row node, pick it apart into fields
        for (Element node : nodes) {
            // parse each node into an cloud layout item
            CloudLayoutItem  cloudLayoutItem = new CloudLayoutItem(node);

            // each line is created as a row data in a table
            RowData rowData = cloudLayoutItem.toRowData();

            // A row goes into both the visible table and the master list. Filtering later rebuilds
            // the table from the master list alone.
            cloudTable.addRow(rowData);
            cloudItems.add(rowData);
        }

        // cloud table changed, describe items for buttons and import
        describeSelectedItems();
    }

    /** the cloud can store different kinds of entries. */
    public enum CloudItemType {
        /**
         * The display text must match the FILE_TYPE text sent by the server, because fromString
         * matches on it. For example, "top list window" maps to TopList.
         */
        All("All"),
        Layout("Layout"),
        Alerts("Alert Window"),
        TopList("Top List Window"),
        MultiStrategy("Multistrategy Window"),
        CompareCount("Compare Count Window"),
        Unknown("Unknown");

        private final String display;

        private CloudItemType(String s) {
            display = s;
        }

        @Override
        public String toString() {
            return display;
        }

        /** Convert String to CloudItemType, like look up by name */
        public static CloudItemType fromString(String text) {
            // The match is case-insensitive against the display text, not the constant name. Null
            // or unmatched text throws IllegalArgumentException.
            if (text != null) {
                for (CloudItemType b : CloudItemType.values()) {
                    if (text.equalsIgnoreCase(b.display)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }

    }

    /** from the UI, we have two options for filter.
     * <br>The table itself maintains the active list of items.
     * <br>We need a separate list of all items, that we reset from, for filtering
     */
    private void filterCloudItems() {

        // check for the inactive state of this field
        String currentSearchFilter = jTextFieldSearch.getText();
        boolean doingStringSearch = true;
        // The initial "Search" prompt text counts as no search, just like an empty field.
        if ("".equals(currentSearchFilter) || "Search".equals(currentSearchFilter)) {
            doingStringSearch = false;
        }

        // The table is emptied before the null check. If the list has not arrived yet, the table
        // stays empty.
        cloudTable.removeAllRows();

        // the list has not arrived yet
        if (cloudItems == null) {
            return;
        }

        for (RowData rowData : cloudItems) {

            String fileType = rowData.getAsString("FILE_TYPE", "");
            String itemName = rowData.getAsString("SHORT_DESCRIPTION", "");

            // A type that fromString rejects stays Unknown. Such an item is shown only under the
            // All or Unknown filters.
            CloudItemType cloudItemType = CloudItemType.Unknown;

            // check for the convertible text
            try {
                cloudItemType = CloudItemType.fromString(fileType);
            } catch (Exception e) {
            }

            // if it's not a filter match, keep going
            if (cloudItemType != currentTypeFilter && currentTypeFilter != CloudItemType.All) {
                continue;
            }

            if (doingStringSearch) {
                // This is a case-insensitive substring match on the short name. For example, "top"
                // matches "My Top Picks".
                if (!itemName.toLowerCase().contains(currentSearchFilter.toLowerCase())) {
                    continue;
                }
            }

            // this is not filtered out, add it back into the table
            cloudTable.addRow(rowData);
        }
        // rows changed, refresh description and buttons once the queued row changes are done
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                describeSelectedItems();
            }
        });

    }

    /**
     * @return the returnStatus
     */
    public int getReturnStatus() {
        return returnStatus;
    }


	/**
	 * Cells are rendered unchanged. This only meets the RowDataTable.Customizer contract.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {
        return component;
	}

    /**
     * This method is called from within the constructor to initialize the dialog.
     */
    private void initComponents() {
        jPanelMain = new JPanel();
        jPanelTop = new JPanel();
        jTextFieldSearch = new JTextField();
        jComboBox1 = new JComboBox<CloudItemType>();
        jPanelGrid = new JPanel();
        jScrollPane2 = new JScrollPane();
        cloudTable = new RowDataTable();
        jPanelDescription = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextAreaDescription = new JTextArea();
        jPanelImport = new JPanel();
        jLabelImport = new JLabel();
        jTextFieldCode = new JTextField();
        jPanelButtons = new JPanel();
        loadButton = new JButton();
        deleteButton = new JButton();
        shareButton = new JButton();
        revokeButton = new JButton();
        cancelButton = new JButton();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        jPanelMain.setLayout(new GridBagLayout());

        jPanelTop.setLayout(new GridLayout(1, 2));

        jTextFieldSearch.setText("Search");
        jTextFieldSearch.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                jTextFieldSearchPropertyChange(evt);
            }
        });
        jTextFieldSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                jTextFieldSearchKeyTyped(evt);
            }
        });
        jPanelTop.add(jTextFieldSearch);

        jComboBox1.setModel(new DefaultComboBoxModel<CloudItemType>(CloudItemType.values()));
        jComboBox1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jComboBox1ItemStateChanged(evt);
            }
        });
        jPanelTop.add(jComboBox1);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        jPanelMain.add(jPanelTop, gridBagConstraints);

        jPanelGrid.setBorder(null);
        jPanelGrid.setLayout(new BorderLayout());

        // This four-column placeholder model is replaced when setupCloudTable calls setTableModel.
        cloudTable.setModel(new DefaultTableModel(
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
        jScrollPane2.setViewportView(cloudTable);

        jPanelGrid.add(jScrollPane2, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        jPanelMain.add(jPanelGrid, gridBagConstraints);

        jPanelDescription.setPreferredSize(new Dimension(238, 70));
        jPanelDescription.setLayout(new BorderLayout());

        jTextAreaDescription.setColumns(20);
        jTextAreaDescription.setRows(3);
        jTextAreaDescription.setText("Select a window or layout.");
        jTextAreaDescription.setEnabled(false);
        jScrollPane1.setViewportView(jTextAreaDescription);

        jPanelDescription.add(jScrollPane1, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The description area takes 0.3 of the extra height, against 1.0 for the table.
        gridBagConstraints.weighty = 0.3;

        jPanelMain.add(jPanelDescription, gridBagConstraints);

        jPanelImport.setLayout(new GridLayout(2, 1));

        jLabelImport.setText("Import shared window or layout:");
        jPanelImport.add(jLabelImport);
        jPanelImport.add(jTextFieldCode);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        jPanelMain.add(jPanelImport, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(jPanelMain, gridBagConstraints);

        jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        loadButton.setText("Load");
        loadButton.setEnabled(false);
        loadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(loadButton);
        // Enter triggers Load whenever Load is enabled, which covers a single selected row or a
        // typed code.
        getRootPane().setDefaultButton(loadButton);

        deleteButton.setText("Delete");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(deleteButton);

        shareButton.setText("Share");
        shareButton.setEnabled(false);
        shareButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                shareButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(shareButton);

        revokeButton.setText("Revoke Sharing");
        revokeButton.setEnabled(false);
        revokeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                revokeButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(revokeButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(jPanelButtons, gridBagConstraints);

        pack();
    }

    private void loadButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadButtonActionPerformed
        // Marking the dialog as loading disables the controls so a second load cannot start.
        this.setTitle(" (Loading)");
        loadInProgress = true;
        describeSelectedItems();

        // look for selected item first
        Map<String, byte[]> command = null;
        int selectedItems = cloudTable.getSelectedRowCount();
        // A table selection takes precedence. A typed code is used only when no row is selected,
        // and describeSelectedItems clears the selection whenever a code is present.
        if (selectedItems > 0) {
            // find the selected item, get it's id to load it from cloud
            int selectedRow = cloudTable.getSelectedRow();
            int modelRow = cloudTable.convertRowIndexToModel(selectedRow);
            RowData rowData = cloudTable.getRowDatas().get(modelRow);

            String id = rowData.getAsString("ID","");
            // A row without an ID sends nothing, so the dialog stays in the loading state.
            if (!"".equals(id))
                command = TalkWithServer.createMessage(
                    "command", "cloud_load", "id", id);

        } else {
            command = TalkWithServer.createMessage(
                    "command", "cloud_import","code", jTextFieldCode.getText());
        }

        if (null != command)
            sendLoadImportCommand(command);
    }

    /** Send the load or import command to the server, resending when there is no response.
     * @param command the command message.
     */
    private void sendLoadImportCommand(Object command) {
        // The command itself is passed as the client id, so a null reply resends the identical
        // message through clientId.
        sendManager.sendMessage((Map<String, byte[]>) command
                , new TalkWithServer.IResponseListener() {
                    @Override
                    public void onResponse(byte[] body, Object clientId) {
                        if (aborted) {
                            return;
                        }
                        if (null == body) {
                            sendLoadImportCommand(clientId);
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    loadImportCommandResponse(body);
                                }
                            });
                        }
                    }
                }, false, command);
    }

    /** Handle the cloud_load or cloud_import response: the LAYOUT element holds the item definition as text. */
    private void loadImportCommandResponse(byte[] body) {
        // split out the layout text and parse it
        Element apiWrapper = XmlHelper.get(body);
        Element layout = XmlHelper.getChildElement(apiWrapper, "LAYOUT");
        // The LAYOUT element's text is itself XML and is parsed a second time. An empty text gives
        // the default "", which is passed to XmlHelper.get.
        Element wrapper = XmlHelper.get(XmlHelper.getText(layout, ""));
        if (null == wrapper) {
            JOptionPane.showMessageDialog(parentFrame, "Unable to load this item.", "Load from Cloud", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // keep it for the caller
            itemDefinition = wrapper;
        }
        // RET_OK is returned even when parsing failed. In that case itemDefinition stays null, so
        // callers must check getItemDefinition.
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        doClose(RET_CANCEL);
    }

    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        doClose(RET_CANCEL);
    }

    private void jComboBox1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBox1ItemStateChanged
        currentTypeFilter = (CloudItemType)jComboBox1.getSelectedItem();
        filterCloudItems();
    }//GEN-LAST:event_jComboBox1ItemStateChanged

    private void jTextFieldSearchKeyTyped(KeyEvent evt) {//GEN-FIRST:event_jTextFieldSearchKeyTyped
    }//GEN-LAST:event_jTextFieldSearchKeyTyped

    private void jTextFieldSearchPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_jTextFieldSearchPropertyChange
    }//GEN-LAST:event_jTextFieldSearchPropertyChange

    private void deleteButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed

        // Rows are collected first and removed afterwards, so removing them cannot shift the
        // selected indices still being iterated.
        List<RowData> toDelete = new ArrayList<>();

        // find the selected item, get it's id to delete from cloud
        for (int itemId : cloudTable.getSelectedRows()) {
            int modelRow = cloudTable.convertRowIndexToModel(itemId);
            RowData rowData = cloudTable.getRowDatas().get(modelRow);

            String id = rowData.getAsString("ID","");
            // A row without an ID is removed locally without any server call.
            if(!"".equals(id))
                sendDeleteCommand(id);
            // the row will be removed from all display areas
            toDelete.add(rowData);
        }

        for(RowData deleting : toDelete) {
            cloudTable.removeRow(deleting);
            // keep filtering from bringing the row back
            if (cloudItems != null)
                cloudItems.remove(deleting);
        }
        describeSelectedItems();
    }//GEN-LAST:event_deleteButtonActionPerformed

    private void shareButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_shareButtonActionPerformed
        // start shareable code dialog with the selection code.
        int selectedItems = cloudTable.getSelectedRowCount();
        if (selectedItems < 1)
            return;

        int modelRow = cloudTable.convertRowIndexToModel(cloudTable.getSelectedRow());
        RowData selectedRowData = cloudTable.getRowDatas().get(modelRow);

        String code = selectedRowData.getAsString("CODE","");
        if ("".equals(code))
            return;

        // The code is copied to the system clipboard as a convenience. In a headless environment
        // the copy is skipped and the share dialog still opens.
        try {
            // may take some time or fail.
            StringSelection stringSelection = new StringSelection(code);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, stringSelection);
        } catch (HeadlessException ex) {
        }

        CollaborateForm collaborate = new CollaborateForm(parentFrame, true);
        collaborate.setConfig(code);
        collaborate.setLocationRelativeTo(this);
        collaborate.setTitle("Load from Cloud");
        collaborate.setCloudOptions();
        // CollaborateForm is modal, so this call blocks until the form closes. It is then
        // disposed.
        collaborate.setVisible(true);
        collaborate.dispose();
    }//GEN-LAST:event_shareButtonActionPerformed

    /**
     * Remove the share code from the selected items, then tell the server to revoke it.
     * The shareable code will no longer be valid.
     */
    private void revokeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_revokeButtonActionPerformed
        // look for selected item
        for (int itemId : cloudTable.getSelectedRows()) {
            int modelRow = cloudTable.convertRowIndexToModel(itemId);
            RowData rowData = cloudTable.getRowDatas().get(modelRow);

            String code = rowData.getAsString("CODE","");
            if ("".equals(code)) // this item has no code, no reason to revoke
                continue;

            String id = rowData.getAsString("ID","");
            // A row is revoked only when it has both an ID and a CloudLayoutItem under OBJECT. The
            // local code is cleared before the server request, so the buttons reflect the
            // revocation at once.
            if (!"".equals(id) && rowData.getData().get("OBJECT") instanceof CloudLayoutItem) {
                // remove from the display information
                CloudLayoutItem cloudLayoutItem = (CloudLayoutItem) rowData.getData().get("OBJECT");
                cloudLayoutItem.InvalidateCode();

                // remove from the row data
                rowData.getData().put("CODE",null);

                // remove from the server
                sendRevokeCommand(cloudLayoutItem.getID());
            }
        }
        describeSelectedItems();
    }//GEN-LAST:event_revokeButtonActionPerformed

    // ask the server to revoke the share code, resending when there is no response
    private void sendRevokeCommand(String id) {
        Map<String, byte[]> command = TalkWithServer.createMessage(
                "command", "cloud_revoke", "id", id);
        sendManager.sendMessage(command
                , new TalkWithServer.IResponseListener() {
                    @Override
                    public void onResponse(byte[] body, Object clientId) {
                        if (aborted) {
                            return;
                        }
                        if (null == body) {
                            // The id was passed as the client id, so a null reply resends the
                            // revoke for the same item.
                            sendRevokeCommand((String) clientId);
                        }
                    }
                }, false, id);
    }

    // ask the server to delete the item, resending when there is no response
    private void sendDeleteCommand(String id) {
        Map<String, byte[]> command = TalkWithServer.createMessage(
                "command", "cloud_delete", "id", id);
        sendManager.sendMessage(command
                , new TalkWithServer.IResponseListener() {
                    @Override
                    public void onResponse(byte[] response, Object originalId) {
                        if (aborted) {
                            return;
                        }
                        if (null == response) {
                            // The id was passed as the client id, so a null reply resends the
                            // delete for the same item.
                            sendDeleteCommand((String) originalId);
                        }
                    }
                }, false, id);
    }

    /** Close the dialog with the given return status. */
    private void doClose(int retStatus) {
        // The flag is set before disposing, so pending and retried requests stop as soon as their
        // replies arrive.
        aborted = true;
        returnStatus = retStatus;
        this.setVisible(false);
        this.dispose();
    }

    /** main test entry point for the dialog. */
    public static void main(String args[]) {
        // Nimbus is used when it is installed. Any failure is logged, and the default look and
        // feel stays.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LoadFromCloud.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LoadFromCloud.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LoadFromCloud.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(LoadFromCloud.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                LoadFromCloud dialog = new LoadFromCloud(new JFrame(), true, null);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing the test dialog ends the process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // status from the dialog
    private int returnStatus = RET_CANCEL;
    // <editor-fold defaultstate="collapsed" desc="variable code">//GEN-BEGIN:variables
    /** for cloud table */
    private com.meldevik.util.RowDataTable cloudTable;
    /** cancel button */
    private javax.swing.JButton cancelButton;
    /** filter by item type */
    private javax.swing.JComboBox jComboBox1;
    /** label for the import code field */
    private javax.swing.JLabel jLabelImport;
    /** action buttons */
    private javax.swing.JPanel jPanelButtons;
    /** description of the selected item */
    private javax.swing.JPanel jPanelDescription;
    /** Contains the table of cloud items */
    private javax.swing.JPanel jPanelGrid;
    /** import by share code */
    private javax.swing.JPanel jPanelImport;
    /** main panel */
    private javax.swing.JPanel jPanelMain;
    /** top filter options */
    private javax.swing.JPanel jPanelTop;
    /** description scroll pane */
    private javax.swing.JScrollPane jScrollPane1;
    /** table scroll pane */
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextAreaDescription;
    private javax.swing.JTextField jTextFieldCode;
    private javax.swing.JTextField jTextFieldSearch;
    /** action buttons */
    private javax.swing.JButton loadButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton shareButton;
    private javax.swing.JButton revokeButton;

    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
