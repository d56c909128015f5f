package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.util.Comparator;
import java.util.Date;

/**
 * Sort elements, so that the table can display them 
 * in the correct order.
 */
public class RowDataRowSorter
	implements Comparator<RowData>
{
	private ColumnInfo columnInfo = null;
	public ColumnInfo getColumnInfo () {
		return columnInfo;
	}
	
	/**
	 * This is the default row sorter, which sorts first by 
	 * symbol, then by time.
	 */
	public RowDataRowSorter () {}
	
	/**
	 * Sort on the information in the given column.
	 * 
	 * @param columnInfo provides all of the information about the 
	 *    column.
	 */
	public RowDataRowSorter (ColumnInfo columnInfo) {
		//Sort based on columnInfo
		this.columnInfo = columnInfo;
	}
	
	private String sortWireName = "";
	public RowDataRowSorter (String wireName) {
		sortWireName = wireName;
	}
	
	private boolean sortByTime = false;
	public RowDataRowSorter (boolean sortByTime) {
		//Sort based on time
		this.sortByTime = sortByTime;
	}
	
	@Override
	public int compare(RowData rowData1, RowData rowData2) {
		// Only format "p" columns use this blank-aware branch.
		if (null != columnInfo && columnInfo.getFormat().equals("p")) {
			// Blank values sort after everything else;
			// the rest are compared as numbers.
			String string1 = rowData1.getAsString (columnInfo.getWireName (), "");
			String string2 = rowData2.getAsString (columnInfo.getWireName (), "");
			// When both values are blank, they compare as equal.
			if (string1.equals ("") && string2.equals ("")) {
				return 0;
			} else if (string1.equals ("")) {
				return 1;
			} else if (string2.equals ("")) {
				return -1;
			} else {
				Double asDouble1 = rowData1.getAsDouble (columnInfo.getWireName ());
				Double asDouble2 = rowData2.getAsDouble (columnInfo.getWireName ());
				// Double.compare needs non-null values to unbox, so both rows must hold a number
				// here.
				return Double.compare (asDouble1, asDouble2);
			}
		} else if (!"".equals(sortWireName)) {
			//If the sort wire name is anything other than a blank string
			//then sort by that column.
			Double asDouble1 = rowData1.getAsDouble (sortWireName);
			Double asDouble2 = rowData2.getAsDouble (sortWireName);
			return Double.compare (asDouble1, asDouble2);
		} else if (sortByTime) {
			Date date1 = ServerFormats.decodeServerTime (rowData1.getAsString ("TIME"));
			Date date2 = ServerFormats.decodeServerTime (rowData2.getAsString ("TIME"));
			if (date1.getTime () < date2.getTime ()) {
				return -1;
			} else if (date1.getTime () > date2.getTime ()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			String symbol1 = rowData1.getAsString ("SYMBOL", "");
			String symbol2 = rowData2.getAsString ("SYMBOL", "");
			// Symbols are compared without regard to case, so "aapl" and "AAPL" tie and are then
			// ordered by time.
			if (symbol1.compareToIgnoreCase (symbol2) < 0) {
				return -1;
			} else if (symbol1.compareToIgnoreCase (symbol2) > 0) {
				return 1;
			} else {
				// Symbol is the same.  
				// Sort based on time, since a symbol can 
				//  have more than one row.
				Date date1 = ServerFormats.decodeServerTime (rowData1.getAsString ("TIME"));
				Date date2 = ServerFormats.decodeServerTime (rowData2.getAsString ("TIME"));
				if (date1.getTime () < date2.getTime ()) {
					return -1;
				} else if (date1.getTime () > date2.getTime ()) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

}
