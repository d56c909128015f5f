/*
 * Holds rows as RowData maps; each column's wire name is the key into a row's map, and its
 * description is the header. Adding a column goes through colModel, whose list then becomes this
 * model's column list, so the two share one list.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CustomTableModel extends AbstractTableModel
{
  private CustomColumnModel colModel = new CustomColumnModel();
  private ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
  private final ArrayList<RowData> rowData = new ArrayList<RowData>();

  public int getRowCount()
  {
    return rowData.size();
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public Object getValueAt(int row, int col)
  {
    // Example: if column 2 has wire name "PRICE", getValueAt(5, 2) returns row 5's "PRICE" entry,
    // or null if absent.
    String columnName = columns.get(col).getWireName();
    return rowData.get(row).getData().get(columnName);
  }

  public Class getColumnClass(int c)
  {
    // Uses row 0, so calling this on an empty table throws; a null value in that cell reports
    // Object.
    Object value = getValueAt(0, c);
    return value == null ? Object.class : value.getClass();
  }

  //Header Column Names
  public String getColumnName(int col)
  {
    return columns.get(col).getDescription();
  }

  public boolean isCellEditable(int row, int col)
  {
    // Columns 0 and 1 are read-only, and every later column is editable.
    if (col < 2)
      return false;
    else
      return true;
  }

  /**
   * Overloads setValueAt(Object,...); the override below forwards JTable's editor commits to
   * this method.
   */
  public void setValueAt(String value, int row, int col)
  {
    String columnName = columns.get(col).getWireName();
    rowData.get(row).getData().put(columnName, value);
    fireTableCellUpdated(row, col);
  }

  @Override
  public void setValueAt(Object value, int row, int col)
  {
    // Null stays null; any other value is stored as its toString().
    setValueAt(value == null ? null : value.toString(), row, col);
  }

  public void addNewColumn(ColumnInfo col)
  {
    colModel.addColumn(col);
    // Adopts colModel's list itself, so later additions there show here too.
    columns = colModel.columns;

    // Tells listeners that the columns changed, not just the data.
    this.fireTableStructureChanged();
  }

  public void addRow(RowData row)
  {
    rowData.add(row);
    // The whole table is reported changed, not only the new row.
    fireTableDataChanged();
  }

  public void removeRow(RowData row)
  {
    int index = rowData.indexOf(row);
    rowData.remove(row);

    fireTableRowsDeleted(index, index);
  }

  public void setColumnModel(CustomColumnModel colModel)
  {
    this.colModel = colModel;
  }
  
  public RowData getRow(int rowIndex)
  {
    // An out-of-range index gives null instead of throwing.
    if (rowIndex >= 0 && rowIndex < rowData.size())
    {
      return this.rowData.get(rowIndex);
    }
    return null;
  }
}
