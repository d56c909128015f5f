/*
 * Drives the CompareCount window through Swing as a user would: picking it from the header's
 * selector, editing its Configure dialog, and reading back the settings the pair saves to layout
 * XML. The other tests build the window from a layout string with one point each second and
 * inspect the JFreeChart charts it makes. These are an XYPlot holding the bull, bear and percent
 * lines, and a category chart with the bull and bear shares. Swing and chart state is read and
 * changed inside onEdt calls, and each test disposes its pair in a finally block.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.disposePairAndFrame;
import static com.meldevik.gui.SwingSearch.newPairInFrame;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.pairWithLayout;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.external.PanelPair;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.XmlHelper;

import standin.MarketData;
import standin.StandIn;
import standin.StrategyConfig;

/** The CompareCount window, chosen from the selector as a user does, its Configure dialog, charts and view choices. */
class CompareCountTest {
	/**
	 * Each config names its stream with WN; the pair's window name joins the two as "Bulls vs.
	 * Bears".
	 */
	private static final String BULLS = "form=1&Sh_NHP=on&Sh_RUN=on&WN=Bulls";
	private static final String BEARS = "form=1&Sh_NLP=on&Sh_DRP=on&WN=Bears";
	private static StandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = StandInFixture.start();
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
	}

	@Test
	void compareCountWindowHasItsSelectorAndTakesNewSettings() throws Exception {
		JFrame frame = new JFrame();
		// The pair is built and the selector entry clicked on the event thread, and the pair is
		// handed back to the test thread.
		PanelPair pair = onEdt(() -> {
			PanelPair p = newPairInFrame(frame);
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
			// The open window's own entry is disabled, while the others, such as Alert Window,
			// stay enabled.
			assertFalse(button(selector, "CompareCount Window").isEnabled());
			assertTrue(button(selector, "Alert Window").isEnabled());

			// clickLater leaves the test thread free to find the Configure dialog with window().
			clickLater(button(pair.getPopup(), "Configure..."));
			CompareCountConfig config = window(CompareCountConfig.class);
			onEdt(() -> {
				List<JSpinner> spinners = all(config, JSpinner.class);
				// The spinners are taken in order: the first is saved as SECONDS, the second as
				// FAST_WEIGHT and the third as SLOW_WEIGHT, as the assertions below show.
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
			// BULLISH still holds Settings.DecentSample's config, since only the numbers were
			// changed.
			assertEquals(Settings.DecentSample().BullConfigString, XmlHelper.getStringAttribute(settings, "BULLISH", null));
		} finally {
			disposePairAndFrame(pair, frame);
		}
	}

	@Test
	void eachStreamFeedsItsLineWithItsAlertRate() throws Exception {
		PanelPair pair = openCompareCount();
		try {
			XYPlot plot = plot(pair);
			// Dataset 0 holds the bull line and dataset 1 the bear line, each as its first series.
			TimeSeries bulls = ((TimeSeriesCollection) plot.getDataset(0)).getSeries(0);
			TimeSeries bears = ((TimeSeriesCollection) plot.getDataset(1)).getSeries(0);
			// Both streams have started: their names head the lines, and each second adds a point to both.
			assertTrue(waitFor(5, () -> "Bulls vs. Bears".equals(pair.getWindowName())));
			assertEquals("Bulls", onEdt(bulls::getKey));
			assertEquals("Bears", onEdt(bears::getKey));
			assertTrue(waitFor(5, () -> count(bulls) >= 3 && count(bears) >= 3));

			// The stand-in's clock moves on to the next alert of either stream, which then comes live; the line of
			// its stream rises.
			long now = System.currentTimeMillis() / 1000;
			// Asks the StandIn market data for alerts of all four types between now+1 and an hour
			// from now; the last entry of the list is the alert the clock is moved to.
			List<MarketData.Alert> due = standIn.getMarketData().alerts(
					new StrategyConfig("form=1&Sh_NHP=on&Sh_RUN=on&Sh_NLP=on&Sh_DRP=on"), now + 1, now + 3600, Long.MAX_VALUE, 1000);
			MarketData.Alert next = due.get(due.size() - 1);
			// The alert's type picks the line that must rise: a type in BULLS's config picks the
			// bull line, and any other type picks the bear line.
			TimeSeries line = new StrategyConfig(BULLS).alertTypes().contains(next.type) ? bulls : bears;
			// The offset is the gap in seconds to that alert, e.g. an alert at now+240 gives an
			// offset of 240; it goes back to 0 in finally, so other tests run on the real clock.
			StandIn.setClockOffset(next.time - now);
			try {
				// The alert's type is the failure message.
				assertTrue(waitFor(5, () -> max(line) > 0), next.type);
			} finally {
				StandIn.setClockOffset(0);
			}
		} finally {
			close(pair);
		}
	}

	@Test
	void showChoicesSwitchTheLinesAndClearStartsAgain() throws Exception {
		PanelPair pair = openCompareCount();
		try {
			XYPlot plot = plot(pair);
			// Waits for a first point in the percent line, dataset 2, before switching views.
			assertTrue(waitFor(5, () -> count(((TimeSeriesCollection) plot.getDataset(2)).getSeries(0)) > 0));
			onEdt(() -> {
				// Show Percent hides both count lines and shows the percent line and its axis, and
				// the saved layout records it as SHOW_PERCENT.
				button(pair.getPopup(), "Show Percent").doClick();
				assertEquals(List.of(false, false, true, true), shown(plot));
				Element saved = XmlHelper.findElement(XmlHelper.get(pair.saveToLayout()), "WINDOW", "SETTINGS");
				assertTrue(XmlHelper.getBooleanAttribute(saved, "SHOW_PERCENT", false));
				button(pair.getPopup(), "Show Both").doClick();
				assertEquals(List.of(true, true, true, true), shown(plot));
				button(pair.getPopup(), "Show Points").doClick();
				assertEquals(List.of(true, true, false, false), shown(plot));
				assertTrue(button(pair.getPopup(), "Show Points").isSelected());
				assertFalse(button(pair.getPopup(), "Show Both").isSelected());

				// Clear must empty every series of the three line datasets and set the share bar
				// back to 50 and 50.
				button(pair.getPopup(), "Clear").doClick();
				for (int dataset = 0; dataset < 3; dataset++) {
					TimeSeriesCollection series = (TimeSeriesCollection) plot.getDataset(dataset);
					for (int i = 0; i < series.getSeriesCount(); i++) {
						assertEquals(0, series.getSeries(i).getItemCount());
					}
				}
				CategoryDataset shares = charts(pair).get(0).getChart().getCategoryPlot().getDataset();
				assertEquals(50, shares.getValue(0, 0).doubleValue());
				assertEquals(50, shares.getValue(1, 0).doubleValue());
				return null;
			});
			// The lines start again, a point each second.
			assertTrue(waitFor(5, () -> count(((TimeSeriesCollection) plot.getDataset(0)).getSeries(0)) >= 2));
		} finally {
			close(pair);
		}
	}

	/** A new pair, as the host makes it, showing a CompareCount window with a point each second. */
	private static PanelPair openCompareCount() throws Exception {
		// Each & is written as &amp; because the configs sit in XML attributes; SECONDS='1' gives
		// the one point each second that the waits depend on.
		String layout = "<LAYOUT><WINDOW FORM_TYPE='COMPARE_COUNT_WINDOW'><SETTINGS BULLISH='" + BULLS.replace("&", "&amp;")
				+ "' BEARISH='" + BEARS.replace("&", "&amp;") + "' SECONDS='1' FAST_WEIGHT='0.5' SLOW_WEIGHT='0.05'/></WINDOW></LAYOUT>";
		return pairWithLayout(layout);
	}

	/** The two charts (the bull/bear share bar, then the lines), made at the first point. */
	private static List<ChartPanel> charts(PanelPair pair) {
		// Waits until both ChartPanels exist, since they are made only at the first point.
		assertTrue(waitFor(5, () -> all(pair.getClient(), ChartPanel.class).size() == 2));
		return all(pair.getClient(), ChartPanel.class);
	}

	private static XYPlot plot(PanelPair pair) {
		// The second ChartPanel holds the line chart.
		return charts(pair).get(1).getChart().getXYPlot();
	}

	/** Whether the bull line, the bear line, the percent line and the percent axis show. */
	private static List<Boolean> shown(XYPlot plot) {
		// Renderers 0, 1 and 2 draw the bull, bear and percent lines, and range axis 2 is the
		// percent axis.
		return List.of(plot.getRenderer(0).isSeriesVisible(0), plot.getRenderer(1).isSeriesVisible(0),
				plot.getRenderer(2).isSeriesVisible(0), plot.getRangeAxis(2).isVisible());
	}

	private static int count(TimeSeries series) {
		try {
			// The series is read on the event thread; a checked exception is rethrown as
			// IllegalStateException, so this can be used inside waitFor conditions.
			return onEdt(series::getItemCount);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static double max(TimeSeries series) {
		try {
			// An empty series counts as 0, so max(line) > 0 needs at least one positive point.
			return onEdt(() -> 0 == series.getItemCount() ? 0 : series.getMaxY());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void close(PanelPair pair) throws Exception {
		// The pair is disposed on the event thread; callers do this in finally, so it happens even
		// when an assertion fails.
		onEdt(() -> {
			pair.dispose();
			return null;
		});
	}
}
