/*
 * Renders table cells as right-aligned numbers, formatted with a DecimalFormat pattern given to
 * the constructor.
 */
package com.meldevik.util;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class SmartNumberCellRenderer extends DefaultTableCellRenderer {
	DecimalFormat formatter;
	private String format = "#,###.00";

	public SmartNumberCellRenderer(String format) {
		this.format = format;
		setHorizontalAlignment(SwingConstants.RIGHT);

		formatter = new DecimalFormat(this.format);
	}

	public void setValue(Object value) {

		if (null == value) {
			setText("");
		} else {
			try {
				// Parses the value's text, so both Number and numeric String values render. Null
				// or unparseable values such as "abc" show as empty text. With "#,###.00", 1234.5
				// shows as "1,234.50".
				Double asDouble = Double.parseDouble(value.toString());
				String formattedValue = formatter.format(asDouble);
				setText(formattedValue);
			} catch (NumberFormatException ex) {
				ex.toString();
				setText("");
			}
		}
	}
}
