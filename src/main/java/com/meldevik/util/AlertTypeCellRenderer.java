package com.meldevik.util;

import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.gui.Environment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * A table cell renderer for displaying the alert images by alert code.  Converts an alert code
 * into an image by its enumerated code.
 */

public class AlertTypeCellRenderer extends JLabel
		implements TableCellRenderer, ImageCacheManager.CachedImageAvailable {
	private final static Logger logger = Logger.getLogger(AlertTypeCellRenderer.class.getName());
	private ImageIcon imageIcon;
	private ImageCacheManager imageCacheManager;
	private GeneralInfoManager generalInfoManager;
	private String alertCode = "";
	private JTable table;
	private RowDataTable rowDataTable;
	private int row;
	private int column;
	private boolean rowIsSelected;
	private boolean rowIsRecent = false;
	private Color backgroundColor;

	/**
	 *
	 * @param table The JTable that is asking the renderer to draw.
	 * @param value The value of the cell to be rendered.
	 * @param isSelected True if the cell is selected.
	 * @param hasFocus True if the cell has focus.
	 * @param row The row index of the cell being drawn.  When drawing the header, the value of row is -1.
	 * @param column The column index of the cell being drawn
	 * @return this renderer
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.row = row;
		this.column = column;
		this.table = table;
		// Assumes this renderer is only installed on a RowDataTable.
		rowDataTable = (RowDataTable) table;
		rowIsSelected = isSelected;

		if (table.getModel() instanceof RowDataTableModel) {
			int rowIndex = table.convertRowIndexToModel(row);
			rowIsRecent = ((RowDataTableModel) table.getModel()).getRowDatas().get(rowIndex).isRecent();
		}
		if (null == value)
			alertCode = "";
		else
			alertCode = value.toString();

		imageCacheManager = Environment.getInstance().getConnectionMaster().getImageCacheManager();
		generalInfoManager = Environment.getInstance().getConnectionMaster().getGeneralInfoManager();
		// Registers on every render; the callback refreshes only the last row and column rendered.
		imageCacheManager.addCachedImageAvailableCallback(this);

		imageIcon = imageCacheManager.getAlert(alertCode);
		GeneralInfoManager.AlertColorType colorType = generalInfoManager.getAlertColor(alertCode);
		/// Neutral
		backgroundColor = rowDataTable.getAlertColors().getNeutralBg();
		if (colorType == GeneralInfoManager.AlertColorType.Bearish) {
			backgroundColor = rowDataTable.getAlertColors().getBearishBg();
		} else if (colorType == GeneralInfoManager.AlertColorType.Bullish) {
			backgroundColor = rowDataTable.getAlertColors().getBullishBg();
		}

		// Grows short rows to 20 pixels so images fit; taller rows are left as they are.
		int preferredRowHeight = 20;
		if (table.getRowHeight(row) < preferredRowHeight)
			table.setRowHeight(row, preferredRowHeight);
	    
		/*
		 * Painting is done in paintComponent
		 */
		return this;
	}

	@Override
	public void onCachedImageAvailable() {
		// Reload the image for the most recently rendered alert code and
		// ask the table to repaint that cell.
		imageIcon = imageCacheManager.getAlert(alertCode);

		RowDataTableModel tableModel = (RowDataTableModel) table.getModel();
		// The table may have shrunk since this cell was rendered.
		int rowCount = tableModel.getRowCount();
		// Guards against a row index left over from a render before rows were removed.
		if (row < rowCount) {
			int rowIndex = table.convertRowIndexToModel(row);
			tableModel.fireTableCellUpdated(rowIndex, column);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Rectangle cellBounds = g.getClipBounds();
		Rectangle destination = new Rectangle(cellBounds.x, cellBounds.y, this.getWidth(), this.getHeight());

		Color currentBackgroundColor = backgroundColor;
		// Recent rows take priority over selection, which takes priority over the alert color.
		if (rowIsRecent) {
			currentBackgroundColor = Environment.getInstance().getRecentRowBackgroundColor();
		} else if (rowIsSelected) {
			currentBackgroundColor = Environment.getInstance().getSelectedRowBackgroundColor();
		}
		g.setColor(currentBackgroundColor);
		g.fillRect(destination.x, destination.y, destination.width, destination.height);

		if (null != imageIcon) {
			// The cell is too small to draw the image.
			// Let the label paint itself instead.
			if (cellBounds.getWidth() < 3 || cellBounds.getHeight() < 3) {
				super.paintComponent(g);
			}
			else {
				// If the cell is bigger than the image, center the image.
				if (imageIcon.getIconWidth() < destination.width) {
					// Centers a smaller image, e.g. a 16 wide icon in a 40 wide cell starts 12
					// pixels in.
					destination.x += (destination.width - imageIcon.getIconWidth()) / 2;
					destination.width = imageIcon.getIconWidth();
				}
				if (imageIcon.getIconHeight() < destination.height) {
					destination.y += (destination.height - imageIcon.getIconHeight()) / 2;
					destination.height = imageIcon.getIconHeight();
				}
				g.drawImage(imageIcon.getImage(), destination.x, destination.y, destination.width, destination.height, null);
			}
		}
	}
}
