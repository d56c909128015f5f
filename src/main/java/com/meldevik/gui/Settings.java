/*
 * Holds the tuning values of a comparison window: two config strings, a sampling interval in
 * seconds, two recent-weight factors and display flags. DecentSample supplies a default set, and
 * clone makes a shallow copy. Load and Save read and write the same values as attributes of a
 * SETTINGS child element, using identical attribute names so that a saved element loads back with
 * the same values.
 */
package com.meldevik.gui;

import com.meldevik.util.XmlHelper;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Settings implements Cloneable
{
	public String BullConfigString;
	public String BearConfigString;
	public int SecondsPerDataPoint;
	public double FastRecentWeight;
	public double SlowRecentWeight;
	public Boolean showPoints;
	public Boolean showPercent;
	public Boolean showBoth;
	private static final Logger logger = Logger.getLogger ( CompareCount.class.getName() );

	public Boolean getShowOneLine ()
	{
		// Exact double comparison, so this is true only when both weights are identical, as in
		// DecentSample where both are 0.01.
		return ( FastRecentWeight == SlowRecentWeight );
	}
		
	public static Settings DecentSample()
	{
		Settings result = new Settings ( );
		result.BullConfigString = "O=A000000000000000000000000000001_7DD_0&MaxPrice=250&MinPrice=1&MinVol5D=10000&WN=New+Highs&show0=D_Type&col_ver=1";
		result.BearConfigString = "O=14000000000000000000000000000002_7DD_0&MaxPrice=250&MinPrice=1&MinVol5D=10000&WN=New+Lows&show0=D_Type&col_ver=1";
		result.SecondsPerDataPoint = 5;
		result.FastRecentWeight = 0.01;
		result.SlowRecentWeight = 0.01;
		result.showBoth = false;
		result.showPercent = false;
		result.showPoints = true;
		return result;
	}
	@Override
	public Settings clone()
	{
		try {
			return (Settings) super.clone();
		} catch (CloneNotSupportedException e) {
			// Should never happen.  Really.
			return null;
		}
	}

	public void Load ( Element source )
	{
		DecentSample();
		// Each attribute read passes the field's current value as the fallback, so attributes
		// missing from SETTINGS leave those fields as they were.
		Element description = XmlHelper.findElement ( source, "SETTINGS" );
		BullConfigString = XmlHelper.getStringAttribute ( description, "BULLISH", BullConfigString );
		BearConfigString = XmlHelper.getStringAttribute ( description, "BEARISH", BearConfigString );
		showBoth = XmlHelper.getBooleanAttribute ( description, "SHOW_BOTH", showBoth );
		showPoints = XmlHelper.getBooleanAttribute ( description, "SHOW_POINTS", showPoints );
		showPercent = XmlHelper.getBooleanAttribute ( description, "SHOW_PERCENT", showPercent );
		SecondsPerDataPoint = XmlHelper.getIntAttribute ( description, "SECONDS", SecondsPerDataPoint );
		FastRecentWeight = XmlHelper.getDoubleAttribute ( description, "FAST_WEIGHT", FastRecentWeight );
		SlowRecentWeight = XmlHelper.getDoubleAttribute ( description, "SLOW_WEIGHT", SlowRecentWeight );
	}
	
	public void Save ( final Element destination )
	{
		final Element settings = XmlHelper.newElement ( destination, "SETTINGS" );
		XmlHelper.setAttribute(settings, "BULLISH", BullConfigString );
		XmlHelper.setAttribute(settings, "BEARISH", BearConfigString );		
		XmlHelper.setAttribute(settings, "SECONDS", SecondsPerDataPoint );		
		XmlHelper.setAttribute(settings, "FAST_WEIGHT", FastRecentWeight );			 
		XmlHelper.setAttribute(settings, "SLOW_WEIGHT", SlowRecentWeight );
		// showPercent, showPoints and showBoth must be non-null before Save, since each is unboxed
		// with booleanValue().
		XmlHelper.setAttribute(settings, "SHOW_PERCENT", showPercent.booleanValue() );			 
		XmlHelper.setAttribute(settings, "SHOW_POINTS", showPoints.booleanValue() );			  
		XmlHelper.setAttribute(settings, "SHOW_BOTH", showBoth.booleanValue() );			 


	}
}
