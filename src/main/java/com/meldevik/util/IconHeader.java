package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

/**
 * A table header cell that shows a filter's image on a 
 * light blue button instead of text.
 * <ul>
 *  <li>The background of the header is light blue.</li>
 *  <li>Instead of text, there's the filter's image.</li>
 *  <li>The tool tip holds the column's long description.</li>
 *  <li>The button can be drawn pressed or not pressed.</li>
 *  <li>If these headers are frozen then a translucent veil 
 *    is drawn over the icon.</li>
 * </ul>
 */
public class IconHeader extends DefaultTableCellRenderer implements Depressible {
	/**
	 * A proper logger for this class.
	 */
	private static final Logger
		logger = Logger.getLogger (IconHeader.class.getName ());

	/**
	 * The light blue background that is 
	 * visible around the button.
	 */
	private final Color BACKGROUND = new Color (0, 192, 192);
	/**
	 * The lit edge of the button. 
	 * This is the upper left when the button is not pressed, 
	 * and the lower right when the button is pressed.
	 *  
	 * @see #BACKGROUND
	 * @see #SHADOW
	 */
	private final Color HIGHLIGHT = new Color (0, 252, 252);
	/**
	 * The shaded edge of the button. 
	 * This is the lower right when the button is not pressed, 
	 * and the upper left when the button is pressed.
	 *  
	 * @see #BACKGROUND
	 * @see #HIGHLIGHT
	 */
	private final Color SHADOW = new Color (0, 130, 130);
	/**
	 * The color used to "gray out" this filter image 
	 * when the column is frozen. 
	 */
	private Color ICON_FROZEN = new Color (49, 74, 237, 100);
	
	/**
	 * Was the filter's image in the image cache when this 
	 * header was created?
	 */
	private Boolean foundImage = false;
	/**
	 * The column that this header describes.
	 */
	private ColumnInfo columnInfo = null;
	/**
	 * This class can call back to get things like the image cache.
	 * This is just a convenience.
	 */
	private ConnectionMaster connectionMaster = null;
	/**
	 * Is the veil drawn over the icon?
	 */
	private boolean isFrozen = false;
	
	public boolean getIsFrozen() {
		return isFrozen;
	}

	public void setIsFrozen(boolean isFrozen) {
		this.isFrozen = isFrozen;
	}
	
	public void setIconFrozenColor(Color color) {
		ICON_FROZEN = color;
	}
	
	public Color getIconFrozenColor() {
		return ICON_FROZEN;
	}
	
	private final String filterCode;
	private final ImageCacheManager imageCacheManager;
	private ImageIcon imageIcon = null;
	public ImageIcon getImageIcon() {
		return imageIcon;
	}
	/**
	 * Is the button currently down?
	 */
	private boolean pressed = false;

	/**
	 * Is this graphic shown as depressed?
	 */
	public boolean getPressed() {
		return pressed;
	}
	
	/**
	 * Set to true to show this graphic as depressed.
	 */
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public IconHeader (
		ColumnInfo columnInfo, final ConnectionMaster connectionMaster,
		boolean isFrozen
	) {
		this.columnInfo = columnInfo;
		this.connectionMaster = connectionMaster;
		this.isFrozen = isFrozen;
		// The image cache is keyed by "Min" plus the column's internal code, so a column "XYZ"
		// looks up "MinXYZ".
		filterCode = "Min" + columnInfo.getInternalCode ();
		imageCacheManager = connectionMaster.getImageCacheManager ();
		setToolTipText(columnInfo.longDescription());
		// The lookup may return null when the image has not arrived yet; paintComponent tries
		// again on each paint until one is found.
		imageIcon = imageCacheManager.getFilter (filterCode);
		if (null != imageIcon) {
			foundImage = true;
		}
		fixImage ();
	}
	
	/**
	 * Crop the one pixel border off a 40 x 20 image.
	 * Images of any other size are dropped.
	 */
	private void fixImage () {
		if (null == imageIcon) {
			return;
		}
		final int iconWidth = imageIcon.getIconWidth (),
			iconHeight = imageIcon.getIconHeight ();
		// Only a 40 x 20 image is kept; any other size leaves imageIcon null, and the header is
		// then drawn as an empty button.
		if ((40 == iconWidth) && (20 == iconHeight)) {
		} else {
			imageIcon = null;
			return;
		}
		// Drawing the source at (-1, -1) into a 38 x 18 canvas trims one pixel from every side.
		// For example, a 40 x 20 image becomes 38 x 18.
		final BufferedImage copyOfImage = new BufferedImage (
			iconWidth - 2,  iconHeight - 2, BufferedImage.TYPE_INT_RGB);
		final Graphics graphics = copyOfImage.createGraphics ();
		graphics.drawImage (imageIcon.getImage (), -1, -1, null);
		imageIcon = new ImageIcon ();
		imageIcon.setImage (copyOfImage);
	}

