package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager.Filter;
import com.meldevik.gui.ConfigWindow.MinMaxValue;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A class to set and get the Value in filter table
 * 
 *
 */
public class FilterTabModel extends AbstractTableModel {

	private int textBoxWidth = 0;	
	/**
	 * The column order here must match the cases in getValueAt and the editable columns 2 and 4.
	 */
	private final String[] columnNames = {"MIN_DESC", "MIN_FILTER", "MIN_TEXT", "MAX_FILTER", "MAX_TEXT", "MAX_DESC"};		
	/**
	 * filterRows and minMaxValues are parallel lists: index i of each belongs to the same row, so
	 * they must always be added to and cleared together.
	 */
	private final ArrayList<Filter> filterRows = new ArrayList<Filter>();
	private final ArrayList<MinMaxValue> minMaxValues = new ArrayList<MinMaxValue>();	
	private MinMaxValue minMaxValue = null;
	private Filter filter = null;


	/**
	 * Constructor for setting description in filter table
	 * @param textBoxWidth Instance of {@link Integer}.Width of the textbox
	 */
	public FilterTabModel(int textBoxWidth){	
		this.textBoxWidth = textBoxWidth;
	}

	/**
	 * Return the size of the Filter table
	 */
	@Override
	public int getRowCount() { 
		return filterRows.size(); 
	}


	/**
	 * Return the no. of columns in Filter table
	 */
	@Override
	public int getColumnCount() { 
		return columnNames.length; 
	}
	/**
	 * Return the name of the given column of Filter table
	 * @param col Instance of {@link Integer}. Index for Filter table 
	 */
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * Returns the class of the given column in Filter table
	 * @param c Instance of {@link Integer}. Index for Filter table 
	 */
	@Override
	public Class getColumnClass(int c) {
        // Other columns take their class from row 0, so calling this on an empty model throws.
        if (c==2 || c==4)
        	return TextBoxCellPanel.class;
        else
        	return getValueAt(0, c).getClass();
    }

	/**
	 * Returns the value of the Filter table at the given cell
	 * @param rowIndex Instance of {@link Integer}.Index for Filter table 
	 * @param columnIndex Instance of {@link Integer}.Index for Filter table 
	 * @return Object  for filter table
	 * @see {@link Object}
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		Filter f = filterRows.get(rowIndex);		
		MinMaxValue minMax = minMaxValues.get(rowIndex);
		
		// An unknown column index returns a plain Object instead of failing.
		Object retVal = new Object();
		  switch (columnIndex) {
			
			case 0: retVal = f.getDescription(); break;
			
			case 1: retVal = f.getMinCode(); break; 
			
			case 2: retVal =  minMax.filterMin; break; 
			
			case 3: retVal = f.getMaxCode(); break; 
			
			case 4: retVal = minMax.filterMax; break;
			
			case 5: retVal = f.getUnits(); break; 
		  }
		  return retVal;
	}
		

	
	/**
	 * If the given rows and columns indexes are in filter area then return true.
	 * @param rowIndex Instance of {@link Integer}.Index for Filter table 
	 * @param columnIndex Instance of {@link Integer}.Index for Filter table
	 * @return boolean
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == 2|| columnIndex==4)		
			return true;
		else
			return false;
	}
	/**
	 * Sets the values to the given rows and columns
	 * @param value Instance of {@link Object}.Value to set for Filter table.
	 * @param rowIndex Instance of {@link Integer}.Index for Filter table 
	 * @param columnIndex Instance of {@link Integer}.Index for Filter table 
	 */
	@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {			        
		MinMaxValue minMax = minMaxValues.get(rowIndex);
		// The last edited row's Filter and MinMaxValue are remembered for getFilter and
		// getMinMaxValue.
		filter = filterRows.get(rowIndex);
		

		// The edited value is stored as its string form; value must not be null.
		if (columnIndex == 2)		
			minMax.filterMin = value.toString();
		
		if (columnIndex == 4)
			minMax.filterMax = value.toString();
	
			//Update Cell Property
			minMaxValue = minMax;			
			fireTableCellUpdated(rowIndex, columnIndex); 

	}
		/**
		 * Adds a row to the Filter table
		 * @param row Instance of {@link Map.Entry}.Row for Filter table 
		 */
	public void addRow(Map.Entry<Filter, MinMaxValue> row) {
		Filter f = row.getKey();
		filterRows.add(f);		
		// The MinMaxValue is stored by reference, so edits change the caller's object too.
		minMaxValues.add(row.getValue());
	}

	/**
	 * Removes all the rows from Filter table
	 */
	public void removeAllRows() {
		if (filterRows.isEmpty() == false) {
			// The bounds are taken before clearing, because afterwards the size is zero.
			int first = 0;
			int last = filterRows.size()-1;

			filterRows.clear();
			minMaxValues.clear();
			// The event is sent only when rows existed; an empty table sends nothing.
			fireTableRowsDeleted(
					first,
					last);
		}
	}
	
	/**
	 * Return the Filter object value
	 * @return  {@link Filter}
	 * @see {@link Filter}
	 */

	public Filter getFilter(){
		// Null until the first setValueAt call.
		return filter;
	}
	
	/**
	 * Return the MinMaxValue object value
	 * @return  {@link MinMaxValue}
	 * @see {@link MinMaxValue}
	 */
	public MinMaxValue getMinMaxValue(){ 
		return minMaxValue;
	}


}
