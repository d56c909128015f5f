/*
 * Records a table's column order and per-column state, then reorders a current list of columns to
 * match. loadFrom(RowDataTable) maps each view index to its ColumnInfo and keys a
 * RowDataTableColumnState by internal code. saveTo returns the saved columns, in view order, whose
 * code (or alternate D_ code) is in the given list, followed by every other given column.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.table.TableColumn;

import org.w3c.dom.Element;

public class ColumnListState {


	/**
	 * A TreeMap, so values() yields columns in ascending view index.
	 */
	private SortedMap<Integer, ColumnInfo> viewMap;
	private Map<String, RowDataTableColumnState> columnStates;

	public ColumnListState()
	{
		viewMap = new TreeMap<Integer, ColumnInfo>();
		columnStates = new HashMap<String, RowDataTableColumnState>();
	}

	/**
	 * Maps five display names to D_-prefixed codes; any other name gives null.
	 */
	private String getAlternateCode(String internalCode)
	{
		if (internalCode.equals("Symbol"))
			return "D_Symbol";
		else if (internalCode.equals("Type"))
			return "D_Type";
		else if (internalCode.equals("Time"))
			return "D_Time";
		else if (internalCode.equals("Description"))
			return "D_Desc";
		else if (internalCode.equals("Quality"))
			return "D_Quality";
		else return null;
	}

	public void loadFrom(RowDataTable source)
	{
		viewMap.clear();
		for (int i = 0; i < source.getColumnCount(); i++)
		{			
			TableColumn col = source.getColumnModel().getColumn(i);
			// Every column in the table's model is expected to be a RowDataTableColumn; any other
			// type throws ClassCastException.
			RowDataTableColumn rDatCol = (RowDataTableColumn) col;
			if (rDatCol.columnInfo.getInternalCode() != null)
			{
				viewMap.put(i, rDatCol.columnInfo);
				RowDataTableColumnState columnState = new RowDataTableColumnState(rDatCol);
				// A later load replaces the state for the same internal code.
				columnStates.put(rDatCol.columnInfo.getInternalCode(), columnState);
			}
		}
	}

	public void loadFrom(Element source)
	{
		viewMap.clear();
		int i = 0;
		for (Element node: XmlHelper.getChildElements(source, "ORDER"))
		{	
		}
	}

	public List<ColumnInfo> saveTo(List<ColumnInfo> columns)
	{
		// Starts as a copy of all current columns; whatever no saved column claims is appended at
		// the end.
		ArrayList<ColumnInfo> temp = new ArrayList<ColumnInfo>();
		ArrayList<ColumnInfo> newColumnsInOrder = new ArrayList<ColumnInfo>();

		for (ColumnInfo c : columns)
		{
			temp.add(c);
		}

		// Walks the saved columns in view index order; gaps left by skipped columns are passed over.
		for (ColumnInfo inf : viewMap.values())
		{
			if (doesInternalCodeExist(inf.getInternalCode(), columns))
			{
				newColumnsInOrder.add(inf);
				temp.remove(inf);
			}
			else
			{
				// Example: saved "Symbol" with only "D_Symbol" current keeps the saved column in
				// place and drops D_Symbol from temp, so it is not appended again.
				String alternateCode = getAlternateCode(inf.getInternalCode());
				if (alternateCode != null && doesInternalCodeExist(alternateCode, columns))
				{
					newColumnsInOrder.add(inf);
					temp.remove(inf);
					for (ColumnInfo c : columns)
					{
						if (c.getInternalCode().equals(alternateCode))
							temp.remove(c);
					}
				}
			}
		}
		//add in the new columns that have not been opened before
		for (ColumnInfo c : temp)
		{
			newColumnsInOrder.add(c);
		}
		return newColumnsInOrder;
	}
	
	private boolean doesInternalCodeExist(String test, List<ColumnInfo> col)
	{
		for (ColumnInfo c : col)
		{
			// Every given column needs a non-null internal code or this throws
			// NullPointerException.
			if (c.getInternalCode().equals(test))
				return true;
		}
		
		return false;
	}
}
