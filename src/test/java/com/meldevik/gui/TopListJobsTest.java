package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.configure;
import static com.meldevik.gui.SwingSearch.disposeDialogsAndPairs;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.pairWithLayout;
import static com.meldevik.gui.SwingSearch.rows;
import static com.meldevik.gui.SwingSearch.saveContentsTo;
import static com.meldevik.gui.SwingSearch.savedConfig;
import static com.meldevik.gui.SwingSearch.table;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import standin.StandIn;
import standin.StrategyConfig;

/**
 * The Top List window's jobs, run from its popup menu as a user does, in a pair built as the host
 * builds it, against the stand-in server.
 */
class TopListJobsTest {
	/**
	 * Six rows sorted by highest price, showing symbol and price, in a window named Dearest; the
	 * tests rely on the count of six and the falling prices.
	 */
	private static final String DEAREST = "form=1&sort=MaxPrice&count=6&show0=D_Symbol&show1=Price&WN=Dearest";
	private static StandIn standIn;
	/**
	 * Set by open in each test; JUnit makes a new instance per test, so the hook disposes only
	 * that test's pair.
	 */
	private PanelPair pair;

	@BeforeAll
	static void startStandIn() {
		standIn = StandInFixture.start();
	}

	@AfterEach
	void closeWindow() throws Exception {
		disposeDialogsAndPairs(pair);
	}

	@Test
	void liveListKeepsTheServersOrderAndIsReplacedByEachSnapshot() throws Exception {
		RowDataTable table = open(DEAREST);
		assertTrue(waitFor(5, () -> rows(table).size() == 6));
		List<RowData> first = rows(table);
		for (int i = 1; i < first.size(); i++) {
			// Prices must not rise down the table: the rows keep the server's order.
			assertTrue(first.get(i - 1).getAsDouble("c_Price") >= first.get(i).getAsDouble("c_Price"), "dearest first");
		}
		// The server sends a new snapshot every two seconds; it replaces every row.
		assertTrue(waitFor(5, () -> rows(table).size() == 6 && !rows(table).contains(first.get(0))));
		// The window name begins with the strategy's WN value, a colon and two spaces.
		assertTrue(pair.getWindowName().startsWith("Dearest:  "), pair.getWindowName());
	}

	@Test
	void configureRestartsTheListWithTheDialogsSort() throws Exception {
		RowDataTable table = open(DEAREST);
		// The dialog's sort choice must reach the saved strategy as MinPrice, and the restarted
		// list must put a cheaper row first than sixth.
		configure(pair, "Smallest on Top", "OK");
		assertTrue(waitFor(5, () -> savedConfig(pair).contains("sort=MinPrice")), savedConfig(pair));
		assertTrue(waitFor(5, () -> {
			List<RowData> rows = rows(table);
			return 6 == rows.size() && rows.get(0).getAsDouble("c_Price") < rows.get(5).getAsDouble("c_Price");
		}));
	}

