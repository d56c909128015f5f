/*
 * Carries the same values as Settings, plus smallBorders, as bare public fields with no behaviour.
 */
package com.meldevik.gui;

public class CompareCountSettings
{
	public String BullConfigString;
	public String BearConfigString;
	public int SecondsPerDataPoint;
	public double FastRecentWeight;
	public double SlowRecentWeight;
	public Boolean showPoints;
	public Boolean showPercent;
	public Boolean showBoth;
	public Boolean smallBorders;
}
