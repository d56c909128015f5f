package com.meldevik.util;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * An icon that draws a short text, such as a check mark, in the font and
 * foreground color of the component it belongs to.
 */
public class TextIcon implements Icon {
	private final JComponent component;
	private final String text;

	/**
	 * @param component The font and color are read from this component each
	 * time, so the icon follows changes to them.
	 * @param text What to draw.
	 */
	public TextIcon(JComponent component, String text) {
		this.component = component;
		this.text = text;
	}

	private FontMetrics getFontMetrics() {
		return component.getFontMetrics(component.getFont());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		FontMetrics metrics = getFontMetrics();
		g.setFont(component.getFont());
		// The color comes from the component being painted, while the font comes from the
		// component given to the constructor.
		g.setColor(c.getForeground());
		// drawString places the baseline at the y it is given. Adding the ascent puts the top of
		// the text at y, inside the height that getIconHeight() reports.
		g.drawString(text, x, y + metrics.getAscent());
	}

	public int getIconWidth() {
		return getFontMetrics().stringWidth(text);
	}

	public int getIconHeight() {
		return getFontMetrics().getHeight();
	}
}
