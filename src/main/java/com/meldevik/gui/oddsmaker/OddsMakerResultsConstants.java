/*
 * Shared string constants: exit-reason labels, names of the exit-event time fields, names of the
 * per-trade fields, and two strings with a vField prefix.
 */
package com.meldevik.gui.oddsmaker;

/**
 * Constants used for building and outputting
 * scan results.
 */
public class OddsMakerResultsConstants {

	/**
	 * Each of these four exit reasons has a matching pair of time fields below with the same
	 * wording.
	 */
	public static final String exitReasonStopped = "Stop Loss";
	public static final String exitReasonTimedOut = "Timeout";
	public static final String exitReasonTargeted = "Profit Target";
	public static final String exitReasonAlertExit = "Exit Alert";
	
	/**
	 * Each time field comes in two forms: a readable one and one marked "(time_t)".
	 */
	public static final String fieldStoppedTime = "Stop Loss Time";
	public static final String fieldStoppedTimeTimeT = "Stop Loss Time (time_t)";
	public static final String fieldTimedOutTime = "Timeout Time";
	public static final String fieldTimedOutTimeTimeT = "Timeout Time (time_t)";
	public static final String fieldTargetedTime = "Profit Target Time";
	public static final String fieldTargetedTimeTimeT = "Profit Target Time (time_t)";
	public static final String fieldAlertedTime = "Exit Alert Time";
	public static final String fieldAlertedTimeTimeT = "Exit Alert Time (time_t)";
	
	public static final String fieldExitReason = "Reason For Exit";
	
	public static final String fieldSymbol = "Symbol";
	public static final String fieldEntryPrice = "Entry Price";
	public static final String fieldExitPrice = "Exit Price";
	public static final String fieldEntryTime = "Entry Time";
	public static final String fieldEntryTimeTimeT = "Entry Time (time_t)";
	public static final String fieldTimeoutPrice = "Timeout Price";
	public static final String fieldStopLossPrice = "Stop Loss Price";
	public static final String fieldProfitTargetPrice = "Profit Target Price";
	public static final String fieldResult = "Result";
	public static final String fieldMoved = "Moved";
	public static final String fieldExchange = "Exchange";
	public static final String fieldEntryAlert = "Entry Alert";
	public static final String fieldExitAlertPrice = "Exit Alert Price";

	/**
	 * Kept apart from the field names above; timeofday is the only lower-case value.
	 */
	public static final String vFieldPrice = "Price";
	public static final String vFieldTimeOfDay = "timeofday";
}
