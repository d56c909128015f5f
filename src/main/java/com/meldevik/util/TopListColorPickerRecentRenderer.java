package com.meldevik.util;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Renderer for the recent top list gradients: each gradient is shown as a row
 * of labels, one per point, holding the point's value in its color.
 */
public class TopListColorPickerRecentRenderer extends DefaultListCellRenderer {

	/**
	 * Shows one gradient.
	 * 
	 * @param list The JList we're painting.
	 * @param value The GradientInfo of this row.
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * 
	 * @return panel holding the colored labels
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		GradientInfo gradient = (GradientInfo)value;
		// Every call builds a new panel, so the label this renderer inherits is never used, and
		// each row gets its own labels.
		JPanel result = new JPanel();
		result.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		// The labels are opaque and cover only themselves, so the selection shows in the 2 pixel
		// gaps and the margins around them.
		result.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		// Labels appear in the order that GradientInfo.Map iterates its points.
		for (Map.Entry<Double, ColorForPoint> entry : gradient.Map.entrySet()) {
			JLabel label = new JLabel(TopListColorPickerRenderer.getValueString(entry.getKey()), JLabel.CENTER);
			label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
			label.setOpaque(true);
			label.setBackground(entry.getValue().At);
			// The text color is derived from the point color by AltColor, the same way
			// TopListColorPickerRenderer does it.
			label.setForeground(GradientInfo.AltColor(entry.getValue().At));
			result.add(label);
		}
		return(result);
	}
}
