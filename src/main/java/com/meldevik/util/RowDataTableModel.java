package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * A Swing table model implementation that meshes with a series of RowData
 * objects (and our custom column model).
 */
public class RowDataTableModel extends AbstractTableModel {

	private static final Logger logger = Logger
			.getLogger(RowDataTable.class.getName());

	/**
	 * Once rowDatas grows past this many entries, each addRow or insertRow call trims the oldest
	 * row.
	 */
	private final int MAX_ITEMS = 1000;

	private RowDataTableColumnModel colModel;

	private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	private List<RowData> rowDatas = new ArrayList<RowData>();

	/**
	 * returns the internal List<RowData> that this table is holding.
	 * */
	public List<RowData> getRowDatas() {
		return rowDatas;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public int getRowCount() {
		return rowDatas.size();
	}

	public String getColumnName(int col) {
		return columns.get(col).getDescription();
	}

	/**
	 * tries to figure out if the formatter was by chance "p", "0", "1" or "2"
	 * 
	 * if they are, then we treat the value as a double. otherwhise, we treat it
	 * as an Object, and let the setter rendrer do the magic.
	 */
	public Object getValueAt(int row, int col) {
		try {
			String columnName = columns.get(col).getWireName();
			// If there is no row data at all, every cell reads as null rather than throwing.
			if (null == rowDatas || rowDatas.isEmpty())
				return null;
			Object value = rowDatas.get(row).getData().get(columnName);

			ColumnInfo columnInfo = columns.get(col);
			// Formats "p", "0", "1" and "2" come back as a Double parsed from the value's text. A
			// missing or unparsable value gives null, not a failure.
			if ("p".equals(columnInfo.getFormat())
					|| "0".equals(columnInfo.getFormat())
					|| "1".equals(columnInfo.getFormat())
					|| "2".equals(columnInfo.getFormat())) {
				Double asDouble = null;
				try {
					if (null != value)
						asDouble = Double.parseDouble(value.toString());
				} catch (NumberFormatException ex) {
				}
				return asDouble;
			}
			return value;
		} catch (Throwable ex) {
			logger.warn(ex);
		}
		return null;
	}

	/**
	 * returns the correct class, for formatting (for example, sorting, or
	 * alignment) we know that we want to align decimals and integers right. we
	 * align instead of format, so we return double, integer, and string types
	 * only.
	 */
	public Class getColumnClass(int c) {
		ColumnInfo columnInfo = columns.get(c);
		// This must agree with getValueAt. Format "0" reports Integer.class here, but getValueAt
		// returns a Double for it.
		if ("p".equals(columnInfo.getFormat()))
			return Double.class;
		if ("2".equals(columnInfo.getFormat()))
			return Double.class;
		if ("1".equals(columnInfo.getFormat()))
			return Double.class;
		if ("0".equals(columnInfo.getFormat()))
			return Integer.class;
		return String.class;
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	public void setValueAt(String value, int row, int col) {
		String columnName = columns.get(col).getWireName();

		rowDatas.get(row).getData().put(columnName, value);
		fireTableCellUpdated(row, col);
	}

	/**
	 * Adds the row data to the excluded set.
	 */
	public void excludeRow(int row) {
		RowData rowData = rowDatas.get(row);
		// A row counts as excluded when its "EXCLUDE" value is nonzero. Excluding it twice makes
		// no change and fires no event.
		if (rowData.getAsInt("EXCLUDE", 0) == 0) {
			rowData.getData().put("EXCLUDE", 1);
			fireTableDataChanged();
		}
	}

	public void addNewColumn(com.meldevik.data.ColumnInfo col) {
		colModel.addColumn(col);
		columns = colModel.getAllColumns();
		fireTableStructureChanged();
	}

	/**
	 * Adds new data to the end.
	 */
	public void addRow(final RowData row) {
		// The append and the size check both run later on the event thread. The oldest row, at
		// index 0, is trimmed, so this call never trims the row it adds.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
					rowDatas.add(row);
					fireTableRowsInserted(rowDatas.size() - 1, rowDatas.size() - 1);				
					if (rowDatas.size() > MAX_ITEMS) {
						rowDatas.remove(0);
						fireTableRowsDeleted(0, 0);
					}
			}
		});
	}

	private void removeRowsOverMax() {
		// Only one row is removed per call, and always the last one, even when the new row went in
		// at index 0.
		if (rowDatas.size() > MAX_ITEMS) {
				int last = rowDatas.size() - 1;
				rowDatas.remove(last);
				fireTableRowsDeleted(last, last);
		}
	}

	/**
	 * Add the data at the begining.
	 */
	public void insertRow(final RowData row) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
					rowDatas.add(0, row);
					fireTableRowsInserted(0, 0);			
					removeRowsOverMax();
			}
		});
	}

	public void addRows(final List<RowData> rows) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				rowDatas.addAll(rows);
				// An insert event fires for the appended
				// range. Example: 3 existing rows plus 2 new gives first=3, last=4.
				int first = rowDatas.size() - rows.size();
				int last = rowDatas.size() - 1;
				fireTableRowsInserted(first, last);
			}
		});
	}

	/**
	 * removes the data. 
	 */
	public void removeRow(final RowData row) {
		// If the row is absent, index is -1 and the delete event still fires with that index.
		int index = rowDatas.indexOf(row);
		rowDatas.remove(row);
		fireTableRowsDeleted(index, index);
	}

	/**
	 * removes all the data.
	 */
	public void removeAllRows() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
					logger.debug("Removing all rows: " + rowDatas.size());
					// The loop walks backwards so that each removal leaves the indices still to be
					// visited unchanged.
					for (int i = rowDatas.size() - 1; i >= 0; i--) {
						RowData rowData = rowDatas.get(i);
						removeRow(rowData);
					}				
			}
		});
	}

	/**
	 * removes all the columns.
	 */
	public void removeAllColumns() {
		colModel.removeAllColumns();
		columns = new ArrayList<ColumnInfo>();
		fireTableStructureChanged();
	}

	/**
	 * The list passed in is kept as the model's column list, and colModel starts with those
	 * columns, so addNewColumn adds to them.
	 */
	public RowDataTableModel(ArrayList<ColumnInfo> columns2) {
		this.columns = columns2;
		this.colModel = new RowDataTableColumnModel(columns2);
	}

	public RowDataTableModel(ArrayList<ColumnInfo> columns2,
			ArrayList<RowData> rowDatas2) {
		this.rowDatas = rowDatas2;
		this.columns = columns2;
		this.colModel = new RowDataTableColumnModel(columns2);
	}

	public RowDataTableModel() {
		colModel = new RowDataTableColumnModel();
	}

	public void setColumnModel(RowDataTableColumnModel colModel) {
		this.colModel = colModel;
		fireTableDataChanged();
	}

	/**
	 * this is used by the table to attach the table column model to.
	 */
	public RowDataTableColumnModel getColumnModel() {
		return colModel;
	}

	public RowData getRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowDatas.size())
			return null;
		return rowDatas.get(rowIndex);
	}

	public void invalidateCell(int row, int column) {
		fireTableCellUpdated(row, column);
	}

	
}
