package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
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
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import standin.MarketData;
import standin.StandIn;
import standin.StrategyConfig;

/**
 * The dialogs of the Alert and Multi-Strategy windows, used through the windows' own menus
 * against the stand-in server.
 */
class WindowDialogsTest {
	private static final String ALERTS = "Sh_NHP=on&Sh_NLP=on&Sh_RUN=on&Sh_DRP=on";
	private static final String ALERT_CONFIG = ALERTS + "&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=Price&WN=Dialogs&col_ver=1";
	private static StandIn standIn;
	private final List<WindowMaster> windows = new ArrayList<>();

	@BeforeAll
	static void startStandIn() {
		standIn = StandInFixture.start();
	}

	@AfterEach
	void closeWindows() throws Exception {
		edt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					window.dispose();
				}
			}
			for (WindowMaster windowMaster : windows) {
				windowMaster.dispose();
			}
			return null;
		});
	}

	@Test
	void groupAndSortKeepsTheNewestRowOfEachSymbolInColumnOrder() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + xml(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> hasRepeatedSymbol(rows(table))));
		Map<String, Long> newest = new HashMap<>();
		for (RowData row : rows(table)) {
			newest.merge(row.getAsString("SYMBOL"), Long.parseLong(row.getAsString("TIME")), Math::max);
		}

		GroupSortBy dialog = openDialog(item(windowMaster.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		chooseGroupAndSort(dialog, RowDataTable.SortType.Descending, RowDataTable.GroupType.KeepNewest);

		int price = edt(() -> priceColumn(table));
		edt(() -> {
			Set<String> symbols = new HashSet<>();
			double previous = Double.MAX_VALUE;
			for (int i = 0; i < table.getRowCount(); i++) {
				int modelRow = table.convertRowIndexToModel(i);
				RowData row = table.getRowDatas().get(modelRow);
				assertTrue(symbols.add(row.getAsString("SYMBOL")), "one row per symbol");
				assertTrue(Long.parseLong(row.getAsString("TIME")) >= newest.getOrDefault(row.getAsString("SYMBOL"), 0L));
				double value = (Double) table.getModel().getValueAt(modelRow, price);
				assertTrue(value <= previous, "rows by price, highest first");
				previous = value;
			}
			assertFalse(symbols.isEmpty());
			return null;
		});
	}

	@Test
	void groupSortByChoiceSurvivesSaveAndLoad() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + xml(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> table.getColumnCount() > 0));
		GroupSortBy dialog = openDialog(item(windowMaster.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		chooseGroupAndSort(dialog, RowDataTable.SortType.Descending, RowDataTable.GroupType.KeepAll);

		String layout = edt(windowMaster::saveToLayout);
		WindowMaster loaded = edt(() -> new WindowMaster(layout));
		windows.add(loaded);
		RowDataTable loadedTable = table(loaded);
		assertTrue(waitFor(5, () -> loadedTable.getColumnCount() > 0));
		GroupSortBy reopened = openDialog(item(loaded.getPopup(), "Group and Sort By..."), GroupSortBy.class);
		edt(() -> {
			List<JComboBox> boxes = all(reopened, JComboBox.class);
			assertEquals("Price", ((ColumnInfo) boxes.get(0).getSelectedItem()).getInternalCode());
			assertEquals(RowDataTable.SortType.Descending, boxes.get(1).getSelectedItem());
			assertEquals(RowDataTable.GroupType.KeepAll, boxes.get(2).getSelectedItem());
			button(reopened, "Cancel").doClick();
			return null;
		});
	}

	@Test
	void dontRepeatForHidesARepeatedSymbolWithinTheInterval() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='" + xml(ALERT_CONFIG) + "'/>");
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> hasRepeatedSymbol(rows(table))));

		NoRepeat dialog = openDialog(item(windowMaster.getPopup(), "Don't Repeat For..."), NoRepeat.class);
		edt(() -> {
			all(dialog, JCheckBox.class).get(0).setSelected(true);
			all(dialog, JSpinner.class).get(0).setValue(60);
			button(dialog, "OK").doClick();
			return null;
		});
		// The window restarts its alerts; the replayed half hour comes as one batch.
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()));
		assertFalse(hasRepeatedSymbol(rows(table)));
	}

	@Test
	void timeFrameHistoryAsksForThatRange() throws Exception {
		WindowMaster windowMaster = openMultiStrategy();
		long to = System.currentTimeMillis() / 60000 * 60 - 3600;
		long from = to - 7200;
		showHistory(windowMaster, from, to);

		Set<String> expected = new HashSet<>();
		for (MarketData.Alert alert : standIn.getMarketData().alerts(new StrategyConfig(ALERTS), from - 1, to, Long.MAX_VALUE, 1000)) {
			expected.add(Long.toString(alert.id));
		}
		assertFalse(expected.isEmpty());
		assertTrue(waitFor(5, () -> expected.equals(ids(rows(table(windowMaster))))));
	}

	@Test
	void colorsChangeAStrategysRowColors() throws Exception {
		WindowMaster windowMaster = openMultiStrategy();
		long to = System.currentTimeMillis() / 60000 * 60;
		showHistory(windowMaster, to - 3600, to);
		RowDataTable table = table(windowMaster);
		assertTrue(waitFor(5, () -> !rows(table).isEmpty()));

		StrategyColors dialog = openDialog(strategyItem(windowMaster, "Colors"), StrategyColors.class);
		List<JButton> squares = edt(() -> all(dialog, JButton.class));
		pickColor(squares.get(0), Color.RED);
		pickColor(squares.get(1), Color.YELLOW);
		edt(() -> {
			button(dialog, "OK").doClick();
			return null;
		});
		edt(() -> {
			table.clearSelection();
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
		edt(() -> {
			JTextArea text = all(form, JTextArea.class).get(0);
			assertTrue(text.getText().startsWith(ALERTS + "&WN=One"));
			text.setText("Sh_RUN=on&WN=Two");
			button(form, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> {
			List<Element> strategies = strategies(windowMaster);
			return 1 == strategies.size() && "Two".equals(XmlHelper.getStringAttribute(strategies.get(0), "NAME", ""))
					&& XmlHelper.getStringAttribute(strategies.get(0), "CONFIG", "").startsWith("Sh_RUN=on&WN=Two&show0=");
		}));
	}

	@Test
	void settingsSwitchSoundModeAndKeepTheFile(@TempDir File folder) throws Exception {
		File sound = new File(folder, "ding.wav");
		WindowMaster windowMaster = openMultiStrategy();
		WindowSettings settings = openDialog(item(windowMaster.getPopup(), "Settings..."), WindowSettings.class);
		SwingUtilities.invokeLater(() -> button(settings, "Browse...").doClick());
		JDialog chooserDialog = showing(JDialog.class, JFileChooser.class);
		edt(() -> {
			JFileChooser chooser = all(chooserDialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(sound);
			chooser.approveSelection();
			all(settings, JCheckBox.class).get(0).setSelected(true);
			return null;
		});
		assertTrue(waitFor(5, () -> sound.getPath().equals(all(settings, JTextField.class).get(0).getText())));
		edt(() -> {
			button(settings, "OK").doClick();
			return null;
		});

		WindowSettings reopened = openDialog(item(windowMaster.getPopup(), "Settings..."), WindowSettings.class);
		edt(() -> {
			assertTrue(all(reopened, JCheckBox.class).get(0).isSelected());
			assertEquals(sound.getPath(), all(reopened, JTextField.class).get(0).getText());
			button(reopened, "Cancel").doClick();
			return null;
		});
	}

	// ---- helpers ----

	private WindowMaster open(String window) throws Exception {
		WindowMaster windowMaster = edt(() -> new WindowMaster("<LAYOUT>" + window + "</LAYOUT>"));
		windows.add(windowMaster);
		return windowMaster;
	}

	/** A Multi-Strategy window with one strategy, once its columns have come. */
	private WindowMaster openMultiStrategy() throws Exception {
		WindowMaster windowMaster = open("<WINDOW FORM_TYPE='MULTI_STRATEGY_WINDOW' COLUMN_CONFIG='"
				+ xml("&show0=Price&show1=TV&show2=RV&show3=RD&show4=") + "'><STRATEGIES><STRATEGY CONFIG='"
				+ xml(ALERTS + "&WN=One") + "'/></STRATEGIES></WINDOW>");
		assertTrue(waitFor(5, () -> table(windowMaster).getColumnCount() > 0));
		return windowMaster;
	}

	private static void showHistory(WindowMaster windowMaster, long from, long to) throws Exception {
		HistoryTimeFrame dialog = openDialog(item(windowMaster.getPopup(), "Time Frame..."), HistoryTimeFrame.class);
		edt(() -> {
			List<JSpinner> pickers = all(dialog, JSpinner.class);
			pickers.get(0).setValue(new Date(from * 1000));
			pickers.get(1).setValue(new Date(to * 1000));
			button(dialog, "OK").doClick();
			return null;
		});
	}

	private static void chooseGroupAndSort(GroupSortBy dialog, RowDataTable.SortType sortType, RowDataTable.GroupType groupType) throws Exception {
		edt(() -> {
			List<JComboBox> boxes = all(dialog, JComboBox.class);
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
		SwingUtilities.invokeLater(square::doClick);
		JDialog chooserDialog = showing(JDialog.class, JColorChooser.class);
		edt(() -> {
			all(chooserDialog, JColorChooser.class).get(0).setColor(color);
			button(chooserDialog, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> color.equals(square.getBackground())));
	}

	/** An item of the strategy's own submenu, which the popup builds as it opens. */
	private static JMenuItem strategyItem(WindowMaster windowMaster, String text) throws Exception {
		return edt(() -> {
			JPopupMenu popup = windowMaster.getPopup();
			for (PopupMenuListener listener : popup.getPopupMenuListeners()) {
				listener.popupMenuWillBecomeVisible(new PopupMenuEvent(popup));
			}
			return item((JMenu) ((JMenu) item(popup, "Strategies")).getItem(0), text);
		});
	}

	private static List<Element> strategies(WindowMaster windowMaster) {
		try {
			Element layout = XmlHelper.get(edt(windowMaster::saveToLayout));
			return XmlHelper.getChildElements(XmlHelper.findElement(layout, "WINDOW", "STRATEGIES"));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static int priceColumn(RowDataTable table) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			RowDataTableColumn column = (RowDataTableColumn) table.getColumnModel().getColumn(i);
			if ("Price".equals(column.columnInfo.getInternalCode())) {
				return column.getModelIndex();
			}
		}
		throw new AssertionError("no Price column");
	}

	private static boolean hasRepeatedSymbol(List<RowData> rows) {
		Set<String> symbols = new HashSet<>();
		for (RowData row : rows) {
			if (!symbols.add(row.getAsString("SYMBOL"))) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> ids(List<RowData> rows) {
		Set<String> ids = new HashSet<>();
		for (RowData row : rows) {
			ids.add(row.getAsString("ID"));
		}
		return ids;
	}

	private static List<RowData> rows(RowDataTable table) {
		try {
			return edt(() -> new ArrayList<>(table.getRowDatas()));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static RowDataTable table(WindowMaster windowMaster) {
		return all(windowMaster.getClient(), RowDataTable.class).get(0);
	}

	/** Clicks the item on the event thread, and returns the modal dialog it opens. */
	private static <T extends JDialog> T openDialog(JMenuItem item, Class<T> type) {
		SwingUtilities.invokeLater(item::doClick);
		return showing(type, null);
	}

	/** The showing window of the type (holding a component of the given type, if not null). */
	private static <T extends Window> T showing(Class<T> type, Class<? extends Component> holding) {
		AtomicReference<T> found = new AtomicReference<>();
		assertTrue(waitFor(5, () -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing() && (null == holding || !all(window, holding).isEmpty())) {
					found.set(type.cast(window));
					return true;
				}
			}
			return false;
		}), type.getSimpleName() + " did not open");
		return found.get();
	}

	private static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
				return (JMenuItem) element;
			}
			JMenuItem inner = item(element, text);
			if (null != inner) {
				return inner;
			}
		}
		return null;
	}

	private static JButton button(Container container, String text) {
		for (JButton button : all(container, JButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				result.add(type.cast(component));
			}
			if (component instanceof Container) {
				result.addAll(all((Container) component, type));
			}
		}
		return result;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;");
	}

	private static <T> T edt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable ex) {
				failure.set(ex);
			}
		});
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (null != failure.get()) {
			throw (Exception) failure.get();
		}
		return result.get();
	}
}
