/*
 * Drives the dialogs of Alert, Top List and Multi-Strategy windows through each window's own popup
 * menu, against the server that StandInFixture starts once for the class. Each test builds a
 * WindowMaster from a layout XML string through open, which records it in windows so the AfterEach
 * step can hand every one of them to disposeDialogsAndPairs. A dialog is opened by clicking its
 * menu item later on the event thread and then waiting for the dialog to show. Its controls are
 * set and OK or Cancel pressed inside onEdt. Results are checked on the table's rows and
 * rendering, or on the layout the window saves.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.alertIds;
import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.disposeDialogsAndPairs;
import static com.meldevik.gui.SwingSearch.escapeAmpersands;
import static com.meldevik.gui.SwingSearch.firePopupMenuWillBecomeVisible;
import static com.meldevik.gui.SwingSearch.ids;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.rows;
import static com.meldevik.gui.SwingSearch.savedStrategies;
import static com.meldevik.gui.SwingSearch.savedWindow;
import static com.meldevik.gui.SwingSearch.showing;
import static com.meldevik.gui.SwingSearch.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevik.StandInFixture;
import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The dialogs of the Alert and Multi-Strategy windows, used through the windows' own menus
 * against the stand-in server.
 */
class WindowDialogsTest {
	/**
	 * Strategy part of the alert config, shared by the Alert window config, the single strategy of
	 * the Multi-Strategy window and the alertIds query that gives the expected history ids.
	 */
	private static final String ALERTS = "Sh_NHP=on&Sh_NLP=on&Sh_RUN=on&Sh_DRP=on";
	/**
	 * Adds four shown columns and a window name; callers pass it through escapeAmpersands before
	 * putting it in an XML attribute, where a bare & is not allowed.
	 */
	private static final String ALERT_CONFIG = ALERTS + "&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=Price&WN=Dialogs&col_ver=1";
	/**
	 * Every WindowMaster a test opens, reloaded ones included, so closeWindows can dispose them
	 * even when an assertion fails partway through.
	 */
	private final List<WindowMaster> windows = new ArrayList<>();

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@AfterEach
	void closeWindows() throws Exception {
		// JUnit makes a new instance per test, so this list only ever holds the current test's
		// windows.
		disposeDialogsAndPairs(windows.toArray(new WindowMaster[0]));
	}

