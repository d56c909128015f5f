package com.meldevik.gui.oddsmaker;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JProgressBar;

public class ProgressBarWithColor extends JProgressBar
{
	@Override
	public void paint(Graphics g)
	{
		// Uses the clip bounds rather than the component size, so a partial repaint scales the bar
		// to the clipped area.
		Rectangle drawingArea = g.getClipBounds();
		g.setColor(getBackground());
		g.fillRect(drawingArea.x, drawingArea.y, drawingArea.width, drawingArea.height);
		g.setColor(getForeground());
		Double asDouble = new Double(getValue());
		// Example: value 25 with maximum 100 fills a quarter of the width. A zero maximum gives
		// NaN or infinity and an unpredictable width.
		Double percentOfMax = asDouble / this.getMaximum();
		Double newWidth = drawingArea.width * percentOfMax;
		// The background is cleared and the foreground bar drawn; the border is never painted.
		g.fillRect(drawingArea.x, drawingArea.y, newWidth.intValue(), drawingArea.height);
	}
}
