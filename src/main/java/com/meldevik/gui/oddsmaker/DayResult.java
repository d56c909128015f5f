/*
 * Mutable totals for one day of trades. Profit is TotalDollars; win rate and averages are computed
 * on every read and give 0 when NumTrades is 0.
 */
package com.meldevik.gui.oddsmaker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DayResult {
	public String YMD;
	public Date Day;
	public int NumTrades = 0;
	public double Profit() { return TotalDollars; }
	public int Winners = 0;
	public double WinningProfit = 0d;
	public double LosingProfit = 0d;
	/**
	 * Example: 3 winners of 4 trades give 75.0.
	 */
	public double WinRate() { return ((NumTrades > 0) ? ((double) Winners / NumTrades * 100) : 0); }
	public double AvgGainPercent() { return ((NumTrades > 0) ? (TotalPercent / NumTrades) : 0); }
	public double AvgGainDollars() { return ((NumTrades > 0) ? (TotalDollars / NumTrades) : 0); }
	public double TotalPercent = 0d;
	public double TotalDollars = 0d;
	public DayResult(Date day) { 
		Day = day; 
		// Formatted in the JVM's default time zone.
		YMD = new SimpleDateFormat("yyyy-MM-dd").format(day);
	}
}
