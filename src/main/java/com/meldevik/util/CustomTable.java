/*
 * The table shows its own CustomColumnModel rather than columns generated from the model.
 * setTableModel must come before addRow or addColumn, which both use the model field.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import javax.swing.JTable;

/**
 * Table whose columns are described by ColumnInfo
 * and whose rows are RowData, held in a CustomTableModel.
 */
public class CustomTable extends JTable
{
  CustomTableModel model;
  CustomColumnModel customColModel = new CustomColumnModel();

  public CustomTable()
  {
    super();
    // Replaces the model from the field initializer; the fresh one is the one installed.
    customColModel = new CustomColumnModel();
    this.autoCreateColumnsFromModel = false;
    this.setColumnModel(customColModel);
  }

  public void addRow(RowData row)
  {
    CustomTableModel m = model;
    m.addRow(row);
  }

  public void addColumn(ColumnInfo inf)
  {
      model.addNewColumn(inf);
  }

  
   public void setTableModel(CustomTableModel model)
   {
     this.model = model;
     // Sharing this column model lets the model's addNewColumn add columns to the one this table
     // shows.
     this.model.setColumnModel(customColModel);
     super.setModel(this.model);
   }
}
