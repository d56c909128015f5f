/*
 * Date and column-header helpers for the odds maker views. sameDay compares two instants by year
 * and day-of-year in the JVM default time zone, while the three week helpers take a calendar in
 * the preferred time zone from Environment and step the given date by a fixed number of days.
 * getMatch pulls the first capture group out of a header string, and getDescriptionFromHeader uses
 * it to read the text before the bracketed code.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.gui.Environment;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OddsMakerUtils
{
	/**
	 * Both calendars come from Calendar.getInstance, so the comparison uses the default time zone,
	 * not the preferred one the week helpers use.
	 */
	public static boolean sameDay (final Date d1, final Date d2)
    {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();

        cal1.setTime(d1);
        cal2.setTime(d2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

	public static Date getSundayOfWeek(final Date day)
	{
		final Calendar cal = Environment.getInstance().getCalendarInPreferredTimeZone();
	    cal.setTime(day);

	    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so going back the value minus one
	    // lands on that week's Sunday, e.g. Wednesday (4) moves back 3 days; time of day is kept.
	    if (cal.get(Calendar.DAY_OF_WEEK) == 1) cal.add(Calendar.DATE, 0);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 2) cal.add(Calendar.DATE, -1);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 3) cal.add(Calendar.DATE, -2);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 4) cal.add(Calendar.DATE, -3);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 5) cal.add(Calendar.DATE, -4);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 6) cal.add(Calendar.DATE, -5);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 7) cal.add(Calendar.DATE, -6);

	    return cal.getTime();
	}

	public static Date getMondayOfWeek(final Date day)
	{
		final Calendar cal = Environment.getInstance().getCalendarInPreferredTimeZone();
	    cal.setTime(day);

	    // Sunday moves forward to the following Monday. Saturday (7) moves back 5 days.
	    if (cal.get(Calendar.DAY_OF_WEEK) == 1) cal.add(Calendar.DATE, 1);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 2) cal.add(Calendar.DATE, 0);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 3) cal.add(Calendar.DATE, -1);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 4) cal.add(Calendar.DATE, -2);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 5) cal.add(Calendar.DATE, -3);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 6) cal.add(Calendar.DATE, -4);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 7) cal.add(Calendar.DATE, -5);

	    return cal.getTime();
	}

	public static Date getSaturdayOfWeek(final Date day)
	{
		final Calendar cal = Environment.getInstance().getCalendarInPreferredTimeZone();
	    cal.setTime(day);

	    // Adds 7 minus DAY_OF_WEEK, e.g. Tuesday (3) moves forward 4 days; Saturday matches no
	    // branch and is returned as is.
	    if (cal.get(Calendar.DAY_OF_WEEK) == 1) cal.add(Calendar.DATE, 6);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 2) cal.add(Calendar.DATE, 5);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 3) cal.add(Calendar.DATE, 4);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 4) cal.add(Calendar.DATE, 3);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 5) cal.add(Calendar.DATE, 2);
	    else if (cal.get(Calendar.DAY_OF_WEEK) == 6) cal.add(Calendar.DATE, 1);

	    return cal.getTime();
	}

	/**
	 * Retrieves the column description from the header.
	 * @param header
	 * @return
	 */
	public static String getDescriptionFromHeader(final String header)
	{
		// The greedy group stops at the last " [", so "Name (X.X) [ab]" yields "Name (X.X)".
		final String description = OddsMakerUtils.getMatch("^(.+) \\[", header);
		return description;
	}

	/**
	 * Extracts and returns a matching string given a regular expression
	 * match and header string
	 * @param regex
	 * @param text
	 * @return
	 */
	public static String getMatch(final String regex, final String text)
	{
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(text);

		// Only the first match's first group is returned, so the regex needs a capture group; with
		// no match the empty string comes back, which getColumnInfoFromHeader would turn into the
		// wire name "c_".
		if (matcher.find())
		{
			return matcher.group(1).toString();
		}
		else
		{
			return "";
		}
	}
}
