package com.meldevik.util;

import com.meldevik.data.ImageCacheManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Sets the table cell renderer for the alert configuration window
 * 
 */
public class AlertTabCustomRenderer extends JLabel implements TableCellRenderer {

	private final ImageCacheManager imageCacheManager;

	/**
	 * @param imageCacheManager the image cache manager used to look up
	 * the alert images
	 */
	public AlertTabCustomRenderer(ImageCacheManager imageCacheManager) {
		this.imageCacheManager = imageCacheManager;
	}
		
	/**
	 * Sets the value and tooltip text for image and text cells 
	 * respectively 
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Column 0 holds the alert code and shows only its image; columns 1 and 4 are left as last
		// rendered.
		if (column == 0) {
			String alertInternalID = value.toString();
			ImageIcon image = imageCacheManager.getAlert(alertInternalID);
			setHorizontalAlignment(SwingConstants.CENTER);				
			setIcon(image);	
		}
		else if (column == 2) {	
			setText(value.toString());
			setToolTipText(value.toString());
		}
		else if (column == 3) {
			if(value == null)
				value = "";
			setText(value.toString());
		}
		
		return this;
	}
}
