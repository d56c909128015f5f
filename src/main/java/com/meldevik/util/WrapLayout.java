package com.meldevik.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout whose preferred size allows for its rows wrapping.  FlowLayout
 * already places components on several rows when they do not fit, but asks
 * for the size of a single row; this one asks for the height of all the rows
 * that the available width gives.
 */
public class WrapLayout extends FlowLayout {

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/**
	 * Lays the visible components out in rows no wider than the container
	 * and adds up the rows.
	 * @param target The container being laid out.
	 * @param preferred true to use the components' preferred sizes, false for
	 * their minimum sizes.
	 * @return The size that holds every row.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		// This takes the same lock that AWT holds while laying out, so the components can't change
		// while they are being counted.
		synchronized (target.getTreeLock()) {
			// In a scroll pane the container is only as wide as it asks to be, so
			// the rows wrap at the width of the viewport instead.
			Container sizer = target;
			if (target.getParent() instanceof JViewport)
				sizer = target.getParent();
			// If the viewport is not sized yet its width is 0, and the fallback below applies.
			int targetWidth = sizer.getWidth();
			// Not laid out yet: one row, as FlowLayout would.
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;
			Insets insets = target.getInsets();
			int horizontalSpace = insets.left + insets.right + getHgap() * 2;
			// Example: a width of 400 with insets of 5 and 5 and an hgap of 5 gives 400 - 20 = 380
			// for the components.
			int maxRowWidth = targetWidth - horizontalSpace;

			Dimension result = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component component = target.getComponent(i);
				if (!component.isVisible())
					continue;
				Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// The same test as FlowLayout.layoutContainer, so the rows counted here
				// are the rows it makes.
				if (rowWidth > 0 && rowWidth + size.width > maxRowWidth) {
					addRow(result, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += getHgap();
				rowWidth += size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
			// The last row is always added. With no visible components the size is just the insets
			// and gaps.
			addRow(result, rowWidth, rowHeight);

			result.width += horizontalSpace;
			result.height += insets.top + insets.bottom + getVgap() * 2;
			return result;
		}
	}

	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		// The vertical gap goes only between rows; the outer gaps are added after the loop.
		if (size.height > 0)
			size.height += getVgap();
		size.height += rowHeight;
	}
}
