/*
 * Opens Alert windows in a PanelPair built from a one-window layout, waits for alerts from the
 * server, and drives popup menu items and their dialogs as a user would. The tests check the
 * table's columns, order and colours, the saved config, headers, column widths and CSV export.
 * Swing work goes through onEdt, and clicks that open a dialog go through clickLater, with
 * window() or showing() then finding the dialog. Each test stores its pair in the field so the
 * @AfterEach can dispose it along with any dialogs left open.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.configure;
import static com.meldevik.gui.SwingSearch.disposeDialogsAndPairs;
import static com.meldevik.gui.SwingSearch.ids;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.oneWindowLayout;
import static com.meldevik.gui.SwingSearch.pairWithLayout;
import static com.meldevik.gui.SwingSearch.rows;
import static com.meldevik.gui.SwingSearch.saveContentsTo;
import static com.meldevik.gui.SwingSearch.savedConfig;
import static com.meldevik.gui.SwingSearch.selector;
import static com.meldevik.gui.SwingSearch.showing;
import static com.meldevik.gui.SwingSearch.table;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.meldevik.StandInFixture;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.oddsmaker.OddsMakerConfig;
import com.meldevik.gui.oddsmaker.OddsMakerResultsDialog;
import com.meldevik.util.FilterTabModel;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.TextHeader;

import standin.MarketData;
import standin.StandIn;
import standin.StrategyConfig;

/**
 * The Alert window's jobs, run from its popup menu as a user does, in a pair built as the host
 * builds it, against the stand-in server.
 */