	@Override
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column) {
		// The superclass call is kept for its side effects on this label, but the painting ignores
		// the value it sets.
		super.getTableCellRendererComponent (
			table, value, isSelected, hasFocus, row, column);
		return this;
	}

	/**
	 * Draws the header as a light blue button with the 
	 * filter's image on it.
	 */
	@Override
	protected void paintComponent(final Graphics graphics) {
		final Graphics2D g2 = (Graphics2D)graphics;
		g2.setPaint (Color.BLUE);
		final int height = this.getHeight ();
		final int width = this.getWidth ();
		// The whole component is filled first, so anything that the button does not cover shows as
		// blue.
		g2.fillRect (0, 0, width, height);
		final Rectangle
			cellBounds = graphics.getClipBounds ();
		g2.setPaint(Color.WHITE);
		if (null == columnInfo) {
			// Nothing to describe, so nothing more is drawn.
		} else if ((cellBounds.getWidth () < 3) || 
				   (cellBounds.getHeight () < 3)){
			// This is a tiny area.
			// Mimic the standard column header.
			super.paintComponent (graphics);
		} else {
			final Rectangle destination;
			if (pressed) {
				// First, we fill the entire bounding area with the color for the shadow.
				// We move in from the upper left by one pixel, and fill that area with the highlight color.
				// Shrink a pixel and fill it with regular background, so that we can see 
				// the shadow and highlight areas.
				graphics.setColor (SHADOW);
				graphics.fillRect(
					cellBounds.x, 
					cellBounds.y, 
					getWidth(), 
					getHeight() 
				);
				// The inner rectangle starts one pixel in and is one pixel smaller, so the first
				// color stays visible only along the top and left edges.
				destination = new Rectangle(
					cellBounds.x + 1, 
					cellBounds.y + 1, 
					getWidth () - 1, 
					getHeight () - 1 
				);
				graphics.setColor (HIGHLIGHT);
				graphics.fillRect (
					destination.x, 
					destination.y, 
					destination.width, 
					destination.height 
				);
				// Shrinking by one more pixel leaves a one pixel strip of the second color along
				// the bottom and right edges.
				destination.height--;
				destination.width--;
				graphics.setColor (BACKGROUND);
				graphics.fillRect (
					destination.x, 
					destination.y, 
					destination.width, 
					destination.height 
				);
			} else {
				// Unpressed: the same steps with highlight and shadow swapped.
				graphics.setColor (HIGHLIGHT);
				graphics.fillRect (
					cellBounds.x, 
					cellBounds.y, 
					getWidth (), 
					getHeight ()
				);
				destination = new Rectangle (
					cellBounds.x + 1, 
					cellBounds.y + 1, 
					getWidth () - 1, 
					getHeight () - 1 
				);
				graphics.setColor (SHADOW);
				graphics.fillRect(
					destination.x, 
					destination.y, 
					destination.width, 
					destination.height
				);
				destination.height--;
				destination.width--;
				graphics.setColor (BACKGROUND);
				graphics.fillRect (
					destination.x, 
					destination.y, 
					destination.width, 
					destination.height 
				);
			}
			// This retries the cache lookup here because the image may be loaded after the header
			// was built. fixImage may still drop it, so a wrongly sized image is looked up again
			// on every paint.
			if (null == imageIcon) {
				imageIcon = imageCacheManager.getFilter (filterCode);
				if (null != imageIcon) {
					fixImage ();
				}
			}
			// If we have an image, then draw it centered.
			// Otherwise it is an empty cell.
			if (null != imageIcon) {
				// The image is centered only along an axis where it is smaller than the face.
				// Along a larger axis it is scaled to fit. For example, with a 60 pixel face and a
				// 38 pixel image, x moves by 11.
				if (imageIcon.getIconWidth () < destination.width) {
					destination.x += (destination.width - 
						imageIcon.getIconWidth ()) / 2;
					destination.width = imageIcon.getIconWidth ();
				}
				if (imageIcon.getIconHeight () < destination.height) {
					destination.y += (destination.height - 
						imageIcon.getIconHeight ()) / 2;
					destination.height = imageIcon.getIconHeight ();
				}
				graphics.drawImage (
					imageIcon.getImage (), 
					destination.x, 
					destination.y, 
					destination.width, 
					destination.height, 
					labelFor
				);
				// The veil is painted after the image and covers the whole cell, so the frozen
				// color's alpha of 100 decides how much of the icon shows through.
				if (isFrozen) {
					graphics.setColor (ICON_FROZEN);
					graphics.fillRect(
						cellBounds.x, 
						cellBounds.y, 
						getWidth (), 
						getHeight () 
					);
				} else {
					graphics.drawImage (
						imageIcon.getImage (), 
						destination.x, 
						destination.y, 
						destination.width, 
						destination.height, 
						labelFor
					);
				}
			} 
		}
	}

	/**
	 * This method is defined by the {@link Depressible} interface.
	 */
	@Override
	public boolean getIsPressed() {
		// This shares the pressed flag with getPressed and setPressed, so either pair of methods
		// controls the same drawing.
		return pressed;
	}
	/**
	 * This method is defined by the {@link Depressible} interface.
	 */
	@Override
	public void setIsPressed(boolean value) {
		pressed = value;
	}
}