	@Test
	void groupAndSortKeepsTheNewestRowOfEachSymbolInColumnOrder() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + escapeAmpersands(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		// Waits up to five seconds for two rows that share a symbol; without one, grouping by
		// KeepNewest would have nothing to collapse.
		assertTrue(waitFor(5, () -> hasRepeatedSymbol(rows(table))));
		// Newest TIME per symbol before grouping; merge with Math::max keeps 1700 over 1600 when a
		// symbol came twice.
		Map<String, Long> newest = new HashMap<>();
		for (RowData row : rows(table)) {
			newest.merge(row.getAsString("SYMBOL"), Long.parseLong(row.getAsString("TIME")), Math::max);
		}

		GroupSortBy dialog = openDialog(item(windowMaster.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		// Price column, highest first, one row kept per group.
		chooseGroupAndSort(dialog, RowDataTable.SortType.Descending, RowDataTable.GroupType.KeepNewest);

		// Model index of Price, so values can be read from the model whatever the view's column
		// order is.
		int price = onEdt(() -> priceColumn(table));
		onEdt(() -> {
			Set<String> symbols = new HashSet<>();
			double previous = Double.MAX_VALUE;
			// Walks rows in displayed order and maps each to its model row, since sorting changes
			// only the view order.
			for (int i = 0; i < table.getRowCount(); i++) {
				int modelRow = table.convertRowIndexToModel(i);
				RowData row = table.getRowDatas().get(modelRow);
				assertTrue(symbols.add(row.getAsString("SYMBOL")), "one row per symbol");
				// A kept row must be at least as new as the newest seen earlier; rows that arrive
				// after the snapshot may be newer, so the check is >= rather than equality.
				assertTrue(Long.parseLong(row.getAsString("TIME")) >= newest.getOrDefault(row.getAsString("SYMBOL"), 0L));
				double value = (Double) table.getModel().getValueAt(modelRow, price);
				// previous starts at Double.MAX_VALUE so the first row always passes; each later
				// price must not exceed the one above it.
				assertTrue(value <= previous, "rows by price, highest first");
				previous = value;
			}
			// Stops the loop from passing on an empty table.
			assertFalse(symbols.isEmpty());
			return null;
		});
	}

	@Test
	void groupSortByChoiceSurvivesSaveAndLoad() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + escapeAmpersands(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		// Only the columns are needed, because the dialog's first box lists the table's column
		// infos.
		assertTrue(waitFor(5, () -> table.getColumnCount() > 0));
		GroupSortBy dialog = openDialog(item(windowMaster.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		chooseGroupAndSort(dialog, RowDataTable.SortType.Descending, RowDataTable.GroupType.KeepAll);

		// Round-trips the saved layout into a new WindowMaster, added to windows so it is disposed
		// as well.
		String layout = onEdt(windowMaster::saveToLayout);
		WindowMaster loaded = onEdt(() -> new WindowMaster(layout));
		windows.add(loaded);
		RowDataTable loadedTable = table(loaded);
		assertTrue(waitFor(5, () -> loadedTable.getColumnCount() > 0));
		GroupSortBy reopened = openDialog(item(loaded.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		onEdt(() -> {
			// Boxes are read by position, in the same order chooseGroupAndSort sets them: column,
			// sort type, group type.
			List<JComboBox> boxes = all(reopened, JComboBox.class);
			assertEquals("Price", ((ColumnInfo) boxes.get(0).getSelectedItem()).getInternalCode());
			assertEquals(RowDataTable.SortType.Descending, boxes.get(1).getSelectedItem());
			assertEquals(RowDataTable.GroupType.KeepAll, boxes.get(2).getSelectedItem());
			// Cancel leaves the reopened window's settings unchanged.
			button(reopened, "Cancel").doClick();
			return null;
		});
	}

	@Test
	void dontRepeatForHidesARepeatedSymbolWithinTheInterval() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + escapeAmpersands(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> hasRepeatedSymbol(rows(table))));

		NoRepeat dialog = openDialog(item(windowMaster.getPopup(), "Don't Repeat For..."), NoRepeat.class);
		onEdt(() -> {
			// The first checkbox turns the filter on and the first spinner takes its interval.
			all(dialog, JCheckBox.class).get(0).setSelected(true);
			all(dialog, JSpinner.class).get(0).setValue(60);
			button(dialog, "OK").doClick();
			return null;
		});
		// The window restarts its alerts; the replayed half hour comes as one batch.
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()));
		// Checked on the first rows that arrive; as they come in one batch, a symbol seen twice in
		// it means the filter did not apply.
		assertFalse(hasRepeatedSymbol(rows(table)));
	}

	@Test
	void timeFrameHistoryAsksForThatRange() throws Exception {
		WindowMaster windowMaster = openMultiStrategy();
		// Whole-minute time in seconds, one hour back: 1,000,000,123,456 ms / 60000 gives
		// 16,666,668 minutes, times 60 gives 1,000,000,080 s, minus 3600 gives 999,996,480.
		long to = System.currentTimeMillis() / 60000 * 60 - 3600;
		long from = to - 7200;
		showHistory(windowMaster, from, to);

		// Ids from one second before from up to to; the set must be non-empty or the equality wait
		// below would prove little.
		Set<String> expected = alertIds(ALERTS, from - 1, to);
		assertFalse(expected.isEmpty());
		// Waits until the table holds exactly these ids, no more and no fewer.
		assertTrue(waitFor(5, () -> expected.equals(ids(rows(table(windowMaster))))));
	}

	@Test
	void colorsChangeAStrategysRowColors() throws Exception {
		WindowMaster windowMaster = openMultiStrategy();
		// The last hour up to the current whole minute.
		long to = System.currentTimeMillis() / 60000 * 60;
		showHistory(windowMaster, to - 3600, to);
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()));

		StrategyColors dialog = openDialog(strategyItem(windowMaster, "Colors"), StrategyColors.class);
		// Color squares are the dialog's buttons by position; the check below expects the first to
		// set the foreground and the second the background.
		List<JButton> squares = onEdt(() -> all(dialog, JButton.class));
		pickColor(squares.get(0), Color.RED);
		pickColor(squares.get(1), Color.YELLOW);
		onEdt(() -> {
			button(dialog, "OK").doClick();
			return null;
		});
		onEdt(() -> {
			// With no selection, selection colors cannot hide the strategy's colors in the
			// rendered cell.
			table.clearSelection();
			// prepareRenderer returns the renderer component with the colors the table applies to
			// cell 0,0.
			Component cell = table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
			assertEquals(Color.RED, cell.getForeground());
			assertEquals(Color.YELLOW, cell.getBackground());
			return null;
		});
	}