class AlertWindowJobsTest {
	/**
	 * Asks for four alert types: isBullish counts NHP and RUN as bullish and the other two as
	 * bearish, so both colours can be seen. It shows symbol, type, time and price, in that order.
	 */
	private static final String ALL_ALERTS = "form=1&Sh_NHP=on&Sh_NLP=on&Sh_RUN=on&Sh_DRP=on"
			+ "&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=Price&WN=Jobs";
	private PanelPair pair;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Runs even after a failed test, so no pair or dialog is left for the next test.
		disposeDialogsAndPairs(pair);
	}

	@Test
	void liveAlertsComeNewestFirstInTheServersColumnsColouredByType() throws Exception {
		RowDataTable table = open(ALL_ALERTS);
		// Waits for both kinds of alert so the colour check covers both backgrounds.
		assertTrue(waitFor(5, () -> hasBullishAndBearish(rows(table))));
		onEdt(() -> {
			List<String> codes = new ArrayList<>();
			for (int i = 0; i < table.getColumnCount(); i++) {
				codes.add(((RowDataTableColumn) table.getColumnModel().getColumn(i)).columnInfo.getInternalCode());
			}
			assertEquals(List.of("D_Symbol", "D_Type", "D_Time", "Price"), codes);
			// A selected row is painted in the selection colour, so selection is cleared before
			// reading each row's own background.
			table.clearSelection();
			// Starts at the largest long so the first row always passes; each later row's time
			// must be no later than the row above.
			long previous = Long.MAX_VALUE;
			for (int row = 0; row < table.getRowCount(); row++) {
				// The view order can differ from the model's, so each view row is mapped to its
				// model row first.
				RowData data = table.getRowDatas().get(table.convertRowIndexToModel(row));
				long time = Long.parseLong(data.getAsString("TIME"));
				assertTrue(time <= previous, "newest first");
				previous = time;
				Color expected = isBullish(data) ? table.getAlertColors().getBullishBg() : table.getAlertColors().getBearishBg();
				assertEquals(expected, table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground());
			}
			// onEdt takes a lambda that returns a value, so code run only for its effects returns
			// null.
			return null;
		});
	}

	@Test
	void configureGivesTheWindowTheStrategyOfTheDialog() throws Exception {
		open("form=1&Sh_NHP=on&MinPrice=5&show0=D_Symbol&show1=Price&WN=Highs");
		configure(pair, "New York Stock Exchange (NYSE)", "Flip", "OK");
		// A worked case of the dialog's choices: Flip turns Sh_NHP into Sh_NLP, the exchange adds
		// X_NYSE=on, and the name becomes "Flipped: Highs" URL-encoded. The columns are saved with
		// a trailing empty show2 and col_ver=1.
		String expected = "form=1&Sh_NLP=on&MinPrice=5&X_NYSE=on&WN=Flipped%3A+Highs&show0=D_Symbol&show1=Price&show2=&col_ver=1";
		assertTrue(waitFor(5, () -> expected.equals(savedConfig(pair))), savedConfig(pair));
	}

	@Test
	void theDefaultWindowFromTheSelectorShowsNewHighsAndLowsOnly() throws Exception {
		pair = onEdt(() -> {
			// The pair is built as the host builds it, then the selector's button fills it.
			PanelPair created = TIMain.createPanelPair();
			button(selector(created), "Alert Window").doClick();
			return created;
		});
		RowDataTable table = onEdt(() -> table(pair));
		// The stand-in's clock moves on to the next alert of the window's strategy, which then comes live.
		long now = System.currentTimeMillis() / 1000;
		// Asks for alerts of the window's saved strategy from one second to three hours ahead of
		// now.
		List<MarketData.Alert> due = StandInFixture.start().getMarketData().alerts(new StrategyConfig(savedConfig(pair)),
				now + 1, now + 3 * 3600, Long.MAX_VALUE, 1000);
		String next = Long.toString(due.get(due.size() - 1).id);
		// Moves the server clock to the last listed alert's time, so that alert comes in live.
		StandIn.setClockOffset(due.get(due.size() - 1).time - now);
		try {
			assertTrue(waitFor(5, () -> ids(rows(table)).contains(next)));
		} finally {
			// The offset is reset even on failure, so later tests see the real clock.
			StandIn.setClockOffset(0);
		}
		for (RowData row : rows(table)) {
			// The default window must show only new highs and new lows.
			assertTrue(Set.of("NHP", "NLP").contains(row.getAsString("TYPE")), row.getAsString("TYPE"));
		}
	}

	@Test
	void anExchangeChosenInConfigureLimitsTheRowsToItsSymbols() throws Exception {
		RowDataTable table = open(ALL_ALERTS);
		configure(pair, "NASDAQ", "OK");
		assertTrue(waitFor(5, () -> savedConfig(pair).contains("&XN=on")));
		// Rows must be present before allMatch is checked, because allMatch is true on an empty
		// list.
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()
				&& rows(table).stream().allMatch(row -> "NASDAQ".equals(row.getAsString("EXCHANGE")))));
	}

	@Test
	void aBacktestWithAnEmptyProfitTargetRunsNothingAndTheDialogOpensAgain() throws Exception {
		open("form=1&Sh_NHP=on&show0=D_Symbol&show1=Price&WN=Backtest+highs");
		clickLater(button(pair.getPopup(), "Backtest Strategy"));
		OddsMakerConfig empty = window(OddsMakerConfig.class);
		onEdt(() -> {
			AbstractButton profitTarget = button(empty, "Close position if price gain is");
			profitTarget.setSelected(true);
			// Empties the first text field beside the profit-target checkbox, so the request has
			// an empty target.
			all(profitTarget.getParent(), JTextField.class).get(0).setText("");
			button(empty, "Simulate Buy").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> !empty.isShowing()));
		// An empty task on the event thread lets events queued before it run first, so a results
		// dialog they opened would be showing by the next check.
		onEdt(() -> null);
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof OddsMakerResultsDialog && w.isShowing()));

		clickLater(button(pair.getPopup(), "Backtest Strategy"));
		// Opened again with its defaults, the dialog must now lead to a results dialog.
		OddsMakerConfig valid = window(OddsMakerConfig.class);
		onEdt(() -> {
			button(valid, "Simulate Buy").doClick();
			return null;
		});
		window(OddsMakerResultsDialog.class);
	}

	@Test
	void selectColorsRepaintsTheRowsOnOkOnlyAndClearEmptiesTheWindow() throws Exception {
		RowDataTable table = open(ALL_ALERTS);
		assertTrue(waitFor(5, () -> hasBullishAndBearish(rows(table))));
		clickLater(button(pair.getPopup(), "Select Colors..."));
		AlertColorPicker picker = window(AlertColorPicker.class);
		Color bullish = table.getAlertColors().getBullishBg();
		// Finds the picker's square for the bullish colour by its background, since the squares
		// carry no text.
		AbstractButton square = onEdt(() -> {
			for (AbstractButton button : all(picker, AbstractButton.class)) {
				if (bullish.equals(button.getBackground())) {
					return button;
				}
			}
			throw new AssertionError("no bullish square");
		});
		clickLater(square);
		// Waits for a showing dialog that holds a colour chooser.
		JDialog chooser = showing(JDialog.class, JColorChooser.class);
		onEdt(() -> {
			all(chooser, JColorChooser.class).get(0).setColor(Color.ORANGE);
			button(chooser, "OK").doClick();
			// Confirming the chooser alone is not enough; the picker's OK applies the colour to
			// the table.
			button(picker, "OK").doClick();
			return null;
		});
		onEdt(() -> {
			table.clearSelection();
			for (int row = 0; row < table.getRowCount(); row++) {
				if (isBullish(table.getRowDatas().get(table.convertRowIndexToModel(row)))) {
					assertEquals(Color.ORANGE, table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground());
				}
			}
			return null;
		});

		// Opened again, a colour chosen, then the window closed without OK: the rows keep theirs.
		clickLater(button(pair.getPopup(), "Select Colors..."));
		window(AlertColorPicker.class);
		clickLater(square);
		JDialog again = showing(JDialog.class, JColorChooser.class);
		onEdt(() -> {
			all(again, JColorChooser.class).get(0).setColor(Color.CYAN);
			button(again, "OK").doClick();
			// Closes the picker as the window manager would, without pressing OK.
			picker.dispatchEvent(new WindowEvent(picker, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		onEdt(() -> {
			assertEquals(Color.ORANGE, table.getAlertColors().getBullishBg());
			// Clear empties the rows, and the wait below confirms it.
			button(pair.getPopup(), "Clear").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> rows(table).isEmpty()));
	}

	@Test
	void aFilterCategoryInConfigureListsOnlyItsFilters() throws Exception {
		open(ALL_ALERTS);
		configure(pair);
		ConfigWindow config = window(ConfigWindow.class);
		Set<Object> shown = onEdt(() -> {
			// The category combo is the one listing both "Volume" and "Hide Unused"; every combo
			// that lists both is set to Volume.
			for (JComboBox<?> combo : all(config, JComboBox.class)) {
				List<Object> items = new ArrayList<>();
				for (int i = 0; i < combo.getItemCount(); i++) {
					items.add(combo.getItemAt(i));
				}
				if (items.contains("Volume") && items.contains("Hide Unused")) {
					combo.setSelectedItem("Volume");
				}
			}
			// The filter list is the table whose model is a FilterTabModel; its column 3 holds
			// each filter's code.
			JTable filters = all(config, JTable.class).stream().filter(t -> t.getModel() instanceof FilterTabModel).findFirst().get();
			Set<Object> codes = new HashSet<>();
			for (int row = 0; row < filters.getModel().getRowCount(); row++) {
				codes.add(filters.getModel().getValueAt(row, 3));
			}
			return codes;
		});
		assertEquals(Set.of("MaxTV", "MaxVol5D", "MaxRV"), shown);
	}

	@Test
	void textHeadersSwitchesThePriceHeaderBetweenIconAndText() throws Exception {
		RowDataTable table = open(ALL_ALERTS);
		// Column 3 is Price once all four columns have come.
		assertTrue(waitFor(5, () -> table.getColumnCount() == 4));
		// The layout holds no TEXTHEADERS, so the window starts with the server's icon headers.
		assertInstanceOf(IconHeader.class, onEdt(() -> table.getColumnModel().getColumn(3).getHeaderRenderer()));
		onEdt(() -> {
			button(pair.getPopup(), "Text Headers").doClick();
			assertInstanceOf(TextHeader.class, table.getColumnModel().getColumn(3).getHeaderRenderer());
			button(pair.getPopup(), "Text Headers").doClick();
			assertInstanceOf(IconHeader.class, table.getColumnModel().getColumn(3).getHeaderRenderer());
			return null;
		});
	}

	@Test
	void resizeColumnsSizesEachColumnToTheServersHint() throws Exception {
		RowDataTable table = open(ALL_ALERTS);
		assertTrue(waitFor(5, () -> table.getColumnCount() == 4));
		onEdt(() -> {
			for (int i = 0; i < table.getColumnCount(); i++) {
				// Every column is first widened to 300, so a narrower width afterwards shows that
				// Resize Columns acted.
				table.getColumnModel().getColumn(i).setPreferredWidth(300);
			}
			button(pair.getPopup(), "Resize Columns").doClick();
			FontMetrics metrics = table.getFontMetrics(table.getFont());
			for (int i = 0; i < table.getColumnCount(); i++) {
				RowDataTableColumn column = (RowDataTableColumn) table.getColumnModel().getColumn(i);
				String hint = column.columnInfo.getSizeHint();
				assertNotNull(hint);
				// The minimum width is the hint's pixel width plus 5: a hint 40 pixels wide gives
				// 45.
				assertEquals(metrics.stringWidth(hint) + 5, column.getMinWidth(), hint);
				assertTrue(column.getPreferredWidth() < 300, hint);
			}
			return null;
		});
	}

	@Test
	void saveContentsWritesTheRowsToACsvFile(@TempDir File folder) throws Exception {
		File file = new File(folder, "alerts.csv");
		RowDataTable table = open(ALL_ALERTS);
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()));
		// The user drags Price to the front; the file follows the columns as shown.
		onEdt(() -> {
			// Moves the view column Price from index 3 to the front; the model's order stays the
			// same.
			table.getColumnModel().moveColumn(3, 0);
			return null;
		});
		List<String> lines = saveContentsTo(pair, file);
		List<RowData> rows = rows(table);
		// Every header cell is quoted, in the order shown.
		assertEquals("\"Price\",\"Symbol\",\"Type\",\"Time\"", lines.get(0));
		// A live alert may come in after the file is written; the oldest row is the last line either way.
		assertTrue(rows.size() - (lines.size() - 1) <= 1);
		// Rows come newest first, so the last row is the oldest.
		RowData oldest = rows.get(rows.size() - 1);
		// Only the symbol, type and time cells are compared; the leading Price cell is left
		// unchecked.
		assertTrue(lines.get(lines.size() - 1).endsWith("\",\"" + oldest.getAsString("SYMBOL") + "\",\"" + oldest.getAsString("TYPE")
				+ "\",\"" + oldest.getAsString("TIME") + "\""), lines.get(lines.size() - 1));
	}

	// ---- helpers ----

	/** A new pair, as the host makes it, showing an Alert window with this strategy; its table. */
	private RowDataTable open(String config) throws Exception {
		// The pair is stored in the field so the @AfterEach disposes it.
		pair = pairWithLayout(oneWindowLayout("ALERT_WINDOW", config));
		return onEdt(() -> table(pair));
	}

	private static boolean isBullish(RowData row) {
		String type = row.getAsString("TYPE");
		// Any other type, such as NLP or DRP, counts as bearish.
		return "NHP".equals(type) || "RUN".equals(type);
	}

	private static boolean hasBullishAndBearish(List<RowData> rows) {
		return rows.stream().anyMatch(AlertWindowJobsTest::isBullish) && rows.stream().anyMatch(row -> !isBullish(row));
	}
}
