package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The Group and Sort By dialog of an alert window: the column to sort by, the sort direction,
 * and which alerts of one symbol to keep (newest, oldest or all).
 * The chosen values are kept in fields and copied from the controls only on OK, so the window
 * can read and set them while the dialog is hidden.
 */
public class GroupSortBy extends javax.swing.JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;
    /**
     * Null until a column is chosen or set.
     */
    private ColumnInfo sortColumn;
    private RowDataTable.SortType sortType = RowDataTable.SortType.Ascending;
    private RowDataTable.GroupType groupType = RowDataTable.GroupType.KeepNewest;

    private final JComboBox<ColumnInfo> sortColumnBox = new JComboBox<ColumnInfo>();
    private final JComboBox<RowDataTable.SortType> sortTypeBox = new JComboBox<RowDataTable.SortType>(RowDataTable.SortType.values());
    private final JComboBox<RowDataTable.GroupType> groupTypeBox = new JComboBox<RowDataTable.GroupType>(RowDataTable.GroupType.values());

    public GroupSortBy(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Group and Sort By");
        // The window is kept and shown again, so closing it by its frame must count as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose(RET_CANCEL);
            }
        });
        // Three rows of a label and its box.
        JPanel fields = new JPanel(new GridLayout(3, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Sort by:"));
        fields.add(sortColumnBox);
        fields.add(new JLabel("Sort order:"));
        fields.add(sortTypeBox);
        fields.add(new JLabel("For each symbol:"));
        fields.add(groupTypeBox);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The boxes are copied only here, so Cancel leaves the stored values as they were.
                // With nothing selected the sort column becomes null.
                sortColumn = (ColumnInfo) sortColumnBox.getSelectedItem();
                sortType = (RowDataTable.SortType) sortTypeBox.getSelectedItem();
                groupType = (RowDataTable.GroupType) groupTypeBox.getSelectedItem();
                doClose(RET_OK);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * The columns offered as sort columns, normally the window's current columns.
     */
    public void setColumns(List<ColumnInfo> columns) {
        // The box is refilled from scratch, so the stored column must be selected again
        // afterwards.
        sortColumnBox.removeAllItems();
        if (null != columns) {
            for (ColumnInfo column : columns) {
                sortColumnBox.addItem(column);
            }
        }
        // Matched with equals. A column that is not among the items leaves the box on whatever it
        // holds, normally the first item added; null leaves nothing selected. OK then stores what
        // the box shows.
        sortColumnBox.setSelectedItem(sortColumn);
        // Resized to fit the new column names.
        pack();
    }

    public ColumnInfo getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(ColumnInfo sortColumn) {
        this.sortColumn = sortColumn;
        // The field is set even when the box cannot select this column.
        sortColumnBox.setSelectedItem(sortColumn);
    }

    public RowDataTable.SortType getSortType() {
        return sortType;
    }

    public void setSortType(RowDataTable.SortType sortType) {
        this.sortType = sortType;
        sortTypeBox.setSelectedItem(sortType);
    }

    public RowDataTable.GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(RowDataTable.GroupType groupType) {
        this.groupType = groupType;
        groupTypeBox.setSelectedItem(groupType);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Writes the GROUP_SORT_BY child that AlertPanel.restore reads back; SORTBY is the sort
     * column's internal code.
     */
    public void save(Element description) {
        Element element = XmlHelper.newElement(description, "GROUP_SORT_BY");
        // The enum names are written, for fromString in load to read back.
        XmlHelper.setAttribute(element, "GROUPTYPE", groupType.name());
        XmlHelper.setAttribute(element, "SORTTYPE", sortType.name());
        // With no sort column the attribute is written as "".
        XmlHelper.setAttribute(element, "SORTBY", null == sortColumn ? "" : sortColumn.getInternalCode());
    }

    /**
     * Reads the group and sort types back. The sort column is found by the window once its
     * columns arrive, so the old one is dropped here.
     */
    public void load(Element description) {
        Element element = XmlHelper.getChildElement(description, "GROUP_SORT_BY");
        // The current types are passed along with the read text, as the values to keep.
        setGroupType(RowDataTable.GroupType.fromString(XmlHelper.getStringAttribute(element, "GROUPTYPE", ""), groupType));
        setSortType(RowDataTable.SortType.fromString(XmlHelper.getStringAttribute(element, "SORTTYPE", ""), sortType));
        // Also clears the box's selection until the window supplies its columns.
        setSortColumn(null);
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, because the caller reads it as soon as the modal dialog
        // is hidden.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
