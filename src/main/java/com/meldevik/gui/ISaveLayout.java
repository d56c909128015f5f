package com.meldevik.gui;

import org.w3c.dom.Element;

public interface ISaveLayout
{
	//probably could put the root node here instead.
	public void SaveLayout ( Element window );
	
	/**
	 * Name of the window type written alongside the saved layout.
	 */
	public String WindowType ( );
}
