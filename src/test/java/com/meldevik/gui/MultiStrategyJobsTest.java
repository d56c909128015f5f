/*
 * Builds Multi-Strategy windows from a layout with a shared column config and a list of
 * strategies, drives the popup menu and each strategy's submenu as a user would, and checks what
 * the pair saves. That covers the strategies' configs, names, colours, DISABLED flags, and the
 * rows that history brings back. The strategy submenus are built when the popup becomes visible,
 * so popup() fires that event before any item is looked up. configs() and names() read the saved
 * STRATEGY elements, and most checks poll them with waitFor because some values, such as names,
 * come back from the server later.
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
import static com.meldevik.gui.SwingSearch.optionPane;
import static com.meldevik.gui.SwingSearch.pairWithLayout;
import static com.meldevik.gui.SwingSearch.rows;
import static com.meldevik.gui.SwingSearch.savedStrategies;
import static com.meldevik.gui.SwingSearch.savedWindow;
import static com.meldevik.gui.SwingSearch.table;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.util.JMenuWithCheck;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.SymbolListsCacheManager;
import com.meldevik.util.XmlHelper;

/**
 * The Multi-Strategy window's jobs not covered by WindowDialogsTest, run from its popup menu as a
 * user does, in a pair built as the host builds it, against the stand-in server.
 */
class MultiStrategyJobsTest {
	/**
	 * Each is a bare strategy; the window's columns are added to it when it is saved.
	 */
	private static final String UPS = "form=1&Sh_NHP=on&Sh_RUN=on&WN=Ups";
	private static final String DOWNS = "form=1&Sh_NLP=on&Sh_DRP=on&WN=Downs";
	private PanelPair pair;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@AfterEach
	void closeWindow() throws Exception {
		disposeDialogsAndPairs(pair);
	}

	@Test
	void aNewStrategyComesFromConfigureOrFromCollaborate() throws Exception {
		pair = onEdt(() -> {
			PanelPair p = TIMain.createPanelPair();
			// The pair is built as the host builds it, and then its top panel's button turns it
			// into a Multi-Strategy window.
			button(p.getTopSmall(), "Multi-Strategy Window").doClick();
			return p;
		});
		// The "(New Strategy)" submenu's items add a strategy rather than change one.
		clickLater(strategyItem("(New Strategy)", "Configure..."));
		ConfigWindow config = window(ConfigWindow.class);
		// OK stays disabled until the dialog has loaded, so nothing is chosen before then.
		assertTrue(waitFor(5, () -> button(config, "OK").isEnabled()));
		loadPreset(config, "Running down");
		pressOk(config);
		clickLater(strategyItem("(New Strategy)", "Collaborate..."));
		CollaborateForm form = window(CollaborateForm.class);
		onEdt(() -> {
			all(form, JTextArea.class).get(0).setText("form=1&Sh_NHP=on&WN=Highs");
			button(form, "OK").doClick();
			return null;
		});
		// Each strategy's name comes back from the server once its alerts have started.
		assertTrue(waitFor(5, () -> List.of("Running down", "Highs").equals(names(savedStrategies(pair)))), () -> configs().toString());
		// The first strategy keeps the preset's alert type, with its name already set from the
		// server.
		assertTrue(configs().get(0).startsWith("form=1&Sh_DRP=on"), configs().get(0));
		assertTrue(onEdt(() -> table(pair).getColumnCount() > 0));
	}

	@Test
	void aSymbolListChosenInConfigureReachesTheStrategy() throws Exception {
		// A separate cache is used to make a list the dialog will then offer.
		SymbolListsCacheManager cache = new SymbolListsCacheManager(Environment.getInstance().getConnectionMaster().getListManager());
		onEdt(() -> {
			cache.refreshFromServer();
			return null;
		});
		// A new list can only be created once the cache has loaded from the server.
		assertTrue(waitFor(5, cache::getReady));
		int id = onEdt(() -> cache.createList("Strategy list"));
		open(UPS);
		clickLater(strategyItem("Ups", "Configure..."));
		ConfigWindow config = window(ConfigWindow.class);
		assertTrue(waitFor(5, () -> button(config, "OK").isEnabled()));
		onEdt(() -> {
			button(config, "Custom Symbol Lists").doClick();
			return null;
		});
		// The dialog's list of symbol lists fills in later, so the choice is retried until the new
		// id shows up.
		assertTrue(waitFor(5, () -> chooseList(config, id)));
		pressOk(config);
		// For example, list id 7 must appear in the saved config as SL_0_7=on.
		assertTrue(waitFor(5, () -> configs().get(0).contains("SL_0_" + id + "=on")), () -> configs().toString());
	}

