/*
 * A right-aligned label with a 3-pixel right padding that carries the date of its calendar cell.
 */
package com.meldevik.gui.oddsmaker;

import java.util.Date;

public class DayOfWeekLabel extends CustomJLabel {

	private Date day = null;
	
	public DayOfWeekLabel() {
		super("");
		this.setRightTextPadding(3);
	}
	
	public Date getDay() {
		return day;
	}
	
	public void setDay(Date day) {
		this.day = day;
	}
	
	
}