	@Test
	void collaborateReplacesTheStrategyWithAPastedConfig() throws Exception {
		WindowMaster windowMaster = openMultiStrategy();
		CollaborateForm form = openDialog(strategyItem(windowMaster, "Collaborate..."), CollaborateForm.class);
		onEdt(() -> {
			JTextArea text = all(form, JTextArea.class).get(0);
			// The text starts as the strategy's current config, which begins with ALERTS and the
			// name One.
			assertTrue(text.getText().startsWith(ALERTS + "&WN=One"));
			text.setText("Sh_RUN=on&WN=Two");
			button(form, "OK").doClick();
			return null;
		});
		// Polls the saved layout for exactly one strategy, named Two, whose config starts with the
		// pasted text followed by column settings from show0=.
		assertTrue(waitFor(5, () -> {
			List<Element> strategies = savedStrategies(windowMaster);
			return 1 == strategies.size() && "Two".equals(XmlHelper.getStringAttribute(strategies.get(0), "NAME", ""))
					&& XmlHelper.getStringAttribute(strategies.get(0), "CONFIG", "").startsWith("Sh_RUN=on&WN=Two&show0=");
		}));
	}

	@Test
	void settingsSwitchSoundModeAndKeepTheFile(@TempDir File folder) throws Exception {
		File sound = new File(folder, "ding.wav");
		WindowMaster windowMaster = openMultiStrategy();
		WindowSettings settings = openDialog(item(windowMaster.getPopup(), "Settings..."), WindowSettings.class);
		// invokeLater rather than onEdt, because Browse opens a modal file chooser that would hold
		// the event thread until closed; showing then waits for that chooser's dialog.
		SwingUtilities.invokeLater(() -> button(settings, "Browse...").doClick());
		JDialog chooserDialog = showing(JDialog.class, JFileChooser.class);
		onEdt(() -> {
			JFileChooser chooser = all(chooserDialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(sound);
			// approveSelection closes the chooser just as its approve button would.
			chooser.approveSelection();
			// The first checkbox is the sound mode switch that is checked again after reopening.
			all(settings, JCheckBox.class).get(0).setSelected(true);
			return null;
		});
		// Polled, since the path reaches the text field only after the chooser has closed.
		assertTrue(waitFor(5, () -> sound.getPath().equals(all(settings, JTextField.class).get(0).getText())));
		onEdt(() -> {
			button(settings, "OK").doClick();
			return null;
		});

		// Reopening shows whether OK stored both the checkbox and the path.
		WindowSettings reopened = openDialog(item(windowMaster.getPopup(), "Settings..."), WindowSettings.class);
		onEdt(() -> {
			assertTrue(all(reopened, JCheckBox.class).get(0).isSelected());
			assertEquals(sound.getPath(), all(reopened, JTextField.class).get(0).getText());
			button(reopened, "Cancel").doClick();
			return null;
		});
	}

	@Test
	void topListSettingsSetTheFontsThatTheLayoutKeeps() throws Exception {
		// Top list layout with a COLORS block; the font choices are expected back in the saved
		// layout under CELL_FONT.
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='TOP_LIST_WINDOW' CONFIG='"
				+ escapeAmpersands("form=1&sort=MaxPrice&count=6&show0=D_Symbol&show1=Price&WN=Fonts")
				+ "'><COLORS><COLORS><ROW VALUE='0' AT='-16777216'/></COLORS></COLORS></WINDOW>");
		WindowSettings settings = openDialog(item(windowMaster.getPopup(), "Settings..."), WindowSettings.class);
		onEdt(() -> {
			// A top list plays no sound.
			assertTrue(all(settings, JCheckBox.class).isEmpty());
			// The first combo is the font family and the first spinner the size.
			all(settings, JComboBox.class).get(0).setSelectedItem("Serif");
			all(settings, JSpinner.class).get(0).setValue(20);
			button(settings, "OK").doClick();
			return null;
		});
		Font cellFont = onEdt(() -> table(windowMaster).getFont());
		assertEquals("Serif", cellFont.getFamily());
		assertEquals(20, cellFont.getSize());
		// The font read from the CELL attribute of the saved CELL_FONT element must equal the
		// table's font.
		assertEquals(cellFont, XmlHelper.getFontAttribute(XmlHelper.findElement(savedWindow(windowMaster), "CELL_FONT"), "CELL", null));
	}

	// ---- helpers ----

	private WindowMaster open(String window) throws Exception {
		// Wraps the one window in a LAYOUT element and builds it on the event thread.
		WindowMaster windowMaster = onEdt(() -> new WindowMaster("<LAYOUT>" + window + "</LAYOUT>"));
		windows.add(windowMaster);
		return windowMaster;
	}

