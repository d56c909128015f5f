package com.meldevik.gui.oddsmaker;

/**
 * Listens for events from the performance table.
 */
public interface PerformanceTableListener 
{
	/**
	 * A performance results table row was double clicked.
	 */
	public void PerformanceResultDoubleClicked(PerformanceResult result);
}
