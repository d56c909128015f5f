/*
 * Holds the statistics for one group of trades and turns them into one row and a matching set of
 * columns for a RowDataTableModel. Callers fill the fields through setters. Setting the winning or
 * losing profit recomputes the profit factor from both totals, so the factor always reflects the
 * current pair. toRowData writes eight values under string keys, and getColumnInfo builds one
 * column per key with the same wire name and internal code, so the two methods must change
 * together.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;

public class PerformanceResult
{
	/**
	 * A new result starts with type Price and an empty column name; neither value is written into
	 * the row.
	 */
	private PerformanceResultType performanceResultType = PerformanceResultType.Price;
	private String columnName = "";
	
	private int groupNumber;
	private String main;
	/**
	 * Recomputed by computeProfitFactor whenever winning or losing profit is set, so a value given
	 * to setProfitFactor lasts only until the next such call.
	 */
	private Double profitFactor;
	private Double winRate;
	private int numTrades = 0;
	private int numWinningTrades = 0;
	private Double avgGainPercent;
	private Double avgGainDollars;
	private Double totalPercent = 0.0;
	private Double totalDollars = 0.0;
	private String reportVariable;
    private String reportValue;
    /**
     * Both profit totals start at 0.0, so a new result has a factor of 0.0 once either setter
     * runs. computeProfitFactor divides by losingProfit only when it is above zero, so losses are
     * kept as a positive magnitude.
     */
    private Double winningProfit = 0.0;
    private Double losingProfit = 0.0;
    private Double reportMin = null;
    private Double reportMax = null;
    private Double percentOfTotal;

	public Integer getGroupNumber()
    {
        return groupNumber;
    }

    public void setGroupNumber(int groupNumber)
    {
    	this.groupNumber = groupNumber;
    }

    public String getMain()
    {
        return main;
    }

    public void setMain(String main)
    {
        this.main = main;
    }

    public Double getProfitFactor()
    {
        return profitFactor;
    }

    public void setProfitFactor(Double profitFactor)
    {
        this.profitFactor = profitFactor;
    }

    public Double getWinRate()
    {
        return winRate;
    }

    public void setWinRate(Double winRate)
    {
        this.winRate = winRate;
    }

    public Integer getNumTrades()
    {
        return numTrades;
    }

    public void setNumTrades(int numTrades)
    {
        this.numTrades = numTrades;
    }

    public Double getAvgGainPercent()
    {
        return avgGainPercent;
    }

    public void setAvgGainPercent(Double avgGainPercent)
    {
        this.avgGainPercent = avgGainPercent;
    }

    public Double getAvgGainDollars()
    {
        return avgGainDollars;
    }

    public void setAvgGainDollars(Double avgGainDollars)
    {
        this.avgGainDollars = avgGainDollars;
    }

    public Double getTotalPercent()
    {
        return totalPercent;
    }

    public void setTotalPercent(Double totalPercent)
    {
        this.totalPercent = totalPercent;
    }

    public Double getTotalDollars()
    {
        return totalDollars;
    }

    public void setTotalDollars(Double totalDollars)
    {
        this.totalDollars = totalDollars;
    }

    public String getReportVariable()
    {
        return reportVariable;
    }

    public void setReportVariable(String reportVariable)
    {
        this.reportVariable = reportVariable;
    }

    public String getReportValue()
    {
        return reportValue;
    }

    public void setReportValue(String reportValue)
    {
        this.reportValue = reportValue;
    }
    
    public Double getWinningProfit()
    {
    	return winningProfit;
    }
    
    /**
     * The factor is recomputed on each set, so the two profit setters can be called in either
     * order with the same final result.
     */
    public void setWinningProfit(Double profit)
    {
    	winningProfit = profit;
    	computeProfitFactor();
    }
    
    public Double getLosingProfit()
    {
    	return losingProfit;
    }
    
    public void setLosingProfit(Double toSet)
    {
    	losingProfit = toSet;
    	computeProfitFactor();
    }

    public Double getReportMin()
    {
        return reportMin;
    }

    public void setReportMin( Double reportMin )
    {
        this.reportMin = reportMin;
    }

    public Double getReportMax()
    {
        return reportMax;
    }

    public void setReportMax( Double reportMax )
    {
        this.reportMax = reportMax;
    }

    public Double getPercentOfTotal()
    {
    	return this.percentOfTotal;
    }

    public void setPercentOfTotal(Double percentOfTotal)
    {
        this.percentOfTotal = percentOfTotal;
    }
    
    /**
     * Worked cases: winning 300.0 and losing 150.0 give 2.0; winning 300.0 and losing 0.0 give
     * positive infinity; both at 0.0 give 0.0. A null passed to either profit setter makes these
     * comparisons throw NullPointerException when they unbox it.
     */
    private void computeProfitFactor()
    {
    	if (losingProfit > 0)
    	{
            profitFactor = winningProfit / losingProfit;
    	}
    	else if (winningProfit > 0)
        {
    		// With no losses but some winnings, the division is skipped and infinity is stored
    		// instead. toRowData then shows it as the text "Infinity".
    		profitFactor = Double.POSITIVE_INFINITY;
        }
    	else
    	{
    		profitFactor = 0.0;
    	}
    }

    public Integer getNumWinningTrades()
    {
        return numWinningTrades;
    }

    public void setNumWinningTrades(int numWinningTrades)
    {
        this.numWinningTrades = numWinningTrades;
    }
    
    /**
     * Convert this PerformanceResult into RowData so that it can be placed into a RowDataTableModel.
     */
    public RowData toRowData()
    {
    	// Main, profitFactor, winRate, avgGainDollars and percentOfTotal start as null and must be
    	// set before this is called, because calling toString on a null Double throws
    	// NullPointerException. Main is stored as it is.
    	RowData rowData = new RowData();
    	
    	// Each key here must equal a wire name built in getColumnInfo, or that column finds no
    	// value.
    	rowData.getData().put("GroupNumber", getGroupNumber().toString());
    	rowData.getData().put("Main", getMain());
    	rowData.getData().put("ProfitFactor", getProfitFactor().toString());
    	rowData.getData().put("WinRate", getWinRate().toString());
    	// Only the dollar figures are written; avgGainPercent and totalPercent are left out of the
    	// row.
    	rowData.getData().put("AvgDollars", getAvgGainDollars().toString());
    	rowData.getData().put("TotalDollars", getTotalDollars().toString());
    	rowData.getData().put("NumTrades", getNumTrades().toString());
    	rowData.getData().put("PercentTotal", getPercentOfTotal().toString());
    	
    	return (rowData);
    }
    
    /**
     * Get the ColumnInfo for this PerformanceResult so that it can be placed into a RowDataTableModel.
     *   - basically gets the column names to match the names used in toRowData().
     */
    public ArrayList<ColumnInfo> getColumnInfo()
    {
    	// Builds eight columns, one for each key written by toRowData. Every entry uses the same
    	// string for its wire name and its internal code.
    	ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
    	

		ColumnInfo groupNumberInfo = new ColumnInfo();
		groupNumberInfo.setDescription("No.");
		groupNumberInfo.setWireName("GroupNumber");
		groupNumberInfo.setInternalCode("GroupNumber");
		groupNumberInfo.setFormat("0");
		groupNumberInfo.setTextHeader(true);
		groupNumberInfo.setSizeHint("XXXX");
		groupNumberInfo.setMaxWidthSizeHint("XXXX");
    	columnInfos.add(groupNumberInfo);
    	
		ColumnInfo reportValueInfo = new ColumnInfo();
		reportValueInfo.setDescription("Value");
		// The column headed "Value" reads the main field, not reportValue.
		reportValueInfo.setWireName("Main");
		reportValueInfo.setInternalCode("Main");
		reportValueInfo.setTextHeader(true);
		reportValueInfo.setSizeHint("XXXXXXXXXXXX");
		reportValueInfo.setMaxWidthSizeHint("XXXXXXXXXXXXXXXXXX");
    	columnInfos.add(reportValueInfo);
    	
		ColumnInfo profitFactorInfo = new ColumnInfo();
		profitFactorInfo.setDescription("PF");
		profitFactorInfo.setWireName("ProfitFactor");
		profitFactorInfo.setInternalCode("ProfitFactor");
		profitFactorInfo.setFormat("1");
		profitFactorInfo.setTextHeader(true);
		profitFactorInfo.setSizeHint("XXXX");
		profitFactorInfo.setMaxWidthSizeHint("XXXX");
    	columnInfos.add(profitFactorInfo);
    	
		ColumnInfo winRateInfo = new ColumnInfo();
		winRateInfo.setDescription("Win%");
		winRateInfo.setWireName("WinRate");
		winRateInfo.setInternalCode("WinRate");
		winRateInfo.setFormat("1");
		winRateInfo.setTextHeader(true);
		winRateInfo.setSizeHint("XXXXXX");
		winRateInfo.setMaxWidthSizeHint("XXXXXX");
    	columnInfos.add(winRateInfo);
    	
		ColumnInfo avgDollarsInfo = new ColumnInfo();
		avgDollarsInfo.setDescription("Avg $");
		avgDollarsInfo.setWireName("AvgDollars");
		avgDollarsInfo.setInternalCode("AvgDollars");
		avgDollarsInfo.setFormat("2");
		avgDollarsInfo.setTextHeader(true);
		avgDollarsInfo.setSizeHint("XX,XXX.XX");
		avgDollarsInfo.setMaxWidthSizeHint("XX,XXX.XX");
    	columnInfos.add(avgDollarsInfo);
    	
		ColumnInfo totalDollarsInfo = new ColumnInfo();
		totalDollarsInfo.setDescription("Total $");
		totalDollarsInfo.setWireName("TotalDollars");
		totalDollarsInfo.setInternalCode("TotalDollars");
		totalDollarsInfo.setFormat("2");
		totalDollarsInfo.setTextHeader(true);
		totalDollarsInfo.setSizeHint("XX,XXX.XX");
		totalDollarsInfo.setMaxWidthSizeHint("XX,XXX.XX");
    	columnInfos.add(totalDollarsInfo);
    	
		ColumnInfo numTradesInfo = new ColumnInfo();
		numTradesInfo.setDescription("Trds");
		numTradesInfo.setWireName("NumTrades");
		numTradesInfo.setInternalCode("NumTrades");
		numTradesInfo.setFormat("0");
		numTradesInfo.setTextHeader(true);
		numTradesInfo.setSizeHint("XXXXXX");
		numTradesInfo.setMaxWidthSizeHint("XXXXXX");
    	columnInfos.add(numTradesInfo);
    	
		ColumnInfo percentTotalInfo = new ColumnInfo();
		percentTotalInfo.setDescription("% Tot");
		percentTotalInfo.setWireName("PercentTotal");
		percentTotalInfo.setInternalCode("PercentTotal");
		percentTotalInfo.setFormat("1");
		percentTotalInfo.setTextHeader(true);
		percentTotalInfo.setSizeHint("XXXXXX");
		percentTotalInfo.setMaxWidthSizeHint("XXXXXX");
    	columnInfos.add(percentTotalInfo);

    	return (columnInfos);
    }

	public PerformanceResultType getPerformanceResultType()
    {
    	return performanceResultType;
    }

	public void setPerformanceResultType(PerformanceResultType performanceResultType)
    {
    	this.performanceResultType = performanceResultType;
    }

	public String getColumnName()
    {
    	return columnName;
    }

	public void setColumnName(String columnName)
    {
    	this.columnName = columnName;
    }
}
