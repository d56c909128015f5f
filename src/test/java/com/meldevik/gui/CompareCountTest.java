package com.meldevik.gui;

import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.XmlHelper;

/** The CompareCount window, chosen from the selector as a user does, and its Configure dialog. */
class CompareCountTest {

	@BeforeAll
	static void startStandIn() throws Exception {
		StandInFixture.start();
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
	}

	@Test
	void compareCountWindowHasItsSelectorAndTakesNewSettings() throws Exception {
		JFrame frame = new JFrame();
		PanelPair pair = onEdt(() -> {
			PanelPair p = TIMain.createPanelPair();
			frame.getContentPane().add(p.getTopSmall(), BorderLayout.NORTH);
			frame.getContentPane().add(p.getClient(), BorderLayout.CENTER);
			button(p.getTopSmall(), "CompareCount Window").doClick();
			return p;
		});
		try {
			List<CompareCountHeader> headers = all(pair.getTopSmall(), CompareCountHeader.class);
			assertEquals(1, headers.size());
			// WindowMaster finds the selector among the header's direct children; this window is
			// the disabled choice in its popup.
			Selector selector = (Selector) Arrays.stream(headers.get(0).getComponents())
					.filter(c -> c instanceof Selector).findFirst().get();
			assertFalse(button(selector, "CompareCount Window").isEnabled());
			assertTrue(button(selector, "Alert Window").isEnabled());

			clickLater(button(pair.getPopup(), "Configure..."));
			CompareCountConfig config = window(CompareCountConfig.class);
			onEdt(() -> {
				List<JSpinner> spinners = all(config, JSpinner.class);
				spinners.get(0).setValue(10);
				spinners.get(1).setValue(0.5);
				spinners.get(2).setValue(0.02);
				button(config, "OK").doClick();
				return null;
			});
			Element settings = XmlHelper.findElement(XmlHelper.get(onEdt(pair::saveToLayout)), "WINDOW", "SETTINGS");
			assertEquals(10, XmlHelper.getIntAttribute(settings, "SECONDS", 0));
			assertEquals(0.5, XmlHelper.getDoubleAttribute(settings, "FAST_WEIGHT", 0), 1e-9);
			assertEquals(0.02, XmlHelper.getDoubleAttribute(settings, "SLOW_WEIGHT", 0), 1e-9);
			assertEquals(Settings.DecentSample().BullConfigString, XmlHelper.getStringAttribute(settings, "BULLISH", null));
		} finally {
			onEdt(() -> {
				pair.dispose();
				frame.dispose();
				return null;
			});
		}
	}
}
