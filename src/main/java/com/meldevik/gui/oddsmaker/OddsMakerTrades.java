package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Frame listing the trades that pass the latest filter. Every apply call rebuilds filteredRecords
 * from tradeRecords and then rebinds the table.
 */
public class OddsMakerTrades extends JFrame
{
	private List<OddsMakerTradeRecord> tradeRecords = new ArrayList<OddsMakerTradeRecord>();
	private final List<OddsMakerTradeRecord> filteredRecords = new ArrayList<OddsMakerTradeRecord>();
	private List<String> addedColumns = new ArrayList<String>();

	public OddsMakerTrades(final List<OddsMakerTradeRecord> tradeRecords, final List<String> addedColumns)
	{
		initComponents();
		// Both lists are kept by reference, so filters read the caller's current contents.
		this.tradeRecords = tradeRecords;
		this.addedColumns = addedColumns;
	}

	/**
	 * Binds the filtered records to a table shown in this frame.
	 */
	public void bindToTable() {

		final ArrayList<ColumnInfo> columnInfos = OddsMakerTradeRecord.getColumnInfo();

		for (final String columnHeader : addedColumns)
		{
			// Both statistics are taken over filteredRecords, so the filter must be applied before
			// binding.
			final Double maxValueInTradeSet = getMaxValueInTradeSet(columnHeader);
			final Double avgValueInTradeSet = getAvgValueInTradeSet(columnHeader);

			String sizeHint = ""; // "xx.xx" or "xx,xxx"
			double rounder = 0.01;  // 0.01 or 1
			int decimalPlaces = 2;  // 2 or 0

			// Averages above 1000 switch to whole numbers. Example: average 2500 gives format "0",
			// average 12.3 keeps "2".
			if (null != avgValueInTradeSet && avgValueInTradeSet > 1000D)
			{
				rounder = 1D;
				decimalPlaces = 0;
			}

			if (null != maxValueInTradeSet)
			{
				sizeHint = String.valueOf( Math.round(maxValueInTradeSet / rounder) * rounder );
			}

			final ColumnInfo columnInfo = getColumnInfoFromHeader(columnHeader, String.valueOf(decimalPlaces));
			columnInfos.add(columnInfo);
		}

		final ArrayList<RowData> rowDatas = new ArrayList<RowData>();
		for (final OddsMakerTradeRecord tradeRecord : filteredRecords)
		{
			final RowData rowData = tradeRecord.toRowData();
			rowDatas.add(rowData);
		}

		final RowDataTableModel model = new RowDataTableModel(columnInfos, rowDatas);
		final RowDataTable table = new RowDataTable(model, columnInfos);

		final JScrollPane scrollPane = new JScrollPane(table);

		// Goes into the BorderLayout center. validate lays out the newly added pane.
		getContentPane().removeAll();
		add(scrollPane);
		this.validate();
	}

	/**
	 * Creates and returns a ColumnInfo object built from the column header.
	 * @param header
	 * @return
	 */
	private ColumnInfo getColumnInfoFromHeader(final String header, final String format)
	{
		final String description = OddsMakerUtils.getDescriptionFromHeader(header);
		final String sizeHint = OddsMakerUtils.getMatch("\\((.+)\\)", header);
		final String code = OddsMakerUtils.getMatch("\\[(.+)\\]", header);

		final ColumnInfo columnInfo = new ColumnInfo();
		columnInfo.setDescription(description);
		// The "c_" prefix must match the keys written by OddsMakerTradeRecord.toRowData.
		columnInfo.setWireName("c_" + code);
		columnInfo.setInternalCode(code);
		columnInfo.setFormat(format);
		columnInfo.setTextHeader(false);
		return columnInfo;
	}

	/**
	 * Calculates and returns the average value of the specified attribute
	 * (column header) within the filteredRecords list.
	 * @param columnHeader: The full column header
	 * @return
	 */
	private Double getAvgValueInTradeSet(final String columnHeader)
	{
		double totalValue = 0.0D;
		int count = 0;

		for (final OddsMakerTradeRecord tradeRecord : filteredRecords)
		{
			final Double value = tradeRecord.getFilterValueAsDouble(columnHeader);
			if (null != value)
			{
				count++;
				totalValue += value;
			}
		}

		// Returns null rather than zero when no filtered record has a numeric value, so the
		// default two decimals stay.
		if (count > 0)
		{
			return totalValue / count;
		}

		return null;
	}

	/**
	 * Finds and returns the largest value of the specified attribute (column
	 * header) within the filteredRecords list.
	 * @param columnHeader
	 * @return
	 */
	private Double getMaxValueInTradeSet(final String columnHeader)
	{
		Double maxValue = null;

		for (final OddsMakerTradeRecord tradeRecord : filteredRecords)
		{
			final Double value = tradeRecord.getFilterValueAsDouble(columnHeader);

			if (null != value && (null == maxValue || value > maxValue))
			{
				maxValue = value;
			}
		}

		return maxValue;
	}

	/**
	 * Applies a numeric filter to preset trade records.
	 *
	 * @param filterMin
	 * @param filterMax
	 */
	public void applyFilter(final String filterVariable, final Double filterMin, final Double filterMax)
	{
		filteredRecords.clear();

		for (final OddsMakerTradeRecord tradeRecord : tradeRecords)
		{
			// With no bounds, this keeps the records whose value is missing or non-numeric.
			if (null == filterMin && null == filterMax)
			{
				if (tradeRecord.getFilterValueAsDouble(filterVariable) == null)
				{
					filteredRecords.add(tradeRecord);
				}
			}
			else
			{
				final Double asDouble = tradeRecord.getFilterValueAsDouble(filterVariable);

				// Half-open range: min is inclusive, max is exclusive. Example: [10, 20) keeps 10
				// and drops 20.
				if (null != asDouble && (null == filterMin || asDouble >= filterMin) && (null == filterMax || asDouble < filterMax))
				{
					filteredRecords.add(tradeRecord);
				}
			}
		}

		bindToTable();
	}

	/**
	 * Applies a string filter to preset trading records.
	 * @param filterVariable
	 * @param filterValue
	 */
	public void applyFilter(final String filterVariable, final String filterValue)
	{
		filteredRecords.clear();

		for (final OddsMakerTradeRecord tradeRecord : tradeRecords)
		{
			// Text comparison, so a numeric filter must be given in its stored form, e.g. "5.0".
			if (tradeRecord.filterEquals(filterVariable, filterValue))
			{
				filteredRecords.add(tradeRecord);
			}
		}

        bindToTable();
	}

	/**
	 * Keeps only the trades entered on the same day as the given date.
	 * @param openDate
	 */
	public void applyOpenDateFilter(final Date openDate)
	{
		filteredRecords.clear();

		for (final OddsMakerTradeRecord tradeRecord : tradeRecords)
		{
			// sameDay works in the JVM default time zone, not the preferred zone used by the week
			// helpers.
			if (OddsMakerUtils.sameDay(tradeRecord.getEntryTime(), openDate))
			{
				filteredRecords.add(tradeRecord);
			}
		}

        bindToTable();
	}

	/**
	 * Keeps only the trades exited on the same day as the given date.
	 * @param closeDate
	 */
	public void applyCloseDateFilter(final Date closeDate)
	{
		filteredRecords.clear();

		for (final OddsMakerTradeRecord tradeRecord : tradeRecords)
		{
			if (OddsMakerUtils.sameDay(tradeRecord.getExitTime(), closeDate))
			{
				filteredRecords.add(tradeRecord);
			}
		}

        bindToTable();
	}

    private void initComponents()
    {
    	setLayout(new BorderLayout());
    }
}
