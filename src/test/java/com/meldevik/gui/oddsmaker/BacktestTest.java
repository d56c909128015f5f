/*
 * Runs a whole backtest from an Alert window. A new pair in a frame is switched to an Alert window
 * with a strategy, then the Backtest Strategy item opens the configuration dialog, which is set to
 * five days and run as a long simulation. The test then checks the request kept in the saved
 * layout and after a restore, the trade totals in the results dialog, and one day's trade list.
 * The finally block disposes the results dialog, the pair and the frame on the event thread even
 * when an assertion fails.
 */
package com.meldevik.gui.oddsmaker;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.newPairInFrame;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.pairWithLayout;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.external.PanelPair;
import com.meldevik.gui.AlertPanel;
import com.meldevik.gui.Environment;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

/** Backtest Strategy from an Alert window: the OddsMaker dialog, then the results dialog. */
class BacktestTest {

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@Test
	void aBuyBacktestRunsLongAndShowsItsTradesAndDays() throws Exception {
		// A new Alert window from the selector (its backtest settings are new too, direction down),
		// given a strategy as the Configure dialog's OK does.
		JFrame frame = new JFrame();
		PanelPair pair = onEdt(() -> {
			PanelPair p = newPairInFrame(frame);
			// Choosing Alert Window in the selector replaces the pair's first window;
			// setConfiguration then gives it the strategy.
			button(p.getTopSmall(), "Alert Window").doClick();
			all(p.getClient(), AlertPanel.class).get(0)
					.setConfiguration("form=1&Sh_NHP=on&show0=D_Symbol&show1=Price&WN=Backtest+highs");
			return p;
		});
		OddsMakerResultsDialog results = null;
		try {
			// clickLater keeps the event thread free while the configuration window opens.
			clickLater(button(pair.getPopup(), "Backtest Strategy"));
			OddsMakerConfig config = window(OddsMakerConfig.class);
			// The days slider is found by its range, 1 up to the server's maximum OddsMaker days,
			// rather than by position.
			int daysMax = Environment.getInstance().getConnectionMaster().getGeneralInfoManager().getOddsMakerDays();
			onEdt(() -> {
				all(config, JSlider.class).stream().filter(slider -> 1 == slider.getMinimum() && daysMax == slider.getMaximum())
						.findFirst().get().setValue(5);
				button(config, "Simulate Buy").doClick();
				return null;
			});
			results = window(OddsMakerResultsDialog.class);
			// The window keeps the request it ran, with the chosen number of test days.
			String layout = onEdt(pair::saveToLayout);
			Element request = XmlHelper.findElement(XmlHelper.get(layout), "WINDOW", "ODDSMAKER_REQUEST");
			// A value of 1 shows that Simulate Buy set the direction up, away from the new
			// window's default of down.
			assertEquals("1", XmlHelper.getStringAttribute(request, "SUCCESS_DIRECTION_UP", null));
			assertEquals("5", XmlHelper.getStringAttribute(request, "DAYS_OF_TEST", null));
			// Restored, it still has no profit target or stop loss.
			PanelPair restored = pairWithLayout(layout);
			Element again = XmlHelper.findElement(XmlHelper.get(onEdt(restored::saveToLayout)), "WINDOW", "ODDSMAKER_REQUEST");
			onEdt(() -> {
				restored.dispose();
				return null;
			});
			assertNull(XmlHelper.getStringAttribute(again, "PROFIT_TARGET", null));
			assertNull(XmlHelper.getStringAttribute(again, "STOP_LOSS", null));

			// results is assigned more than once, so lambdas need this effectively final copy.
			OddsMakerResultsDialog shown = results;
			// Up to ten seconds for the calendar to show days with trades.
			assertTrue(waitFor(10, () -> !days(shown).isEmpty()));
			List<DayOfWeekLabel> days = onEdt(() -> days(shown));
			PerformanceResultsTable performance = all(results, PerformanceResultsTable.class).get(0);
			// Sums the trades over all performance rows.
			int trades = performance.getPerformanceResults().stream().mapToInt(PerformanceResult::getNumTrades).sum();
			assertTrue(trades > 0);

			// A double click on a day lists that day's trades.
			onEdt(() -> {
				// Calls the double-click handler directly with the first trading day instead of
				// posting a mouse event.
				shown.CalendarDayMouseDoubleClicked(days.get(0));
				return null;
			});
			OddsMakerTrades dayTrades = window(OddsMakerTrades.class);
			assertTrue(all(dayTrades, RowDataTable.class).get(0).getRowCount() > 0);
			onEdt(() -> {
				dayTrades.dispose();
				return null;
			});
		} finally {
			// Null when the results dialog never showed.
			OddsMakerResultsDialog toClose = results;
			onEdt(() -> {
				if (null != toClose) {
					toClose.dispose();
				}
				pair.dispose();
				frame.dispose();
				return null;
			});
		}
	}

	/** The calendar's days that have trades. */
	private static List<DayOfWeekLabel> days(OddsMakerResultsDialog results) {
		// Only labels whose tooltip mentions Win Rate count as days with trades; labels with no
		// tooltip are skipped.
		return all(results, DayOfWeekLabel.class).stream()
				.filter(day -> null != day.getToolTipText() && day.getToolTipText().contains("Win Rate"))
				.collect(Collectors.toList());
	}
}
