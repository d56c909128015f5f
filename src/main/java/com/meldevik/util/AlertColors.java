/*
 * Holds foreground and background colors for bullish, bearish and neutral rows, each defaulting to
 * black text on a fixed background, and stores them as six attributes on an XML element. Loading
 * starts from a fresh default instance and passes each default as the fallback when reading.
 * Equality and hashing compare the packed ARGB ints from getRGB rather than the Color objects.
 */
package com.meldevik.util;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * A few colors that describe what the GUI should do with rows based on
 * what type of alerts were found in the row.
 * 
 **/
public class AlertColors {
	public AlertColors() {
	}
	private Color BullishFg = Color.BLACK;	
	public Color getBullishFg() {
		return BullishFg;
	}
	public void setBullishFg(Color value) {
		// Non-null is a precondition checked only when assertions are enabled; Equals and hashCode
		// call getRGB on every color field.
		assert null != value;
		BullishFg = value;
	}

	private Color BullishBg = new Color(0, 255, 0);	
	public Color getBullishBg() {
		return BullishBg;
	}
	public void setBullishBg(Color value) {
		assert null != value;
		BullishBg = value;
	}
	
	private Color BearishFg = Color.BLACK;	
	public Color getBearishFg() {
		return BearishFg;
	}
	public void setBearishFg(Color value) {
		assert null != value;
		BearishFg = value;
	}
	
	private Color BearishBg = new Color(255, 128, 128);	
	public Color getBearishBg() {
		return BearishBg;
	}
	public void setBearishBg(Color value) {
		assert null != value;
		BearishBg = value;
	}
	
	private Color NeutralFg = Color.BLACK;	
	public Color getNeutralFg() {
		return NeutralFg;
	}
	public void setNeutralFg(Color value) {
		assert null != value;
		NeutralFg = value;
	}
	
	private Color NeutralBg = new Color(128, 128, 255);	
	public Color getNeutralBg() {
		return NeutralBg;
	}
	public void setNeutralBg(Color value) {
		assert null != value;
		NeutralBg = value;
	}

	public void save(Element node) {
		XmlHelper.setAttribute(node, "BULLISH_FG", BullishFg);
		XmlHelper.setAttribute(node, "BULLISH_BG", BullishBg);
		XmlHelper.setAttribute(node, "BEARISH_FG", BearishFg);
		XmlHelper.setAttribute(node, "BEARISH_BG", BearishBg);
		XmlHelper.setAttribute(node, "NEUTRAL_FG", NeutralFg);
		XmlHelper.setAttribute(node, "NEUTRAL_BG", NeutralBg);
	}
	
	/**
	 * Writes the attributes onto a new child element named name under parent, so load must be
	 * given that child, not parent.
	 */
	public void save(Element parent, String name) {
		Element description = XmlHelper.newElement(parent, name);
		save(description);
	}
	
	/**
	 * Each read passes the freshly constructed default as the fallback argument, so the result
	 * starts from the same defaults as new AlertColors().
	 */
	public static AlertColors load(Element node) {
		AlertColors result = new AlertColors();
		result.BullishFg = XmlHelper.getColorAttribute(node, "BULLISH_FG", result.BullishFg);
		result.BullishBg = XmlHelper.getColorAttribute(node, "BULLISH_BG", result.BullishBg);
		result.BearishFg = XmlHelper.getColorAttribute(node, "BEARISH_FG", result.BearishFg);
		result.BearishBg = XmlHelper.getColorAttribute(node, "BEARISH_BG", result.BearishBg);
		result.NeutralFg = XmlHelper.getColorAttribute(node, "NEUTRAL_FG", result.NeutralFg);
		result.NeutralBg = XmlHelper.getColorAttribute(node, "NEUTRAL_BG", result.NeutralBg);
		return result;
	}
	
	/**
	 * other must be non-null; equals checks this before delegating here.
	 */
	public boolean Equals(AlertColors other) {
		return BullishFg.getRGB() == other.BullishFg.getRGB() &&
		BullishBg.getRGB() == other.BullishBg.getRGB() &&
		BearishFg.getRGB() == other.BearishFg.getRGB() &&
		BearishBg.getRGB() == other.BearishBg.getRGB() &&
		NeutralFg.getRGB() == other.NeutralFg.getRGB() &&
		NeutralBg.getRGB() == other.NeutralBg.getRGB();
	}

	@Override
	public int hashCode() {
		// Shifting each ARGB value by a different amount makes the hash depend on which slot a
		// color is in. Without the shifts, swapping the bullish and bearish backgrounds would give
		// the same XOR.
		return BullishFg.getRGB() ^ (BullishBg.getRGB() << 1) ^ (BearishFg.getRGB() << 2) ^ (BearishBg.getRGB() << 3) ^ (NeutralFg.getRGB() << 4) ^ (NeutralBg.getRGB() << 5);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal to a plain
		// AlertColors.
		if (getClass() != obj.getClass())
			return false;
		AlertColors other = (AlertColors) obj;
		return Equals(other);
	}
}
