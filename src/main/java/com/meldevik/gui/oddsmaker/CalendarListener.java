/*
 * Callbacks raised when the pointer enters, leaves or double-clicks a calendar day label.
 */
package com.meldevik.gui.oddsmaker;

public interface CalendarListener {
	
	public void CalendarDayMouseEnter(DayOfWeekLabel dayLabel);
	
	public void CalendarDayMouseLeave(DayOfWeekLabel dayLabel);
	
	public void CalendarDayMouseDoubleClicked(DayOfWeekLabel dayLabel);
	
}