	@Test
	void historyShowsThePastedListAtTheChosenTime() throws Exception {
		RowDataTable table = open(DEAREST);
		// Collaborate takes a pasted strategy; after OK the window runs it, so four rows and the
		// name Gainers show it took over.
		clickLater(button(pair.getPopup(), "Collaborate..."));
		CollaborateForm form = window(CollaborateForm.class);
		onEdt(() -> {
			all(form, JTextArea.class).get(0).setText("form=1&sort=MaxFCD&count=4&show0=D_Symbol&show1=FCD&WN=Gainers");
			button(form, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> rows(table).size() == 4 && pair.getWindowName().startsWith("Gainers")));

		// Seconds, rounded down to a whole minute, one hour back: 1,000,059,000 ms gives 16,667
		// minutes, 1,000,020 s, then 996,420.
		long time = System.currentTimeMillis() / 60000 * 60 - 3600;
		clickLater(button(pair.getPopup(), "History..."));
		TopListHistory history = window(TopListHistory.class);
		onEdt(() -> {
			button(history, "Set time and date for Historical Data").doClick();
			// The spinner takes a Date in milliseconds, so the seconds are multiplied back by
			// 1000.
			all(history, JSpinner.class).get(0).setValue(new Date(time * 1000));
			button(history, "OK").doClick();
			return null;
		});
		// History edits the strategy the window shows now, the pasted one.
		assertTrue(waitFor(5, () -> savedConfig(pair).contains("&hist=1&exact_time=" + time)), savedConfig(pair));
		// History keeps the pasted strategy's name and row count, not those of DEAREST.
		assertTrue(savedConfig(pair).contains("WN=Gainers") && savedConfig(pair).contains("count=4"), savedConfig(pair));
		List<String> expected = standIn.getMarketData().topList(new StrategyConfig(savedConfig(pair)), time).stream()
				.map(symbol -> symbol.name).collect(Collectors.toList());
		assertEquals(4, expected.size());
		assertTrue(waitFor(5, () -> expected.equals(symbols(rows(table)))), () -> symbols(rows(table)) + " " + expected);
	}

	@Test
	void selectColorsColoursTheRowsByTheChosenColumnAndTakesBackARecentSetting() throws Exception {
		RowDataTable table = open(DEAREST);
		assertTrue(waitFor(5, () -> rows(table).size() == 6));
		clickLater(button(pair.getPopup(), "Select Colors..."));
		TopListColorChooser chooser = window(TopListColorChooser.class);
		// The column list is the one whose elements include "Price".
		JList<?> columns = listHolding(chooser, "Price");
		onEdt(() -> {
			// The user presses the column, types a value and adds a point at it.
			int index = indexOf(columns, "Price");
			Rectangle cell = columns.getCellBounds(index, index);
			// A press at a point inside the cell selects the column as a user's press does.
			columns.dispatchEvent(new MouseEvent(columns, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 1, false));
			all(chooser, JTextField.class).get(0).setText("50");
			button(chooser, "Add/Edit").doClick();
			JList<?> current = listNamed(chooser, "current");
			// Points are entries keyed by value, so indexOf finds the new point by its key 50.0.
			int point = indexOf(current, 50.0);
			assertEquals(List.of("< 50", "50", "> 50"), labels(rendered(current, point)));
			// The point's rendered row has labels below, at and above 50; the third, for values
			// above 50, must be red.
			assertEquals(Color.RED, all(rendered(current, point), JLabel.class).get(2).getBackground());
			button(chooser, "OK").doClick();
			return null;
		});
		// The dearest row's price is above 50, so it takes the new point's above colour.
		assertEquals(Color.RED, backgroundOfDearestRow(table));

		// The recent settings hold the gradient before the change; choosing it puts it back.
		clickLater(button(pair.getPopup(), "Select Colors..."));
		TopListColorChooser again = window(TopListColorChooser.class);
		onEdt(() -> {
			// With null, listHolding finds the recent-settings list by its GradientInfo elements.
			JList<?> recent = listHolding(again, null);
			// Entry 0 is the gradient just chosen, with the point at 50; entry 1 is the earlier
			// one from the layout.
			assertTrue(labels(rendered(recent, 0)).contains("50"));
			assertFalse(labels(rendered(recent, 1)).contains("50"));
			recent.setSelectedIndex(1);
			button(again, "OK").doClick();
			return null;
		});
		// With the layout's gradient back, a price above 0 renders in its above colour, green.
		assertEquals(Color.GREEN, backgroundOfDearestRow(table));
	}

	@Test
	void freezeHoldsTheRowsThatSaveContentsWrites(@TempDir File folder) throws Exception {
		File file = new File(folder, "dearest.csv");
		RowDataTable table = open(DEAREST);
		assertTrue(waitFor(5, () -> rows(table).size() == 6));
		onEdt(() -> {
			button(pair.getPopup(), "Freeze").doClick();
			return null;
		});
		// A snapshot already on its way to the table lands before the feed is stopped.
		onEdt(() -> null);
		// Each empty call returns only after the events queued before it have run; a second round
		// also covers events queued during the first.
		onEdt(() -> null);
		List<RowData> frozen = rows(table);
		// waitFor returning false means the rows did not change for 3 s.
		assertFalse(waitFor(3, () -> !rows(table).equals(frozen)), "no snapshot while frozen");
		// Configure is disabled while the window is frozen.
		assertFalse(button(pair.getPopup(), "Configure...").isEnabled());

		List<String> lines = saveContentsTo(pair, file);
		assertEquals("\"Symbol\",\"Price\"", lines.get(0));
		// Each line starts with the quoted symbol: for "\"XYZ\",\"12.5\"" the substring from index
		// 1 to the next quote gives XYZ.
		assertEquals(symbols(frozen), lines.subList(1, lines.size()).stream()
				.map(line -> line.substring(1, line.indexOf('"', 1))).collect(Collectors.toList()));

		onEdt(() -> {
			button(pair.getPopup(), "Freeze").doClick();
			return null;
		});
		// Unfreezing resumes the feed: a new snapshot replaces the frozen rows and Configure is
		// enabled again.
		assertTrue(waitFor(5, () -> rows(table).size() == 6 && !rows(table).contains(frozen.get(0))));
		assertTrue(button(pair.getPopup(), "Configure...").isEnabled());
	}

	@Test
	void unfreezingAfterHistoryLeavesOneListFeedingTheTable() throws Exception {
		// Lists that earlier tests stopped may still be closing at the stand-in.
		waitFor(5, () -> standIn.getTopListCount() == 0);
		// The wait's result is ignored; whatever count remains becomes the baseline.
		int before = standIn.getTopListCount();
		RowDataTable table = open(DEAREST);
		assertTrue(waitFor(5, () -> rows(table).size() == 6));
		onEdt(() -> {
			button(pair.getPopup(), "Freeze").doClick();
			return null;
		});
		clickLater(button(pair.getPopup(), "History..."));
		TopListHistory history = window(TopListHistory.class);
		onEdt(() -> {
			// OK in History, while frozen, starts a list for the historical strategy.
			button(history, "OK").doClick();
			return null;
		});
		onEdt(() -> {
			button(pair.getPopup(), "Freeze").doClick();
			return null;
		});
		// The list that History started is stopped before the next one starts, so the stand-in never holds two.
		assertFalse(waitFor(3, () -> standIn.getTopListCount() > before + 1));
		// The count must stay at one above the baseline for 3 s and end there: the window's one
		// list.
		assertEquals(before + 1, standIn.getTopListCount());
	}

	// ---- helpers ----

	/** A new pair, as the host makes it, showing a Top List window with this strategy; its table. */
	private RowDataTable open(String config) throws Exception {
		Document layout = XmlHelper.createEmptyDocument("LAYOUT");
		Element window = XmlHelper.newElement(layout.getDocumentElement(), "WINDOW");
		XmlHelper.setAttribute(window, "FORM_TYPE", "TOP_LIST_WINDOW");
		XmlHelper.setAttribute(window, "CONFIG", config);
		// The colors are saved with every layout: one point at 0, red below, black at, green above.
		Element point = XmlHelper.newElement(XmlHelper.newElement(XmlHelper.newElement(window, "COLORS"), "COLORS"), "ROW");
		XmlHelper.setAttribute(point, "VALUE", 0);
		XmlHelper.setAttribute(point, "BELOW", Color.RED);
		XmlHelper.setAttribute(point, "AT", Color.BLACK);
		XmlHelper.setAttribute(point, "ABOVE", Color.GREEN);
		// The pair is stored before the table is read, so the after-each hook disposes it even if
		// reading fails.
		pair = pairWithLayout(XmlHelper.toString(layout));
		return onEdt(() -> table(pair));
	}

	private static Color backgroundOfDearestRow(RowDataTable table) throws Exception {
		return onEdt(() -> {
			// Clearing the selection keeps the selection colour from replacing the gradient colour
			// in the rendered cell.
			table.clearSelection();
			// Checks that the first row's price is above 50, so the colour read is the one for
			// values above 50.
			assertTrue(table.getRowDatas().get(0).getAsDouble("c_Price") > 50);
			return table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground();
		});
	}

	/** Waits for a list of the dialog that holds this element (or, for null, the recent settings list, of gradients). */
	private static JList<?> listHolding(Window dialog, Object element) {
		AtomicReference<JList<?>> found = new AtomicReference<>();
		assertTrue(waitFor(5, () -> {
			for (JList<?> list : all(dialog, JList.class)) {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					Object value = list.getModel().getElementAt(i);
					// Null selects by element type instead of by equality.
					if (null == element ? value instanceof GradientInfo : element.equals(value)) {
						found.set(list);
						return true;
					}
				}
			}
			return false;
		}));
		return found.get();
	}

	private static JList<?> listNamed(Window dialog, String name) {
		// Finds the list by its component name; get throws if no list has it.
		return all(dialog, JList.class).stream().filter(list -> name.equals(list.getName())).findFirst().get();
	}

	/** The index of the element, or of the gradient point at that value. */
	private static int indexOf(JList<?> list, Object element) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			Object value = list.getModel().getElementAt(i);
			if (element.equals(value instanceof Map.Entry ? ((Map.Entry<?, ?>) value).getKey() : value)) {
				return i;
			}
		}
		throw new AssertionError("no " + element);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Component rendered(JList list, int index) {
		// Rendered as neither selected nor focused, so the component shows the cell's plain
		// colours and labels.
		return list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
	}

	private static List<String> labels(Component panel) {
		return all(panel, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
	}

	private static List<String> symbols(List<RowData> rows) {
		// Reads each row's "symbol" value, keeping the table's row order.
		return rows.stream().map(row -> row.getAsString("symbol")).collect(Collectors.toList());
	}
}
