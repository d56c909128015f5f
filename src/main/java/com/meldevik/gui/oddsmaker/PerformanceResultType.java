/*
 * Categories that label a PerformanceResult; a new result starts as Price.
 */
package com.meldevik.gui.oddsmaker;

public enum PerformanceResultType
{
	Price,
	TimeOfDay,
	Symbol,
	Other
}
