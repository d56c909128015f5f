/*
 * Renders a table cell as a word-wrapping text area and grows or shrinks that cell's row to fit.
 * getTableCellRendererComponent stores the table, row and column and sets the font and selection
 * colors. paintComponent later uses the stored table and row to compare the text's one-line pixel
 * width with the component width, then picks a single or double row height.
 */
package com.meldevik.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Custom renderer for the description column
 *
 */
public class DescriptionCellRenderer extends JTextArea implements TableCellRenderer{

	private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
	private JTable table;
	private int row;
	private int column;
	private String wirename;
	private String graphics;
	private boolean isSelected;
	private boolean hasFocus;
	private Rectangle rect;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.setWrapStyleWord(true);
		super.setLineWrap(true);
		setOpaque(true); 

		if (null != value)
            setText(value.toString());		
		
		Font tableFont = (Font) table.getFont();
		setFont(tableFont);		

		this.table = table;
		this.row = row;
		this.column = column;
		this.isSelected = isSelected;
		if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}
		this.hasFocus = hasFocus;		

		rect = table.getCellRect(row, column, false);					
		
		return this;
	}
	
	@Override
	 protected void paintComponent(Graphics g) { 
		try { 
		// Line height plus 3 pixels, with single rows kept at 20 or more: a 15-pixel font gives
		// 18, so single rows are 20 and double rows are 36.
		int fontHeight = getFontMetrics(getFont()).getHeight()+3;
		int singleRowHeight = fontHeight;
		if (singleRowHeight < 20) {
			singleRowHeight = 20;
		}
		
		// Use a double-height row when the text does not fit on one line
		int textWidth = getFontMetrics(getFont()).stringWidth(getText());
		if (textWidth > this.getWidth()) {
			int doubleRowHeight = fontHeight*2;
			// setRowHeight lays out and repaints the table again, so it is called only when the
			// height actually changes.
			if (table.getRowHeight(row) != doubleRowHeight)
				table.setRowHeight(row, doubleRowHeight);
		} else {
			if (table.getRowHeight(row) != singleRowHeight)
				table.setRowHeight(row, singleRowHeight);
		}
		} catch (Throwable e) {
			logger.warn("Exception setting rowheight for description: " + getText() +
					", row: " + this.row + ", column: " + this.column, e);
		}
		super.setBorder(BorderFactory.createEmptyBorder(2,2,2,2)); 		
		super.paintComponent(g); 
    } 
}
