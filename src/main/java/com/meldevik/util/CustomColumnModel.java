/*
 * Column model that keeps a parallel list of ColumnInfo; each addColumn(ColumnInfo) builds a
 * CustomColumn with the description as its header and a CellRenderer.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;

public class CustomColumnModel extends DefaultTableColumnModel
{
  public ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
  /**
   * Next model index: the first added column gets 0, the third gets 2.
   */
  int columnTally = 0;

  public CustomColumnModel()
  {
    super();
  }

  public void addColumn(ColumnInfo inf)
  {
    CustomColumn custCol = new CustomColumn(inf);
    custCol.setHeaderValue(inf.getDescription());
    custCol.setModelIndex(columnTally);

    custCol.setCellRenderer(new CellRenderer(inf));
    columns.add(inf);
    addColumn(custCol);
    columnTally++;
  }

  public ArrayList<ColumnInfo> getAllColumns()
  {
    // Returns the live list, the same one a CustomTableModel adopts.
    return columns;
  }
}
