package com.meldevik.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Renderer for the current colors of a top list gradient: each gradient point
 * is shown as three colored labels, for values below, at and above the point.
 */
public class TopListColorPickerRenderer extends DefaultListCellRenderer {
	/**
	 * Each of the three labels is 60 by 16 pixels, like AlertColorPickerRenderer.
	 */
	private final int LABEL_WIDTH = 60;
	/**
	 * A fixed size keeps the three labels lined up from row to row, whatever the length of their
	 * text.
	 */
	private final int LABEL_HEIGHT = 16;

	/**
	 * Shows one gradient point.
	 * 
	 * @param list The JList we're painting.
	 * @param value A Map.Entry from GradientInfo.Map: the point's value and its colors.
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * 
	 * @return panel holding the colored labels
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// The list hands over an Object, so this cast to the generic entry cannot be checked.
		@SuppressWarnings("unchecked")
		Map.Entry<Double, ColorForPoint> entry = (Map.Entry<Double, ColorForPoint>)value;
		String point = getValueString(entry.getKey());
		ColorForPoint colors = entry.getValue();
		JPanel result = new JPanel();
		result.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		result.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		// For a point of 5.0 the labels read "< 5", "5" and "> 5".
		result.add(createLabel("< " + point, colors.Below));
		result.add(createLabel(point, colors.At));
		result.add(createLabel("> " + point, colors.Above));
		return(result);
	}

	private JLabel createLabel(String text, Color color) {
		JLabel label = new JLabel(text, JLabel.CENTER);
		label.setPreferredSize(new Dimension(LABEL_WIDTH, LABEL_HEIGHT));
		label.setOpaque(true);
		label.setBackground(color);
		label.setForeground(GradientInfo.AltColor(color));
		return label;
	}

	/**
	 * Whole values are shown without a fraction, as in TopListColorChooser's
	 * value field: 5.0 becomes "5" while 2.5 stays "2.5".
	 */
	static String getValueString(double value) {
		// Only whole numbers leave no remainder, so -3.0 gives "-3". NaN and the infinities leave
		// a NaN remainder and go to Double.toString.
		if ((value % 1) == 0)
			return Long.toString((long) value);
		return Double.toString(value);
	}
}
