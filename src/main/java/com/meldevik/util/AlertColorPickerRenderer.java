package com.meldevik.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Color picker renderer class to display the selected colors as labels
 * 
 */

public class AlertColorPickerRenderer extends DefaultListCellRenderer {
	/**
	 * Each of the three labels is 60 by 16 pixels, so a cell is about 3 * 60 plus FlowLayout gaps
	 * of 2 wide.
	 */
	private final int LABEL_WIDTH = 60;
	private final int LABEL_HEIGHT = 16;
	
	/**
	 * Sets the selected colors to their respective labels
	 * 
	 * @param list The JList we're painting.
	 * @param value The value returned by list.getModel().getElementAt(index).
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * 
	 * @return panel holding the colored labels
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// Assumes every list element is an AlertColors; any other value throws ClassCastException.
		AlertColors colors = (AlertColors)value;
		// A new panel and labels are built on every call rather than reusing one component.
		JPanel result = new JPanel();
		result.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		
		/// These are the labels for the editor
		JLabel bullLabel = new JLabel("Bullish", JLabel.CENTER);
		bullLabel.setPreferredSize(new Dimension(LABEL_WIDTH,LABEL_HEIGHT));
		
		JLabel bearLabel = new JLabel("Bearish", JLabel.CENTER);
		bearLabel.setPreferredSize(new Dimension(LABEL_WIDTH,LABEL_HEIGHT));
		
		JLabel neutralLabel = new JLabel("Neutral", JLabel.CENTER);
		neutralLabel.setPreferredSize(new Dimension(LABEL_WIDTH,LABEL_HEIGHT));
		
		/// Sets the labels to the respective chosen alert colors 		
		bullLabel.setOpaque(true);
		bearLabel.setOpaque(true);
		neutralLabel.setOpaque(true);
		
		bullLabel.setBackground(colors.getBullishBg());
		bullLabel.setForeground(colors.getBullishFg());
		
		bearLabel.setBackground(colors.getBearishBg());
		bearLabel.setForeground(colors.getBearishFg());
		
		neutralLabel.setBackground(colors.getNeutralBg());
		neutralLabel.setForeground(colors.getNeutralFg());
				
		/// Adds the labels to the panel
		result.add(bullLabel);
		result.add(bearLabel);
		result.add(neutralLabel);
		
		return(result);
	}
}