	@Test
	void aDisabledStrategyIsLeftOutOfHistoryUntilEnabledAgain() throws Exception {
		open(UPS, DOWNS);
		onEdt(() -> click(strategyMenu("Downs")));
		// The second saved strategy is Downs, the one just switched off.
		assertTrue(XmlHelper.getBooleanAttribute(savedStrategies(pair).get(1), "DISABLED", false));

		// Whole minutes in seconds: 1,000,059,999 ms gives 16,667 minutes, which is 1,000,020 s.
		// The range then reaches two hours back from that point.
		long to = System.currentTimeMillis() / 60000 * 60;
		long from = to - 7200;
		clickLater(popupItem("Time Frame..."));
		HistoryTimeFrame dialog = window(HistoryTimeFrame.class);
		onEdt(() -> {
			all(dialog, JSpinner.class).get(0).setValue(new Date(from * 1000));
			all(dialog, JSpinner.class).get(1).setValue(new Date(to * 1000));
			button(dialog, "OK").doClick();
			return null;
		});
		// Only Ups alerts are expected, since Downs is disabled.
		Set<String> expected = alertIds(UPS, from - 1, to);
		// An empty expectation would match an empty table and prove nothing.
		assertFalse(expected.isEmpty());
		assertTrue(waitFor(5, () -> expected.equals(ids(rows(table(pair))))));

		JMenuWithCheck downs = onEdt(() -> strategyMenu("Downs"));
		assertFalse(downs.isChecked());
		onEdt(() -> click(downs));
		assertTrue(downs.isChecked());
		// A default of true means the test fails if the attribute is missing, so DISABLED must be
		// present and false.
		assertFalse(XmlHelper.getBooleanAttribute(savedStrategies(pair).get(1), "DISABLED", true));
	}

	@Test
	void historyFinishesLoadingBesideAnEmptyPastedStrategy() throws Exception {
		open(UPS);
		clickLater(strategyItem("(New Strategy)", "Collaborate..."));
		CollaborateForm form = window(CollaborateForm.class);
		onEdt(() -> {
			// OK with the text area left empty adds an empty pasted strategy next to Ups.
			button(form, "OK").doClick();
			return null;
		});
		clickLater(popupItem("Time Frame..."));
		HistoryTimeFrame dialog = window(HistoryTimeFrame.class);
		onEdt(() -> {
			button(dialog, "OK").doClick();
			return null;
		});
		// The name must show history mode and must no longer end in "(loading)".
		assertTrue(waitFor(5, () -> pair.getWindowName().startsWith("History:  ") && !pair.getWindowName().endsWith("(loading)")),
				pair::getWindowName);
	}

	@Test
	void deleteRemovesOneStrategyAndDeleteAllTheRest() throws Exception {
		open(UPS, DOWNS);
		onEdt(() -> {
			item(strategyMenu("Ups"), "Delete").doClick();
			return null;
		});
		assertEquals(1, configs().size());
		// The saved config of Downs is followed directly by the window's columns.
		assertTrue(configs().get(0).startsWith(DOWNS + "&show0="));
		clickLater(popupItem("Delete All..."));
		JOptionPane confirm = optionPane();
		onEdt(() -> {
			button(confirm, "Yes").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> savedStrategies(pair).isEmpty()));
		// With no strategies left, History is disabled.
		assertFalse(onEdt(() -> item(popup(), "History").isEnabled()));
	}

