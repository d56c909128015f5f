package com.meldevik.util;

import com.meldevik.data.ImageCacheManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for the description and filter icon columns of the filter table
 */
public class FilterTabCustomRenderer extends JLabel implements TableCellRenderer {

	private final ImageCacheManager imageCacheManager;

	public FilterTabCustomRenderer(ImageCacheManager imageCacheManager) {
		this.imageCacheManager = imageCacheManager;
	}

	/*
	 * This method is called each time a cell in a column using
	 * this renderer needs to be rendered.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {

		// One label is reused for all columns, so text, icon and alignment set for one cell stay
		// in place for the next cell unless it resets them.
		if (column == 0) {
			// Column values are assumed to be non-null; a null value throws here.
			setText(value.toString());
			setHorizontalAlignment(SwingConstants.RIGHT);
		}


		if (column == 1) {
			String MinFilterlID = value.toString();
			// Columns 1 and 3 hold filter codes that are looked up as cached icons.
			ImageIcon image = imageCacheManager.getFilter(MinFilterlID);
			setHorizontalAlignment(SwingConstants.CENTER);
			setIcon(image);
		}

		if (column == 3) {
			String MaxFilterlID = value.toString();
			ImageIcon image = imageCacheManager.getFilter(MaxFilterlID);
			setHorizontalAlignment(SwingConstants.CENTER);
			setIcon(image);
		}


		if (column == 5)
			setText(value.toString());


		return this;
	}
}
