package com.meldevik.util;

import com.meldevik.gui.ConfigWindow;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The Alert Table model for the alert configuration 
 * window
 * 
 */
 public class AlertTabModel extends AbstractTableModel {

	private int textBoxWidth = 0;
	/**
	 * Order must match the column indexes used in getValueAt, isCellEditable and the renderers.
	 */
	private final String[] columnNames = {"LABEL_IMAGE", "CHECK_BOX", "DESC", "TEXT_BOX", "TEXT"};
	private final ArrayList<ConfigWindow.AlertBoolean> alertRows = new ArrayList<ConfigWindow.AlertBoolean>();
	private ConfigWindow.AlertBoolean aBool = null;
		
	/**
	 * Sets the width of the text box that is used to enter the
	 * value that corresponds to the alert
	 * 
	 * @param textBoxWidth The width of the text box
	 */
	public AlertTabModel(int textBoxWidth) {
		this.textBoxWidth = textBoxWidth;
	}
					
	/**
	 * Gets the number of alert rows in the table
	 * 
	 * @return The number of rows
	 */
	@Override
	public int getRowCount() {
		return alertRows.size();
	}
	
	/**
	 * Gets the number of columns in the table 
	 * 
	 * @return the number of columns
	 */
	@Override
	public int getColumnCount() { 
		return columnNames.length;
	}
	
	/**
	 * Returns the text or the checkbox state shown in a cell.
	 * 
	 * The switch statement checks the column index
	 * and picks the matching value of the alert
	 * 
	 * @param rowIndex The row in which the text appears	
	 * @param columnIndex The column in which the text appears
	 * @return The value of the cell
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ConfigWindow.AlertBoolean alertBoolean = alertRows.get(rowIndex);
		/// Default value for columns outside the table
		Object retVal = new Object();
				
		switch(columnIndex) {
			case 0:
				retVal = alertBoolean.alert.getInternalCode();				
				break;
			case 1:
				retVal = alertBoolean.isChecked;
				break;
			case 2:
				retVal = alertBoolean.alert.getDescription();
				break;
			case 3:
				retVal = alertBoolean.filterDescription;
				break;
			case 4:
				retVal = alertBoolean.alert.getFilterDescription();
				if (retVal == null)
					retVal = "";
				break;
		}		
		return retVal;
	}
	
	@Override
	public Class getColumnClass(int c) {		
		if(c == 1) {
			return Boolean.class;
		}
		if (c == 3) {
			return TextBoxCellPanel.class;
		}
		// Calls getValueAt(0, c), so this throws while the table has no rows.
		return getValueAt(0, c).getClass();
	}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	/**
	 * Adds one new row to the table
	 * 
	 * @param row The new row to add
	 */
	public void addRow(ConfigWindow.AlertBoolean row) {
		alertRows.add(row);
		// Notifies with the index of the row just appended, e.g. 4 when the list grows to five
		// rows.
		fireTableRowsInserted(alertRows.size() - 1, alertRows.size() - 1);
	}
	
	/**
	 * Gets the row that was most recently checked or edited
	 * 
	 * @return The most recently edited row, or null
	 */
	public ConfigWindow.AlertBoolean getCheckedAlert() {
		return aBool;
	}
	
	/**
	 * Removes all the rows from the table when the model changes
	 */
	public void removeAllRows() {
		if(!alertRows.isEmpty()) {
			// Bounds are taken before clear(); afterwards size() would give -1 for last.
			int first = 0;
			int last = alertRows.size() - 1;
			alertRows.clear();		
			fireTableRowsDeleted(first, last);
		}		
	}
	
	/**
	 * Determines if the cell is editable to make sure it
	 * only allows for the checkbox and editable text boxes to be
	 * selected.
	 * 
	 * @param rowIndex The row in which the text appears	
	 * @param columnIndex The column in which the text appears
	 * @return True if it is checkbox or editable text box, not editable otherwise
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		ConfigWindow.AlertBoolean alertBoolean = alertRows.get(rowIndex);
		
		if (columnIndex == 1)
			return true;			
		else if (columnIndex == 3 && alertBoolean.isChecked && alertBoolean.alert.getFilterDescription() != null)		
			return true;
		else
			return false;
	}
	
	/**
	 * Sets the value of the alert when the user selects the
	 * checkbox or enters text in the text box.
	 *  
	 * @param value The checked value
	 * @param rowIndex The row in which the text appears	
	 * @param columnIndex The column in which the text appears
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ConfigWindow.AlertBoolean alertBoolean = alertRows.get(rowIndex);
				
		if(columnIndex == 1) {
			// Assumes the editor passes a Boolean for column 1.
			alertBoolean.isChecked = (Boolean) value;
			aBool = alertBoolean;
		}
		
		if(columnIndex == 3) {
			alertBoolean.filterDescription = value.toString();	
			aBool = alertBoolean;
		}
		
		fireTableCellUpdated(rowIndex, columnIndex);		
	}
}