	@Test
	void windowNameRenamesTheWindowForTheHost() throws Exception {
		open(UPS);
		List<Object> names = new CopyOnWriteArrayList<>();
		onEdt(() -> {
			// Added on the event thread; it records every new windowName value, which is what the
			// host listens for.
			pair.addPropertyChangeListener(event -> {
				if ("windowName".equals(event.getPropertyName())) {
					names.add(event.getNewValue());
				}
			});
			return null;
		});
		clickLater(popupItem("Window Name..."));
		JOptionPane input = optionPane();
		onEdt(() -> {
			all(input, JTextField.class).get(0).setText("Bears");
			button(input, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> names.contains("Bears")));
		assertEquals("Bears", pair.getWindowName());
		// The new name is also saved as the window's WINDOW_NAME attribute.
		assertEquals("Bears", XmlHelper.getStringAttribute(savedWindow(pair), "WINDOW_NAME", null));
	}

	@Test
	void columnsChangeTheColumnsOfEveryStrategy() throws Exception {
		open(UPS, DOWNS);
		clickLater(popupItem("Columns..."));
		ConfigWindow config = window(ConfigWindow.class);
		assertTrue(waitFor(5, () -> button(config, "OK").isEnabled()));
		onEdt(() -> {
			for (JList<?> list : all(config, JList.class)) {
				// FCD is selected in every list of the dialog, including the list that offers it,
				// before Add moves it across.
				list.setSelectedValue("FCD", false);
			}
			button(config, "Add  >>").doClick();
			return null;
		});
		onEdt(() -> {
			button(config, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> columnCodes().contains("FCD")), () -> columnCodes().toString());
		for (Element strategy : savedStrategies(pair)) {
			// "=FCD&" shows FCD saved as a column with more settings after it, in every strategy.
			assertTrue(XmlHelper.getStringAttribute(strategy, "CONFIG", "").contains("=FCD&"));
		}
	}

	@Test
	void collaborateAllReplacesEveryStrategyWithItsColours() throws Exception {
		open(UPS, DOWNS);
		clickLater(popupItem("Collaborate All..."));
		CollaborateForm form = window(CollaborateForm.class);
		onEdt(() -> {
			JTextArea text = all(form, JTextArea.class).get(0);
			// The form opens with every strategy's config, each with its columns, separated by
			// commas.
			assertTrue(text.getText().startsWith(UPS + "&show0="), text.getText());
			assertTrue(text.getText().contains("," + DOWNS + "&show0="), text.getText());
			// The colours are ARGB ints: -65536 is 0xFFFF0000 and -256 is 0xFFFFFF00, read back
			// below as Color.RED and Color.YELLOW. disabled=1 makes the second strategy start
			// switched off.
			text.setText("form=1&Sh_RUN=on&WN=Runners&Foreground=-65536&Background=-1,"
					+ "form=1&Sh_DRP=on&WN=Droppers&Foreground=-16777216&Background=-256&disabled=1");
			button(form, "OK").doClick();
			return null;
		});
		// Replacing the strategies takes a while, so the check waits for both configs and for the
		// first to be the pasted Runners.
		assertTrue(waitFor(5, () -> configs().size() == 2 && configs().get(0).startsWith("form=1&Sh_RUN=on&WN=Runners&show0=")));
		List<Element> strategies = savedStrategies(pair);
		assertTrue(configs().get(1).startsWith("form=1&Sh_DRP=on&WN=Droppers&show0="));
		assertEquals(Color.RED, XmlHelper.getColorAttribute(strategies.get(0), "FORECOLOR", null));
		assertEquals(Color.YELLOW, XmlHelper.getColorAttribute(strategies.get(1), "BACKCOLOR", null));
		assertTrue(XmlHelper.getBooleanAttribute(strategies.get(1), "DISABLED", false));

		// A pasted config without colours becomes one strategy, black on white.
		clickLater(popupItem("Collaborate All..."));
		CollaborateForm plain = window(CollaborateForm.class);
		onEdt(() -> {
			all(plain, JTextArea.class).get(0).setText("form=1&Sh_NHP=on&WN=Plain");
			button(plain, "OK").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> configs().size() == 1 && configs().get(0).startsWith("form=1&Sh_NHP=on&WN=Plain&show0=")),
				() -> configs().toString());
		// The single plain strategy must get a white background when no colours are given.
		assertEquals(Color.WHITE, XmlHelper.getColorAttribute(savedStrategies(pair).get(0), "BACKCOLOR", null));
	}

	// ---- helpers ----

	/** A new pair, as the host makes it, showing a Multi-Strategy window with these strategies, once its columns have come. */
	private void open(String... configs) throws Exception {
		StringBuilder layout = new StringBuilder("<LAYOUT><WINDOW FORM_TYPE='MULTI_STRATEGY_WINDOW' COLUMN_CONFIG='"
				+ escapeAmpersands("&show0=Price&show1=TV&show2=RV&show3=RD&show4=") + "'><STRATEGIES>");
		for (String config : configs) {
			layout.append("<STRATEGY CONFIG='").append(escapeAmpersands(config)).append("'/>");
		}
		pair = pairWithLayout(layout + "</STRATEGIES></WINDOW></LAYOUT>");
		// The window counts as open only once the server's columns have filled the table.
		assertTrue(waitFor(5, () -> table(pair).getColumnCount() > 0));
	}

	/** Double-clicks a preset strategy in the dialog's strategy tree, which makes it the dialog's strategy. */
	private static void loadPreset(ConfigWindow config, String name) throws Exception {
		onEdt(() -> {
			JTree tree = all(config, JTree.class).get(0);
			// getRowCount is read again on every pass, so rows revealed by expanding are expanded
			// in turn and nested presets are reached.
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++) {
				if (name.equals(((ConfigWindowManager.StrategyElement) tree.getPathForRow(row).getLastPathComponent()).getName())) {
					Rectangle bounds = tree.getRowBounds(row);
					// A press with a click count of 2, one pixel inside the row, acts as the
					// double-click that loads the preset.
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 1, bounds.y + 1, 2, false));
					return null;
				}
			}
			throw new AssertionError("no preset " + name);
		});
	}

	/** Presses OK until the dialog closes: from a middle tab the first OK only shows the summary. */
	private static void pressOk(ConfigWindow config) throws Exception {
		// At most two presses are made, and the loop stops as soon as the dialog has closed.
		for (int i = 0; i < 2 && config.isShowing(); i++) {
			onEdt(() -> {
				button(config, "OK").doClick();
				return null;
			});
		}
	}

	/** Chooses the symbol list in the dialog's list of symbol lists, once it is listed there. */
	private static boolean chooseList(ConfigWindow config, int id) {
		// The checked exception from onEdt is wrapped so this method can be used inside a waitFor
		// condition.
		try {
			return onEdt(() -> {
				for (JComboBox<?> combo : all(config, JComboBox.class)) {
					for (int i = 0; i < combo.getItemCount(); i++) {
						// Other combos and items are skipped; only a symbol list with the wanted
						// id is chosen.
						if (combo.getItemAt(i) instanceof SymbolListsCacheManager.SymbolListInfo
								&& id == ((SymbolListsCacheManager.SymbolListInfo) combo.getItemAt(i)).getId()) {
							combo.setSelectedIndex(i);
							return true;
						}
					}
				}
				// false makes waitFor try again until the list appears or time runs out.
				return false;
			});
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/** The popup, with the strategies' submenus built as they are when it opens. */
	private JPopupMenu popup() {
		JPopupMenu popup = pair.getPopup();
		// The submenus for the strategies exist only after this event, so every item lookup goes
		// through here.
		firePopupMenuWillBecomeVisible(popup);
		return popup;
	}

	private JMenuItem popupItem(String text) throws Exception {
		return onEdt(() -> item(popup(), text));
	}

	private JMenuWithCheck strategyMenu(String name) {
		// A strategy's entry is found by its name and is a checkable menu.
		return (JMenuWithCheck) item(popup(), name);
	}

	private JMenuItem strategyItem(String strategy, String text) throws Exception {
		return onEdt(() -> item(strategyMenu(strategy), text));
	}

	/** The strategy's menu is switched on and off by clicking it. */
	private static Object click(JMenu menu) {
		// A single click at (1,1) switches the strategy on or off, as the tests read back through
		// isChecked and DISABLED.
		menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		return null;
	}

	private static JMenuItem item(java.awt.Component menu, String text) {
		// The first item whose text matches exactly is returned; if none matches, the test fails.
		for (JMenuItem item : all(menu, JMenuItem.class)) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** The strategies' configs as saved, each followed by the window's columns. */
	private List<String> configs() {
		List<String> configs = new ArrayList<>();
		for (Element strategy : savedStrategies(pair)) {
			// A strategy without a CONFIG attribute gives an empty string.
			configs.add(XmlHelper.getStringAttribute(strategy, "CONFIG", ""));
		}
		return configs;
	}

	private static List<String> names(List<Element> strategies) {
		List<String> names = new ArrayList<>();
		for (Element strategy : strategies) {
			// A strategy whose name has not come back yet gives null, so name comparisons wait for
			// the server.
			names.add(XmlHelper.getStringAttribute(strategy, "NAME", null));
		}
		return names;
	}

	private List<String> columnCodes() {
		// Wrapped so the method can run inside waitFor conditions and failure messages without
		// declaring exceptions.
		try {
			return onEdt(() -> {
				List<String> codes = new ArrayList<>();
				for (int i = 0; i < table(pair).getColumnCount(); i++) {
					codes.add(((RowDataTableColumn) table(pair).getColumnModel().getColumn(i)).columnInfo.getInternalCode());
				}
				return codes;
			});
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
