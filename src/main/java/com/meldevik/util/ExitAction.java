package com.meldevik.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * exit action listener class
 */
public class ExitAction extends AbstractAction {

	/** Dialog to close */
	private final JDialog dialog;

	/**
	 * Constructor for exit action listener
	 * 
	 * @param dialog
	 * @param componentName
	 */
	public ExitAction(JDialog dialog, String componentName) {
		super(componentName);
		this.dialog = dialog;
		// Alt+X triggers this action when it is attached to a button or menu item.
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
	}

	/**
	 * Override Abstract actionPerformed method
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Sending WINDOW_CLOSING, instead of calling dispose, runs the dialog's own close handling
		// and default close operation.
		WindowEvent windowClosing = new WindowEvent(dialog,
				WindowEvent.WINDOW_CLOSING);
		dialog.dispatchEvent(windowClosing);
	}
}
