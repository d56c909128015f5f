/*
 * Builds the table's RowDataTableColumns from ColumnInfo entries, giving each an icon or text
 * header renderer, a cell renderer picked from its format and internal code, a preferred width and
 * the next model index from a running counter. It registers with the application's image cache
 * when constructed, so the Environment's connection master must already be available. When the
 * cache reports new images, it checks the icon-header columns still lacking an icon and, if any
 * now has one, notifies every registered HandleHeaderUpdate callback, which RowDataTable uses to
 * repaint its header. It also snapshots column state keyed by internal code.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.gui.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

public class RowDataTableColumnModel
        extends DefaultTableColumnModel
        implements ImageCacheManager.CachedImageAvailable {
    public interface HandleHeaderUpdate {
        void onHeaderUpdated();
    }

    /**
     * A set, so registering the same callback twice still gives one notification; the notification
     * order is not defined.
     */
    private final Set<HandleHeaderUpdate> headerUpdateCallbacks = new HashSet<>();

    public void addHandleHeaderUpdateCallback(HandleHeaderUpdate callback) {
        headerUpdateCallbacks.add(callback);
    }

    /**
     * Logs under RowDataTable's logger name.
     */
    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());

    private final ImageCacheManager imageCacheManager;

    private ArrayList<ColumnInfo> columns = new ArrayList<>();
    /**
     * Keep track of column info to column header for looking up icons when they
     * are received.
     */
    private final HashMap<ColumnInfo, IconHeader> iconHeaders = new HashMap<>();

    /** Shows that the column model is already frozen */
    private boolean isFrozen = false;

    public boolean getIsFrozen() {
        return isFrozen;
    }

    /**
     * Read only when header renderers are created in getTableColumn, so headers built earlier keep
     * the old value.
     */
    public void setIsFrozen(boolean isFrozen) {
        this.isFrozen = isFrozen;
    }

    /**
     * Map the column to a rowdatatablecolumn so we can reuse that.
     */
    private final HashMap<ColumnInfo, RowDataTableColumn> columnInfoMap = new HashMap<>();

    /** Next model index to assign to an added column */
    int i = 0;

    /**
     * Starts with no columns; columns come from later addColumn calls.
     */
    public RowDataTableColumnModel() {
        imageCacheManager = Environment.getInstance().getConnectionMaster()
                .getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);
    }

    public RowDataTableColumnModel(ArrayList<ColumnInfo> columns) {
        imageCacheManager = Environment.getInstance().getConnectionMaster()
                .getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);

        replaceColumns(columns);
        // Assigned only after replaceColumns: its removeAllColumns clears the columns field, which
        // would empty the caller's list if that list were stored first.
        this.columns = columns;
    }

    /**
     * Model indexes restart from 0 because removeAllColumns resets the counter, so the third
     * ColumnInfo gets model index 2.
     */
    private void replaceColumns(ArrayList<ColumnInfo> columns) {
        removeAllColumns();

        int totalWidth = 0;

        for (ColumnInfo columnInfo : columns) {
            RowDataTableColumn tableColumn = getTableColumn(columnInfo);

            totalWidth += columnInfo.getPreferredWidth();

            // Set the model index here.
            tableColumn.setModelIndex(i);

            addColumn(tableColumn);

            i++;
        }

        // Overwrites the inherited width cache with the sum of the ColumnInfo preferred widths.
        totalColumnWidth = totalWidth;
    }

    /**
     * Reuses the column already mapped for this ColumnInfo, if there is one, but always fits a new
     * header renderer, cell renderer, header value and preferred width, so a reused column is
     * refreshed from the current ColumnInfo and isFrozen.
     */
    public RowDataTableColumn getTableColumn(ColumnInfo columnInfo) {

        RowDataTableColumn tableColumn;
        if (columnInfoMap.containsKey(columnInfo)) {
            tableColumn = (RowDataTableColumn) columnInfoMap.get(columnInfo);
        } else {
            tableColumn = new RowDataTableColumn(columnInfo);
        }

        if (!columnInfo.getTextHeader()) {
            IconHeader iconHeader = new IconHeader(columnInfo, Environment.getInstance().getConnectionMaster(),
                    isFrozen);
            tableColumn.setHeaderRenderer(iconHeader);
            // Only icon headers are recorded, since onCachedImageAvailable checks these alone for
            // late icons.
            iconHeaders.put(columnInfo, iconHeader);
        } else {
            TextHeader textHeader = new TextHeader(columnInfo, isFrozen);
            tableColumn.setHeaderRenderer(textHeader);
        }

        tableColumn.setHeaderValue(columnInfo.getLongDescription());
        tableColumn
                .setCellRenderer(getTableCellRenderer(columnInfo));
        tableColumn.setPreferredWidth(columnInfo.getPreferredWidth());

        // this is a baby hack to force the size of the lights column
        if ("i".equals(columnInfo.getFormat()) || "D_Type".equals(columnInfo.getInternalCode())) {
            // With minimum and maximum both 40, the column is held at 40 pixels whatever preferred
            // width was set above.
            tableColumn.setMinWidth(40);
            tableColumn.setMaxWidth(40);
        }

        return tableColumn;
    }

    /**
     * Add the column to the model.
     * 
     * @param inf a ColumnInfo object.
     */
    public void addColumn(ColumnInfo inf) {
        RowDataTableColumn custCol = getTableColumn(inf);

        // Recording the column here lets a later getTableColumn for the same ColumnInfo reuse it.
        columnInfoMap.put(inf, custCol);

        // Takes the next counter value, so a column added after n existing ones gets model index
        // n.
        custCol.setModelIndex(i);
        columns.add(inf);

        // The TableColumn overload inherited from DefaultTableColumnModel adds the column to the
        // view and notifies listeners.
        addColumn(custCol);

        i++;
    }

    public void removeAllColumns() {
        // Clears the inherited column list directly rather than through removeColumn, so no
        // column-removed events are fired; resetting the counter means the next column added gets
        // model index 0.
        tableColumns.clear();
        columnInfoMap.clear();
        iconHeaders.clear();
        columns.clear();

        i = 0;
    }

    private TableCellRenderer getTableCellRenderer(ColumnInfo inf) {
        // A null format always gets the default renderer, even for D_Desc or D_Type. Otherwise
        // D_Desc takes precedence over the icon test, so format "i" with code D_Desc gets
        // DescriptionCellRenderer.
        String format = inf.getFormat();

        if (null != format) {
            if ("D_Desc".equals(inf.getInternalCode())) {
                return new DescriptionCellRenderer();
            } else if ("i".equals(format) || "D_Type".equals(inf.getInternalCode())) {
                return new AlertTypeCellRenderer();
            } else {
                return new CellRenderer(inf);
            }
        } else {
            return new DefaultTableCellRenderer();
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers also change what
     * onCachedImageAvailable walks.
     */
    public ArrayList<ColumnInfo> getAllColumns() {
        return columns;
    }

    @Override
    public void onCachedImageAvailable() {
        // Only icon-header columns whose header still has no icon are looked up; any icon found is
        // not stored here, and the callbacks are only told so the header repaints.
        boolean foundImages = false;

        // Check to see if an icon is available for the column that didn't previously have one
        for (ColumnInfo columnInfo : columns) {
            if (iconHeaders.containsKey(columnInfo)) {
                IconHeader iconHeader = iconHeaders.get(columnInfo);
                ImageIcon imageIcon = iconHeader.getImageIcon();

                if (null == imageIcon) {
                    imageIcon = imageCacheManager.getFilter(columnInfo.getInternalCode());

                    if (null != imageIcon) {
                        foundImages = true;
                        String debugView = "in onCachedImageAvailable and found icon for " + columnInfo.getInternalCode();
                        logger.debug(debugView);
                    } else {
                        String debugView = "in onCachedImageAvailable and imageIcon is still null for "
                                + columnInfo.getInternalCode();
                        logger.debug(debugView);
                    }
                }
            }
        }

        // Callbacks fire only when at least one new icon was found, so other cache updates cause
        // no repaint.
        if (foundImages) {
            for (HandleHeaderUpdate callback : headerUpdateCallbacks) {
                callback.onHeaderUpdated();
            }
        }
    }

    /**
     * Get a map of column state keyed by the internal code for each column.
     */
    public HashMap<String, RowDataTableColumnState> getColumnState() {
        // Walks columns in view order and keys each by internal code; a later column with the same
        // code replaces the earlier entry.
        HashMap<String, RowDataTableColumnState> columnStates = new HashMap<>();

        for (int i = 0; i < getColumnCount(); i++) {
            RowDataTableColumn column = (RowDataTableColumn) getColumn(i);
            RowDataTableColumnState columnState = new RowDataTableColumnState(column);

            columnStates.put(column.columnInfo.getInternalCode(), columnState);
        }

        return columnStates;
    }
}
