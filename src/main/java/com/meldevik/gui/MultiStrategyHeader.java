/*
 * Lays out a multi-strategy window's header: an optional tool icon, a StatusIcon tracking shared
 * status, and a Selector filled through addOtherWindows with this form type.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MultiStrategyHeader extends JPanel {
	
	private final MultiStrategyPair multiStrategyPair;
	private static final String pathMultistrat = "/resources/multiStrat_Tool.png";
	private StatusIcon statusIcon;
	public void dispose ( )
	{
		// Unregisters the status icon from the shared status source.
		if ( null != statusIcon )
		{
			statusIcon.dispose();
		}
	}
			
	public MultiStrategyHeader(final MultiStrategyPair multiStrategyPair) {
		this.multiStrategyPair = multiStrategyPair;
		final Selector selector = new Selector(multiStrategyPair.getWindowMaster());
		JLabel formIcon = Environment.getImageIcon(pathMultistrat);
		// getImageIcon returns null when the resource can't be read, so the tool icon is optional.
		if ( formIcon != null )
		{
			add(formIcon);
		}			
		statusIcon = new StatusIcon();
		add(statusIcon);
		add(selector);
		selector.addOtherWindows(MultiStrategyPair.FORM_TYPE);
	}      
}
