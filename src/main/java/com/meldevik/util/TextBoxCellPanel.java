package com.meldevik.util;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A table cell holding one text field, used by CellPanelEditAndRender for the
 * alert quality and filter min/max cells.
 */
public class TextBoxCellPanel extends JPanel {
	private final JTextField textField;

	/**
	 * @param columns The width of the text field, in characters.
	 */
	public TextBoxCellPanel(int columns) {
		textField = new JTextField(columns);
		// JPanel's default FlowLayout keeps the field at its preferred width, so the column count
		// sets the cell's look.
		add(textField);
	}

	public JTextField getTextField() {
		return textField;
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}
}
