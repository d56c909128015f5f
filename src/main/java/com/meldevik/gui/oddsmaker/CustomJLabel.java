/*
 * A JLabel that, once given a custom background colour, fills its clip area with that colour and
 * draws its own text in black. The text is right-aligned with adjustable padding, or left-aligned
 * 3 pixels in. Without that colour it paints as a plain JLabel.
 */
package com.meldevik.gui.oddsmaker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;

public class CustomJLabel extends JLabel {
	

	private int rightTextPadding = 7;
	public void setRightTextPadding(int padding) {
		rightTextPadding = padding;
	}
	
	private Color customBackgroundColor = null;
	
	public CustomJLabel() {
	}

	/**
	 * Only this constructor sets right alignment; the no-argument one keeps JLabel's default.
	 */
	public CustomJLabel(String text) {
		this.setText(text);
		this.setHorizontalAlignment(JLabel.RIGHT);
	}
	
	public Color getCustomBackgroundColor() {
		return customBackgroundColor;
	}

	public void setCustomBackgroundColor(Color color) {
		customBackgroundColor = color;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		if (null != customBackgroundColor) {
			
			int x = g.getClipBounds().x;
			int y = g.getClipBounds().y;
			int w = g.getClipBounds().width;
			int h = g.getClipBounds().height;
			
			// Draw the background color
			g.setColor(customBackgroundColor);
			g.fillRect(x, y, w, h);
			
			// Draw the label
			g.setColor(Color.BLACK);
			String text = this.getText();
			
			FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
			
			// The baseline sits 0.6 font heights above the bottom edge: a 20-pixel-high label with
			// a 15-pixel font draws at y = 11. Right alignment leaves the text width plus
			// rightTextPadding from the right edge.
			if(this.getHorizontalAlignment() == JLabel.RIGHT) {
				// Draw the text right aligned
				g.drawString(text, this.getWidth() - fontMetrics.stringWidth(text) - rightTextPadding, (int)(this.getHeight()-(fontMetrics.getHeight()*.6)));
			} else {
				// Draw the text left aligned
				g.drawString(text, 3, (int)(this.getHeight()-(fontMetrics.getHeight()*.6)));
			}
			
		} else {
			super.paintComponent(g);
		}
		
		
	}
	

}
