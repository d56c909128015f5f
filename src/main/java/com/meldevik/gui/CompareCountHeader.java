package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JPanel;

/**
 * Header for a CompareCount window: a status icon and the window selector, in that order. There
 * is no form icon for this window type.
 */
@SuppressWarnings("serial")
public class CompareCountHeader extends JPanel {

	/**
	 * Stays null if the Selector constructor throws, hence the check in dispose.
	 */
	private StatusIcon statusIcon;

	/**
	 * Unregisters the status icon from the shared status listeners.
	 */
	public void dispose() {
		if (null != statusIcon) {
			statusIcon.dispose();
		}
	}

	/**
	 * The pair must already have its window master, because the selector is built on it.
	 */
	public CompareCountHeader(CompareCountPair compareCountPair) {
		Selector selector = new Selector(compareCountPair.getWindowMaster());
		statusIcon = new StatusIcon();
		add(statusIcon);
		// WindowMaster looks for the selector among this panel's direct children.
		add(selector);
		// Called after the selector is placed in this panel.
		selector.addOtherWindows(compareCountPair.getFormType());
	}
}
