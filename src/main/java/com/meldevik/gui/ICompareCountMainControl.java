/*
 * Declares two parameterless void callbacks for an implementing control.
 */
package com.meldevik.gui;

public interface ICompareCountMainControl
{
	public void CheckMinMax ( );
	public void CheckWindowName ( );
}
