/*
 * Checks XmlHelper's parsing, path lookup and typed attribute reads, including the defaults it
 * gives on bad input. Settings, AlertColors, GradientInfo and fonts are written to a document,
 * turned into text and parsed back.
 */
package com.meldevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.gui.Settings;

class XmlHelperTest {

	@Test
	void pathsNameDirectChildrenAndIndexAmongSameTag() {
		Element root = XmlHelper.get(("<API><STATUS><COLUMNS><c_A/>text<c_B/></COLUMNS></STATUS>"
				+ "<M N='first'/><X><M N='nested'/></X><M N='second'/><OM DAYS='9'/></API>")
				.getBytes(StandardCharsets.UTF_8));
		// The text node between c_A and c_B is skipped, so only the two elements count.
		assertEquals(2, XmlHelper.getChildElements(XmlHelper.findElement(root, "STATUS"), "COLUMNS").size());
		// The index counts direct M children only: the nested M under X is skipped, so index 1 is
		// "second".
		assertEquals("second", XmlHelper.getStringAttribute(root, "N", null, "M", 1));
		assertEquals("first", XmlHelper.getStringAttribute(XmlHelper.findElement(root, "M", 0), "N", null));
		// There are just two direct M children, so index 2 finds nothing.
		assertNull(XmlHelper.findElement(root, "M", 2));
		assertEquals(9, XmlHelper.getIntAttribute(root, "DAYS", 30, "OM", 0));
		// A path that matches nothing gives the default 30.
		assertEquals(30, XmlHelper.getIntAttribute(root, "DAYS", 30, "MISSING", 0));
		assertTrue(XmlHelper.getChildElements(null).isEmpty());
	}

	@Test
	void badInputGivesDefaults() {
		assertNull(XmlHelper.get((byte[]) null));
		assertNull(XmlHelper.get(new byte[0]));
		// Null, empty and malformed input all give null rather than an exception.
		assertNull(XmlHelper.get("<API><unclosed></API>"));
		Element e = XmlHelper.get("<E I='x' D='1.5z' B='maybe'/>");
		assertEquals(7, XmlHelper.getIntAttribute(e, "I", 7));
		assertNull(XmlHelper.getIntegerAttribute(e, "I"));
		// "1.5z" does not give 1.5 but the default.
		assertEquals(2.5, XmlHelper.getDoubleAttribute(e, "D", 2.5));
		assertTrue(XmlHelper.getBooleanAttribute(e, "B", true));
		assertEquals("d", XmlHelper.getStringAttribute(null, "I", "d"));
		// A missing colour gives back the very default object passed in.
		assertSame(XmlHelper.getInvalidColor(), XmlHelper.getColorAttribute(e, "C", XmlHelper.getInvalidColor()));
	}

	@Test
	void settingsSurviveALayoutRoundTrip() {
		Settings settings = Settings.DecentSample();
		settings.BullConfigString = "form=1&Sh_NHP=on";
		settings.SecondsPerDataPoint = 12;
		settings.SlowRecentWeight = 0.25;
		settings.showBoth = true;
		Document document = XmlHelper.createEmptyDocument("LAYOUT");
		settings.Save(document.getDocumentElement());

		Settings loaded = Settings.DecentSample();
		// The document is written out as text and parsed again before Load reads it.
		loaded.Load(XmlHelper.get(XmlHelper.toString(document)));
		assertEquals("form=1&Sh_NHP=on", loaded.BullConfigString);
		assertEquals(12, loaded.SecondsPerDataPoint);
		assertEquals(0.25, loaded.SlowRecentWeight);
		assertTrue(loaded.showBoth);
	}

	@Test
	void colorsAndFontsRoundTrip() {
		AlertColors colors = new AlertColors();
		colors.setNeutralBg(new Color(10, 20, 30, 40));
		GradientInfo gradient = new GradientInfo();
		gradient.Add(1.5, Color.RED);
		gradient.Add(3, Color.BLUE, Color.GREEN, Color.ORANGE);
		Document document = XmlHelper.createEmptyDocument("LAYOUT");
		colors.save(document.getDocumentElement(), "COLORS");
		gradient.SaveAs(document.getDocumentElement(), "GRADIENT");
		Element font = XmlHelper.newElement(document.getDocumentElement(), "FONT");
		XmlHelper.setAttribute(font, "CELL", new Font("Serif", Font.BOLD, 17));

		Element loaded = XmlHelper.get(XmlHelper.toString(document));
		assertEquals(colors, AlertColors.load(XmlHelper.getChildElement(loaded, "COLORS")));
		// GradientInfo is compared with its own Equals method, not equals.
		assertTrue(gradient.Equals(new GradientInfo(XmlHelper.getChildElement(loaded, "GRADIENT"))));
		assertEquals(new Font("Serif", Font.BOLD, 17),
				XmlHelper.getFontAttribute(XmlHelper.getChildElement(loaded, "FONT"), "CELL", null));
	}
}
