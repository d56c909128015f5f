package com.meldevik.serverconnection;

import java.util.Date;

/**
 * 
 * Encode and decode certain special formats used in ChartScript and/or HTTP 
 * as well as reinterpret certain basic types for use in ChartScript.
 * 
 * For example if we want to treat a double like a string, we would convert it
 * into a string.  This requirement arises because client-server communications
 * are in string format.
 * 
 */
public class ServerFormats {
	
	private ServerFormats() {
		// Only static members are used; the constructor is private so no instances are made.
		assert false : "Do not implement this class";
	}
	
	/**
	 * Encode the given Date as the number of seconds since 1970,
	 * rounded to the nearest second.
	 * 
	 * @param dt The date to encode.  This object will not be touched.
	 * @return The date as seconds since 1970, or 0 if dt is null.
	 */
	public static long toTimeT(Date dt) {
		if (null == dt)
			return 0;
		else
			return (dt.getTime() + 500) / 1000;
	}

	/**
	 * Convert the given number of seconds since 1970 to a Date.
	 * It should be the inverse of toTimeT().
	 * 
	 * @param timeT
	 * @return The result as a date object, or null if timeT is not positive.
	 */
	public static Date fromTimeT(long timeT) {
		// Zero and negative values map to null, which matches toTimeT() encoding a null date as 0.
		if (timeT <= 0) 
			return null;
		else 
			return new Date(timeT * 1000);
	}
	
	/**
	 * Parse the time as though it comes from our server.
	 * 
	 * @param source A string describing the time as seconds since 1970.
	 * @return A date object, or null if the source can't be parsed.
	 */
	public static Date decodeServerTime(String source) {
		try {
			final long asTimeT;
			// Long.parseLong throws NumberFormatException for null as well as for bad text, so
			// both give null.
			asTimeT = Long.parseLong(source);
			return ServerFormats.fromTimeT(asTimeT);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	
	@Deprecated
	public static Date now() {
		throw new UnsupportedOperationException();
	}
	
	@Deprecated
	public static Date today() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Attempt to parse the given string as a double.
	 * Commas are removed before parsing.
	 * 
	 * @param source A number in ChartScript's format.
	 * @return The decoded version of the number, if it can be
	 * decoded.  If there are any problems -- such as the string
	 * is empty or all non-numeric -- we return null.
	 */
	public static Double tryParseDouble(String source) {
		try {
			// A null source throws NullPointerException from replace(), not null.
			return Double.parseDouble(source.replace(",", ""));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Attempt to parse the given string as an integer.
	 * Commas are removed before parsing.
	 * 
	 * @param source A number in ChartScript's format.
	 * @return The decoded version of the number, if it can be
	 * decoded; otherwise null.
	 */
	public static Integer tryParseInt(String source) {
		try {
			// Values outside the int range also give null.
			return Integer.parseInt(source.replace(",", ""));
		} catch (NumberFormatException ex) {
			return null;
		}
	}


	/**
	 * Encode the given number as a string using the simple format
	 * specified by ChartScript.
	 * 
	 * Doubles in ChartScript are represented more or less as they 
	 * are in Java.  However some special numbers like 
	 * -infinity, +infinity, and NaN are not supported.  For these,
	 * this method returns an empty string.
	 * 
	 * @param source The number to be encoded as a string.
	 * @return The default serializations of the given double, except that
	 * we can't represent special numbers like NaN or Infinity.  For
	 * those, we return the empty string.
	 */
	public static String toString(double source) {
		// These are encoded as an empty string, so they cannot be told apart once sent.
		if ((Double.isInfinite(source)) || (Double.isNaN(source)))
			return "";
		else
			return Double.toString(source);
	}

}
