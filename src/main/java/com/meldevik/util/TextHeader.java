/*
 * Renders a table header cell whose text colour shows whether its column is frozen, with the
 * column's long description as its tooltip. The frozen flag and frozen colour are set from
 * outside. Each render applies one of the two colours and the RowDataTable's font.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TextHeader extends DefaultTableCellRenderer {

	private Color TEXT_FROZEN = new Color(74, 135, 186);
	private final Color unfrozenForeground;
	private boolean isFrozen = false;
	
	public boolean getIsFrozen() {
		return isFrozen;
	}
	public void setIsFrozen(boolean isFrozen) {
		this.isFrozen = isFrozen;
	}
	
	public void setIconFrozenColor(Color color) {
		TEXT_FROZEN = color;
	}
	
	public Color getIconFrozenColor() {
		return TEXT_FROZEN;
	}
	
		public TextHeader(ColumnInfo columnInfo, boolean isFrozen) {
		setToolTipText(columnInfo.longDescription());
		this.isFrozen = isFrozen;
		// The default foreground is captured at construction so that an unfrozen column can go
		// back to it.
		unfrozenForeground = getForeground();
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		
		if (isFrozen) {
			setForeground(TEXT_FROZEN);
		} else {
			setForeground(unfrozenForeground);
		}
				
		// The cast requires the header to belong to a RowDataTable. If it returns a null font, the
		// default font is kept.
		RowDataTable rowDataTable = (RowDataTable)table;
		
		
		Font newFont = rowDataTable.getTheFont();
		if (newFont != null)
			setFont(newFont);
		
		return this;   
	}
}