	/** A Multi-Strategy window with one strategy, once its columns have come. */
	private WindowMaster openMultiStrategy() throws Exception {
		// Column config is kept apart from the one strategy's config, which is named One.
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='MULTI_STRATEGY_WINDOW' COLUMN_CONFIG='"
				+ escapeAmpersands("&show0=Price&show1=TV&show2=RV&show3=RD&show4=") + "'><STRATEGIES><STRATEGY CONFIG='"
				+ escapeAmpersands(ALERTS + "&WN=One") + "'/></STRATEGIES></WINDOW>");
		// Fails the test after five seconds without columns.
		assertTrue(waitFor(5, () -> table(windowMaster).getColumnCount() > 0));
		return windowMaster;
	}

	private static void showHistory(WindowMaster windowMaster, long from, long to) throws Exception {
		HistoryTimeFrame dialog = openDialog(item(windowMaster.getPopup(), "Time Frame..."), HistoryTimeFrame.class);
		onEdt(() -> {
			List<JSpinner> pickers = all(dialog, JSpinner.class);
			// from and to are seconds and Date takes milliseconds, hence * 1000; the first spinner
			// is the start, the second the end.
			pickers.get(0).setValue(new Date(from * 1000));
			pickers.get(1).setValue(new Date(to * 1000));
			button(dialog, "OK").doClick();
			return null;
		});
	}

	private static void chooseGroupAndSort(GroupSortBy dialog, RowDataTable.SortType sortType, RowDataTable.GroupType groupType) throws Exception {
		onEdt(() -> {
			List<JComboBox> boxes = all(dialog, JComboBox.class);
			// Selects the item whose internal code is Price; if several match the last one wins,
			// and if none matches the selection stays as it was.
			for (int i = 0; i < boxes.get(0).getItemCount(); i++) {
				if ("Price".equals(((ColumnInfo) boxes.get(0).getItemAt(i)).getInternalCode())) {
					boxes.get(0).setSelectedIndex(i);
				}
			}
			boxes.get(1).setSelectedItem(sortType);
			boxes.get(2).setSelectedItem(groupType);
			button(dialog, "OK").doClick();
			return null;
		});
	}

	/** Presses a color square, picks the color in the chooser that opens, and presses its OK. */
	private static void pickColor(JButton square, Color color) throws Exception {
		// clickLater because the square opens a modal color chooser; showing waits for a JDialog
		// holding a JColorChooser.
		clickLater(square);
		JDialog chooserDialog = showing(JDialog.class, JColorChooser.class);
		onEdt(() -> {
			all(chooserDialog, JColorChooser.class).get(0).setColor(color);
			button(chooserDialog, "OK").doClick();
			return null;
		});
		// The square's background turning to the chosen color shows that the pick was applied.
		assertTrue(waitFor(5, () -> color.equals(square.getBackground())));
	}

	/** An item of the strategy's own submenu, which the popup builds as it opens. */
	private static JMenuItem strategyItem(WindowMaster windowMaster, String text) throws Exception {
		return onEdt(() -> {
			JPopupMenu popup = windowMaster.getPopup();
			// Fires the popup's will-become-visible event so it builds its Strategies submenu;
			// without it the search below would find no item.
			firePopupMenuWillBecomeVisible(popup);
			// Searches the submenu of the first strategy under Strategies.
			return item((JMenu) ((JMenu) item(popup, "Strategies")).getItem(0), text);
		});
	}

	private static int priceColumn(RowDataTable table) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			// Every column is cast to RowDataTableColumn to reach its columnInfo.
			RowDataTableColumn column = (RowDataTableColumn) table.getColumnModel().getColumn(i);
			if ("Price".equals(column.columnInfo.getInternalCode())) {
				// Returns the model index, not the view position, for reading from the model.
				return column.getModelIndex();
			}
		}
		throw new AssertionError("no Price column");
	}

	/**
	 * True as soon as a symbol shows up twice; an empty list gives false.
	 */
	private static boolean hasRepeatedSymbol(List<RowData> rows) {
		Set<String> symbols = new HashSet<>();
		for (RowData row : rows) {
			if (!symbols.add(row.getAsString("SYMBOL"))) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the item on the event thread, and returns the modal dialog it opens. */
	private static <T extends JDialog> T openDialog(JMenuItem item, Class<T> type) {
		// clickLater keeps the event thread free while the modal dialog is up, so showing can find
		// it.
		clickLater(item);
		return showing(type, null);
	}

	private static JMenuItem item(MenuElement menu, String text) {
		// Depth-first search in menu order, where the first exact text match wins; a submenu is a
		// JMenuItem too, so a submenu whose text matches is returned itself.
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
				return (JMenuItem) element;
			}
			JMenuItem inner = item(element, text);
			if (null != inner) {
				return inner;
			}
		}
		// Null when no item in the tree has that text.
		return null;
	}
}
