/*
 * Displays RowData rows from a RowDataTableModel through a RowDataTableColumnModel, with column
 * widths measured from each column's size hints in the current font. Sorting is driven only by
 * code: setSortingEnabled and setTableModel call applySortAndFilter, which either installs a fresh
 * TableRowSorter on the chosen column and sort type or removes the sorter when sorting is off or
 * no column is chosen. The installed sorter also hides rows whose EXCLUDE value is 1. Cell
 * rendering passes through an optional Customizer after the default JTable step. The header
 * repaints when the column model reports new icons, and the whole model can be saved as CSV
 * through a file dialog.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * The actual table that is shown in a scrollpane.
 */
public class RowDataTable extends JTable implements RowDataTableColumnModel.HandleHeaderUpdate {
    /**
     * Provides a way to customize the cell or row rendering. This will be
     * called from
     * PrepareRenderer and allows us to change the background color, for example.
     */
    public interface Customizer {
        /**
         * Called after the default JTable rendering step with the component that step produced,
         * which is null if that step threw; the component returned here replaces it and is what
         * gets painted.
         */
        Component prepareRenderer(TableCellRenderer renderer, Component inComponent, int row,
                int column);
    }

    AlertColors alertColors = new AlertColors();

    /**
     * Held for setTheFont and getTheFont; it is separate from the component font that sizeColumns
     * measures with.
     */
    Font font = null;

    /**
     * Invoked by the column model when a previously missing header icon turns up in the image
     * cache; repainting the header lets the icon headers draw it.
     */
    @Override
    public void onHeaderUpdated() {
        getTableHeader().repaint();
    }

