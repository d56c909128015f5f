package com.meldevik.util;

/**
 * Interface for a toggle version of a control.
 * Several of these can represent different states
 * for the same logical button; turning on one and off the
 * others makes a radio button.
 */
public interface Depressible
{
	/**
	 * Whether this control is currently shown pressed.
	 */
	public boolean getIsPressed();
	public void setIsPressed(boolean isPressed);
}