    /**
     * Delegates to the current table model, which the no-argument constructor leaves unset until
     * setTableModel is called.
     */
    public List<RowData> getRowDatas() {
        return model.getRowDatas();
    }

    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());

    /**
     * Replaced by a new instance on every applySortAndFilter call and null whenever sorting is
     * off, so a reference kept from an earlier call points at a sorter that is no longer
     * installed.
     */
    public TableRowSorter<RowDataTableModel> sorter;

    /**
     * Starts false, so neither constructor installs a sorter; sorting needs both this flag and a
     * non-null sortingColumnIndex.
     */
    private boolean sortingEnabled = false;

    public boolean getSortingEnabled() {
        return sortingEnabled;
    }

    /**
     * Takes effect at once: the sorter is rebuilt or removed before this returns.
     */
    public void setSortingEnabled(boolean value) {
        sortingEnabled = value;
        applySortAndFilter();
    }

    private ArrayList<ColumnInfo> columns;

    private Customizer customizer;

    private RowDataTableModel model;
    private final RowDataTableColumnModel rowDataTableColumnModel;

    private GradientColorChooser gradientColorChooser;

    /**
     * Create the RowDataTable with the given model and columns.
     * 
     * @param model   RowDataTableModel to use for data.
     * @param columns An arraylist of ColumnInfo objects.
     */
    public RowDataTable(RowDataTableModel model, ArrayList<ColumnInfo> columns) {
        this.columns = columns;
        this.model = model;
        rowDataTableColumnModel = new RowDataTableColumnModel(columns);
        getTableHeader().setResizingAllowed(true);
        // Must be false before setModel below, otherwise JTable would replace the ColumnInfo-based
        // columns with default columns derived from the model; the column model is likewise
        // installed before the data model.
        autoCreateColumnsFromModel = false;
        rowDataTableColumnModel.addHandleHeaderUpdateCallback(this);
        super.setColumnModel(rowDataTableColumnModel);
        super.setModel(model);
        // Sizing runs after both models are set; no sorter is installed here because
        // sortingEnabled is still false.
        sizeColumns();
        setAutoCreateRowSorter(false);
        setRowSelectionAllowed(true);
    }

    /**
     * Used primarily for nested grid.
     */
    public RowDataTable() {
        // Leaves the data model and customizer unset; setTableModel supplies them later.
        rowDataTableColumnModel = new RowDataTableColumnModel();
        autoCreateColumnsFromModel = false;
        rowDataTableColumnModel.addHandleHeaderUpdateCallback(this);

        setColumnModel(rowDataTableColumnModel);

        // Only clears the sorter here, because sorting starts disabled.
        applySortAndFilter();
    }

    public RowDataTableColumnModel getRowDataTableColumnModel() {
        return rowDataTableColumnModel;
    }

    /**
     * Model column index the sorter sorts by; null means no sorting even when sorting is enabled.
     */
    private Integer sortingColumnIndex = null;

    public Integer getSortingColumnIndex() {
        return sortingColumnIndex;
    }

    /**
     * Only records the index; call applySortAndFilter or setSortingEnabled afterwards for it to
     * take effect.
     */
    public void setSortingColumnIndex(int columnIndex) {
        sortingColumnIndex = columnIndex;
    }

    /**
     * Sum of the widths sizeColumns derived from size hints on its last run; columns without a
     * size hint add nothing.
     */
    int totalPreferredWidth = 0;
    /**
     * Pixel padding added to each measured hint string width.
     */
    private final int widthBuffer = 5;

    /**
     * Applies only while a sorter is installed; with sorting off, rows marked EXCLUDE are shown.
     * The entry identifier is the model row index, so the row is looked up directly in the model.
     * A missing EXCLUDE reads as 0 and the row stays; only exactly 1 hides it, so a row with
     * EXCLUDE 2 is still shown.
     */
    private final RowFilter<Object, Number> rowDataRowFilter = new RowFilter<Object, Number>() {
        @Override
        public boolean include(Entry<? extends Object, ? extends Number> entry) {
            RowDataTableModel model = (RowDataTableModel) entry.getModel();
            Number index = (Number) entry.getIdentifier();

            RowData rowData = model.getRow(index.intValue());

            // Filter out anything that has "EXCLUDE" set to 1.
            boolean exclude = rowData.getAsInt("EXCLUDE", 0) == 1;

            return !exclude;
        }
    };

    /**
     * No row (-1, as from rowAtPoint below the last row or getSelectedRow with nothing selected)
     * stays -1, as it does without a sorter, instead of making the sorter throw.
     */
    @Override
    public int convertRowIndexToModel(int viewRowIndex) {
        return viewRowIndex < 0 ? -1 : super.convertRowIndexToModel(viewRowIndex);
    }

    /**
     * Builds a fresh sorter bound to the current model on each call instead of reusing the old
     * one, so a model swapped in by setTableModel is picked up. Any Throwable is logged and not
     * rethrown, and the steps already done stay in effect.
     */
    public final void applySortAndFilter() {
        try {
            if (sortingEnabled && null != sortingColumnIndex) {
                sorter = new TableRowSorter<RowDataTableModel>(model);

                sorter.setRowFilter(rowDataRowFilter);

                sorter.modelStructureChanged();

                setRowSorter(sorter);

                List<RowSorter.SortKey> sortKeys = new ArrayList<>();
                // Any sort type other than Ascending sorts descending.
                if (sortType == SortType.Ascending) {
                    sortKeys.add(new RowSorter.SortKey(sortingColumnIndex.intValue(), SortOrder.ASCENDING));
                } else {
                    sortKeys.add(new RowSorter.SortKey(sortingColumnIndex.intValue(), SortOrder.DESCENDING));
                }

                sorter.setSortKeys(sortKeys);

                // Marking every column unsortable stops header clicks from changing the order,
                // while the sort keys set above still apply, so only sortingColumnIndex and
                // sortType decide the order.
                Enumeration<TableColumn> tableColumns = rowDataTableColumnModel.getColumns();
                while (tableColumns.hasMoreElements()) {
                    TableColumn column = tableColumns.nextElement();
                    sorter.setSortable(column.getModelIndex(), false);
                }
                // Set to false so we can control selection.
                setAutoCreateRowSorter(false);
            } else {
                // Sorting off or no column chosen: rows appear in model order and the EXCLUDE
                // filter is not applied.
                sorter = null;
                setRowSorter(null);
            }
        } catch (Throwable e) {
            logger.warn("Error applying sort: ", e);
        }
    }

    public int getTotalPreferredWidth() {
        return totalPreferredWidth;
    }

    public void setTheFont(Font font) {
        this.font = font;
    }

    public Font getTheFont() {
        return font;
    }

    /**
     * Recomputes totalPreferredWidth from scratch on each call using the current component font,
     * so call it again after a font change. Columns that are not RowDataTableColumn instances are
     * skipped.
     */
    public final void sizeColumns() {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        Enumeration<TableColumn> tableColumns = rowDataTableColumnModel.getColumns();

        totalPreferredWidth = 0;

        while (tableColumns.hasMoreElements()) {
            TableColumn column = tableColumns.nextElement();

            if (column instanceof RowDataTableColumn) {
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) column;

                String sizeHint = rowDataTableColumn.columnInfo.getSizeHint();

                if (null != sizeHint && !"".equals(sizeHint)) {
                    // Example: a hint measuring 60 pixels gives a preferred and minimum width of
                    // 65, so the column cannot be shrunk below its hint.
                    int preferredWidth = fontMetrics.stringWidth(sizeHint) + widthBuffer;

                    totalPreferredWidth += preferredWidth;

                    rowDataTableColumn.setPreferredWidth(preferredWidth);

                    rowDataTableColumn.setMinWidth(preferredWidth);
                }

                String maxWidthSizeHint = rowDataTableColumn.columnInfo.getMaxWidthSizeHint();

                if (null != maxWidthSizeHint) {
                    // The max hint is measured the same way and caps how wide the column can be
                    // dragged.
                    int maxWidth = fontMetrics.stringWidth(maxWidthSizeHint) + widthBuffer;

                    rowDataTableColumn.setMaxWidth(maxWidth);
                }
            }
        }
    }

    /**
     * Half the preferred width rounded down, but never below 30: 100 gives 50, and 40 gives 30.
     */
    private int getMinimumWidth(int preferredWidth) {

        Double minAsDouble = Math.max(Math.floor((double) preferredWidth * .5), 30.0);

        Double minRounded = Math.floor(minAsDouble);

        Integer minAsInt = new Integer(minRounded.intValue());

        return minAsInt.intValue();
    }

    public void addRow(RowData row) {
        model.addRow(row);
    }

    public void insertRow(RowData row) {
        model.insertRow(row);
    }

    public void addRows(List<RowData> rows) {
        model.addRows(rows);
    }

    public void removeRow(RowData row) {
        model.removeRow(row);
    }

    /**
     * The argument is a model index passed straight to the model; a view index from a sorted or
     * filtered table must go through convertRowIndexToModel first.
     */
    public void removeRow(int row) {
        model.removeRow(model.getRow(row));
    }

    public void removeAllRows() {
        model.removeAllRows();
    }

    public void addColumn(ColumnInfo inf) {
        logger.info("Adding column: " + inf.getDescription() + ", internalCode=" + inf.getInternalCode() + ", format="
                + inf.getFormat());

        model.addNewColumn(inf);

        // Same test the column model uses for its fixed 40-pixel column with
        // AlertTypeCellRenderer.
        if ("i".equals(inf.getFormat()) || "D_Type".equals(inf.getInternalCode())) {
            // This is a baby hack to set the height of all the rows to 20 so we can see the icons.
            setRowHeight(20);
        }
    }

    public void removeAllColumns() {
        model.removeAllColumns();
    }

    /**
     * The column model is handed to the new model before setModel so the model can reach it;
     * getViewCsv, for example, reads column order through it. The sort is then reapplied because
     * the old sorter still points at the previous model. A null customizer leaves default
     * rendering.
     */
    public void setTableModel(RowDataTableModel model, Customizer customizer) {
        this.model = model;
        this.customizer = customizer;

        this.model.setColumnModel(rowDataTableColumnModel);
        super.setModel(this.model);

        applySortAndFilter();
    }

    /**
     * The column model's getColumn already walks view order, and each key is the column's view
     * position, which the TreeMap keeps ascending. Every column must be a RowDataTableColumn or
     * the cast throws.
     */
    public TreeMap<Integer, RowDataTableColumnState> getColumnStatesInViewOrder() {
        TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<>();

        for (int i = 0; i < getColumnCount(); i++) {
            RowDataTableColumn column = (RowDataTableColumn) getColumnModel().getColumn(i);
            int viewIndex = convertColumnIndexToView(column.getModelIndex());
            RowDataTableColumnState columnState = new RowDataTableColumnState(column);

            columnStates.put(viewIndex, columnState);
        }

        return columnStates;
    }

    /**
     * If the default step throws, the failure is logged and c stays null; the customizer still
     * runs and may supply a component. A failing customizer is logged and the earlier component,
     * possibly null, is returned.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = null;

        try {
            c = super.prepareRenderer(renderer, row, column);
        } catch (Throwable e) {
            logger.warn("Exception for row: " + row + " and column: " + column, e);
        }

        try {
            if (null != customizer) {
                c = customizer.prepareRenderer(renderer, c, row, column);
            }
        } catch (Throwable e) {
            logger.warn(e);
        }

        return c;
    }

    public AlertColors getAlertColors() {
        return alertColors;
    }

    public void setAlertColors(AlertColors alertColors) {
        this.alertColors = alertColors;
    }

    @Override
    public Point getPopupLocation(MouseEvent event) {
        // Swing asks for this location when a popup trigger occurs, so the trigger point is stored
        // as client property popupTriggerLocation for other code to read; the location returned is
        // unchanged.
        setPopupTriggerLocation(event);
        return super.getPopupLocation(event);
    }

    protected void setPopupTriggerLocation(MouseEvent event) {
        putClientProperty("popupTriggerLocation", event != null ? event.getPoint() : null);
    }

    /**
     * Each constant carries a display label returned by toString.
     */
    public enum GroupType {
        KeepNewest("Keep Newest"), KeepOldest("Keep Oldest"), KeepAll("Keep All");

        private final String display;

        private GroupType(String s) {
            display = s;
        }

        @Override
        public String toString() {
            return display;
        }

        /**
         * Matches the label or the constant name ignoring case, so "keep newest" and "KEEPNEWEST"
         * both give KeepNewest; null or no match returns def.
         */
        public static GroupType fromString(String text, GroupType def) {
            if (text != null) {
                for (GroupType b : GroupType.values()) {
                    if (text.equalsIgnoreCase(b.display) || text.equalsIgnoreCase(b.name())) {
                        return b;
                    }
                }
            }
            return def;
        }
    }

    /**
     * Default grouping is KeepNewest.
     */
    private GroupType groupType = GroupType.KeepNewest;

    public GroupType getGroupType() {
        return groupType;
    }

    public enum SortType {
        Descending("Descending"), Ascending("Ascending");

        private final String display;

        private SortType(String s) {
            display = s;
        }

        @Override
        public String toString() {
            return display;
        }

        /**
         * Same matching as GroupType: "descending" or "DESCENDING" gives Descending, while null or
         * "down" returns def.
         */
        public static SortType fromString(String text, SortType def) {
            if (text != null) {
                for (SortType b : SortType.values()) {
                    if (text.equalsIgnoreCase(b.display) || text.equalsIgnoreCase(b.name())) {
                        return b;
                    }
                }
            }
            return def;
        }
    }

    /**
     * Ascending by default; applySortAndFilter reads it when building sort keys.
     */
    private SortType sortType = SortType.Ascending;

    public SortType getSortType() {
        return sortType;
    }

    /**
     * Only records the order; reapply with applySortAndFilter for the table to change.
     */
    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * Flips between the two orders without re-sorting; applySortAndFilter must follow for the view
     * to change.
     */
    public void toggleSortType() {
        if (sortType == SortType.Ascending) {
            sortType = SortType.Descending;
        } else {
            sortType = SortType.Ascending;
        }
    }

    /**
     * Writes every model row and column, columns in view order, including rows hidden by the filter.
     * Values are wrapped in quotes and quotes inside them are doubled.
     */
    public String getViewCsv() {
        // Column order comes from the column model that the table model holds, which setTableModel
        // supplies.
        String csv = "";

        int rowCount = model.getRowCount();
        int columnCount = model.getColumnCount();

        String comma = "";

        for (int i = 0; i < columnCount; i++) {
            RowDataTableColumn column = (RowDataTableColumn) model.getColumnModel().getColumn(i);

            String headerDescription = column.columnInfo.getDescription();

            csv += comma + "\"" + headerDescription + "\"";

            comma = ",";
        }

        csv += "\n";

        // With zero rows the result is just the header line.
        for (int i = 0; i < rowCount; i++) {
            comma = "";

            for (int j = 0; j < columnCount; j++) {
                // Column j is a view position, so its model index selects the value that matches
                // the header written above.
                Object value = model.getValueAt(i, model.getColumnModel().getColumn(j).getModelIndex());

                String asString = "";

                if (null != value) {
                    // Example: a value She said "hi" is written as "She said ""hi"""; a null cell
                    // becomes an empty quoted field.
                    asString = value.toString().replace("\"", "\"\"");
                }

                csv += comma + "\"" + asString + "\"";

                comma = ",";
            }

            csv += "\n";
        }

        return csv;
    }

    /**
     * Replaces each character other than letters, digits, hyphen, underscore and dot with an
     * underscore, so "Alerts 3/4" becomes "Alerts_3_4".
     */
    private String quoteFilename(String fileName) {
        final String regex = "[^-_.A-Za-z0-9]";

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(fileName);

        return m.replaceAll("_");
    }

    public String saveGridContent(String proposedFileName) {
        JFileChooser fileChooser = new JFileChooser();

        FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV File", "csv");

        fileChooser.setFileFilter(filter);

        final String quotedFilename = quoteFilename(proposedFileName);

        String filenameToDisplay = quotedFilename;

        // Adds .csv unless the name already ends in .csv or .CSV: "My_Grid" becomes "My_Grid.csv",
        // while "x.Csv" becomes "x.Csv.csv".
        if (!filenameToDisplay.endsWith(".csv") && !filenameToDisplay.endsWith(".CSV")) {
            filenameToDisplay = quotedFilename + ".csv";
        }

        fileChooser.setSelectedFile(new File(filenameToDisplay));

        int resultCode = fileChooser.showSaveDialog(this);

        if (resultCode == JFileChooser.APPROVE_OPTION) {
            // The file the user picks is written as given, with no extension added.
            File chosenFile = fileChooser.getSelectedFile();

            File fileToSave = chosenFile;

            String csv = getViewCsv();

            try {
                // FileWriter uses the platform default encoding and overwrites an existing file.
                BufferedWriter out = new BufferedWriter(new FileWriter(fileToSave));
                out.write(csv);
                out.flush();
                out.close();

                // Returns the bare file name on success; cancelling, or a write failure (which is
                // logged), returns null.
                return chosenFile.getName();
            } catch (IOException ex) {
                logger.warn(RowDataTable.class.getName(), ex);
            }
        }

        return null;
    }
}
