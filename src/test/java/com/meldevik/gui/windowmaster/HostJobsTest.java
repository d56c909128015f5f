/*
 * Checks what a host application does with a window pair. Before each test a fresh WindowMaster is
 * built on the event thread, placed in a visible 900 by 600 frame, and disposed with the frame
 * afterwards. Tests load layouts of several window types and then check the Connection menu
 * against the account state the server reports, window name events, symbol linking on double
 * click, host popup items, save and restore round trips, status icons after disposal, and the type
 * selector. Swing is touched only through onEdt, while waits poll from the test thread.
 */
package com.meldevik.gui.windowmaster;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.disposePairAndFrame;
import static com.meldevik.gui.SwingSearch.firePopupMenuWillBecomeVisible;
import static com.meldevik.gui.SwingSearch.newPairInFrame;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.optionPane;
import static com.meldevik.gui.SwingSearch.savedFormType;
import static com.meldevik.gui.SwingSearch.selector;
import static com.meldevik.gui.SwingSearch.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConnectionBase;
import com.meldevik.data.LoginManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.gui.MultiStrategy;
import com.meldevik.gui.StatusIcon;
import com.meldevik.gui.StatusIconShared;
import com.meldevik.gui.WelcomePanel;
import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TcpIpConnectionFactory;
import com.meldevik.util.RowDataTable;

import standin.StandIn;

/** What the host does with a window pair, on the pair that TIMain.createPanelPair gives, against the stand-in. */
class HostJobsTest {
	/**
	 * Alert layout with & already written as &amp; for the attribute; its window name is Movers.
	 */
	private static final String ALERT = "<WINDOW FORM_TYPE='ALERT_WINDOW' CONFIG='form=1&amp;Sh_NHP=on&amp;Sh_NLP=on"
			+ "&amp;Sh_RUN=on&amp;Sh_DRP=on&amp;show0=D_Symbol&amp;show1=D_Type&amp;show2=Price&amp;WN=Movers'/>";
	/**
	 * Top list layout whose COLORS block is passed along unchanged.
	 */
	private static final String TOP_LIST = "<WINDOW FORM_TYPE='TOP_LIST_WINDOW' CONFIG='form=1&amp;sort=MaxRV&amp;count=10"
			+ "&amp;show0=D_Symbol&amp;show1=Price&amp;show2=RV&amp;WN=Volume'>"
			+ "<COLORS><COLORS><ROW VALUE='0' AT='-16777216'/></COLORS></COLORS></WINDOW>";
	/**
	 * Multi-Strategy layout named Two kinds with two strategies; its columns include StrategyName.
	 */
	private static final String MULTI = "<WINDOW FORM_TYPE='MULTI_STRATEGY_WINDOW' WINDOW_NAME='Two kinds'"
			+ " COLUMN_CONFIG='&amp;show0=Price&amp;show1=D_Symbol&amp;show2=StrategyName&amp;show3='><STRATEGIES>"
			+ "<STRATEGY NAME='Highs' CONFIG='Sh_NHP=on&amp;WN=Highs'/><STRATEGY NAME='Lows' CONFIG='Sh_NLP=on&amp;WN=Lows'/>"
			+ "</STRATEGIES></WINDOW>";
	/**
	 * Selector button labels, paired by index with formTypes in selectorSwitchesTheWindowType.
	 */
	private static final String[] TYPES = { "Alert Window", "Top List Window", "Multi-Strategy Window",
			"CompareCount Window", "Welcome Screen" };
	/**
	 * Shared by every test in the class, so any account state a test changes must be put back.
	 */
	private static StandIn standIn;
	private final JFrame frame = new JFrame();
	private WindowMaster pair;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = StandInFixture.start();
		// The look and feel is set once, before any pair is created.
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
	}

	/** The host's part: a new pair, placed in its frame. */
	@BeforeEach
	void createPair() throws Exception {
		pair = onEdt(() -> {
			WindowMaster created = (WindowMaster) newPairInFrame(frame);
			frame.setSize(900, 600);
			frame.setVisible(true);
			return created;
		});
	}

	@AfterEach
	void closeFrame() throws Exception {
		disposePairAndFrame(pair, frame);
	}

	@Test
	void accountStatusShowsInTheConnectionMenu() throws Exception {
		load(ALERT);
		JMenu connection = (JMenu) button(pair.getPopup(), "Connection");
		// The label first reflects the account state the server starts with.
		assertEquals("Reset Connection (RequirePayment)", resetLabel(connection));
		LoginManager loginManager = Environment.getInstance().getConnectionMaster().getLoginManager();
		standIn.setAccountState("good");
		try {
			// Waits for the status change to reach the client before reading the label again.
			assertTrue(waitFor(5, () -> LoginManager.AccountStatus.Good == loginManager.getAccountStatus()));
			assertEquals("Reset Connection", resetLabel(connection));
		} finally {
			// Restored even if an assertion fails, because later tests share the server.
			standIn.setAccountState("require payment");
		}
		// Waits for the restored state to arrive so the next test starts from it.
		assertTrue(waitFor(5, () -> LoginManager.AccountStatus.RequirePayment == loginManager.getAccountStatus()));
	}

	@Test
	void aNewPairShowsTheWelcomeWindow() throws Exception {
		assertEquals("Welcome Screen", pair.getWindowName());
		assertEquals(1, all(pair.getClient(), WelcomePanel.class).size());
		assertEquals("WELCOME_SCREEN", savedFormType(pair));
		onEdt(() -> {
			assertEquals("Welcome Screen", selector(pair).getSelectedItem());
			// The current type's own button is disabled.
			assertFalse(button(selector(pair), "Welcome Screen").isEnabled());
			return null;
		});
	}

	@Test
	void windowNameFollowsLoadsAndRenames() throws Exception {
		List<String> told = new CopyOnWriteArrayList<>();
		// Records every windowName change; the list can be written from the event thread while the
		// test thread reads it.
		pair.addPropertyChangeListener(event -> {
			if ("windowName".equals(event.getPropertyName())) {
				told.add((String) event.getNewValue());
			}
		});
		load(ALERT);
		// Polled, since both the name and its event arrive after the load.
		assertTrue(waitFor(5, () -> "Movers".equals(pair.getWindowName()) && told.get(told.size() - 1).equals("Movers")));
		load(MULTI);
		// The Multi-Strategy name comes from the WINDOW_NAME attribute and is checked without
		// waiting.
		assertEquals("Two kinds", pair.getWindowName());
		assertEquals("Two kinds", told.get(told.size() - 1));

		// The user renames the Multi-Strategy window.
		clickLater(button(pair.getPopup(), "Window Name..."));
		JOptionPane input = optionPane();
		onEdt(() -> {
			all(input, JTextField.class).get(0).setText("Renamed");
			button(input, "OK").doClick();
			return null;
		});
		// The name is set before the listeners are told, so the wait is for both.
		assertTrue(waitFor(5, () -> "Renamed".equals(pair.getWindowName()) && told.get(told.size() - 1).equals("Renamed")));
		assertEquals("Renamed", told.get(told.size() - 1));
	}

	@Test
	void doubleClickOnARowLinksItsSymbol() throws Exception {
		List<String> linked = new CopyOnWriteArrayList<>();
		// Receives each symbol the window links.
		pair.setSymbolLinkingListener(linked::add);
		for (String window : new String[] { ALERT, TOP_LIST, MULTI }) {
			RowDataTable table = withRows(window);
			String symbol = onEdt(() -> {
				// Selects the first row, then dispatches a synthesized double click with button 1
				// inside cell 0,0.
				table.setRowSelectionInterval(0, 0);
				table.dispatchEvent(mouse(table, MouseEvent.MOUSE_CLICKED, 0, 2, false));
				// Read in the same event-thread step as the click, so the row order cannot change
				// between them.
				return symbolAt(table, 0);
			});
			assertEquals(symbol, linked.get(linked.size() - 1), window);
		}
	}

	@Test
	void hostAddsItsItemsWhenAWindowsPopupOpens() throws Exception {
		AtomicReference<String> asked = new AtomicReference<>();
		// Adds a host item to the popup and records the id the window passes, which is compared
		// below with the clicked row's symbol.
		pair.setPopupListener((popup, windowId) -> {
			asked.set(windowId);
			popup.add(new JMenuItem("Host item"));
		});
		for (String window : new String[] { ALERT, TOP_LIST, MULTI }) {
			RowDataTable table = withRows(window);
			// A right-click on the first row opens the window's popup.
			String symbol = onEdt(() -> {
				// A right-button press flagged as popup trigger at cell 0,0.
				table.dispatchEvent(mouse(table, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, 1, true));
				return symbolAt(table, 0);
			});
			JPopupMenu popup = pair.getPopup();
			assertTrue(waitFor(5, popup::isShowing), window);
			assertEquals(symbol, asked.get(), window);
			onEdt(() -> {
				assertTrue(button(popup, "Host item").isVisible());
				// Hidden before the next window type is loaded.
				popup.setVisible(false);
				return null;
			});
		}
	}

	@Test
	void everyWindowTypeSavesAndRestores() throws Exception {
		for (String window : new String[] { ALERT, TOP_LIST, MULTI, "<WINDOW FORM_TYPE='COMPARE_COUNT_WINDOW'/>",
				"<WINDOW FORM_TYPE='WELCOME_SCREEN'/>" }) {
			load(window);
			// Saved once the window has its columns from the server.
			for (RowDataTable table : all(pair.getClient(), RowDataTable.class)) {
				assertTrue(waitFor(5, () -> table.getColumnCount() > 0));
			}
			String saved = onEdt(pair::saveToLayout);
			WindowMaster restored = onEdt(() -> new WindowMaster(saved));
			try {
				// The restored window saves the same layout once its own columns have come.
				assertTrue(waitFor(5, () -> {
					try {
						return saved.equals(onEdt(restored::saveToLayout));
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
				}), saved);
			} finally {
				onEdt(() -> {
					// The restored window is in no frame, so it is disposed here on its own.
					restored.dispose();
					return null;
				});
			}
		}
	}

	@Test
	void disposeTearsDownTheWindowAndItsStatusIcon() throws Exception {
		StatusIconShared shared = StatusIconShared.getInstance();
		// Waits for a live connection before any icons are collected.
		assertTrue(waitFor(8, () -> StatusIconShared.Status.Green == shared.getStatus()));
		// Each choice in the selector disposes the window before it; the last one goes with the pair.
		List<StatusIcon> icons = new ArrayList<>();
		// The current window's icon is recorded before each of the five clicks, and once more
		// after the loop, six icons in all.
		for (String type : TYPES) {
			icons.add(all(pair.getTopSmall(), StatusIcon.class).get(0));
			onEdt(() -> {
				button(selector(pair), type).doClick();
				return null;
			});
		}
		icons.add(all(pair.getTopSmall(), StatusIcon.class).get(0));
		onEdt(() -> {
			pair.dispose();
			return null;
		});
		// Disposing the pair empties both its panels.
		assertEquals(0, pair.getTopSmall().getComponentCount());
		assertEquals(0, pair.getClient().getComponentCount());

		// The connection is lost: a live status icon turns red, those torn down no longer follow.
		StatusIcon live = onEdt(StatusIcon::new);
		ConnectionBase connection = Environment.getInstance().getConnectionMaster().getConnectionBase();
		IConnectionFactory working = connection.getConnectionFactory();
		int deadPort;
		// Binds port 0 for a free loopback port and closes the socket at once, so nothing listens
		// there and connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = socket.getLocalPort();
		}
		try {
			// Points the shared connection at the dead port so the connection is lost.
			connection.setConnectionFactory(new TcpIpConnectionFactory(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), deadPort)));
			// A new icon must turn red, while every torn-down icon must stay as it was.
			assertTrue(waitFor(5, () -> red(live)));
			for (StatusIcon icon : icons) {
				assertFalse(red(icon));
			}
		} finally {
			// Puts back the working factory; the green wait below lets later tests start
			// connected.
			connection.setConnectionFactory(working);
			live.dispose();
		}
		assertTrue(waitFor(8, () -> StatusIconShared.Status.Green == shared.getStatus()));
	}

	@Test
	void selectorSwitchesTheWindowType() throws Exception {
		// Expected saved form types, in the same order as TYPES.
		String[] formTypes = { "ALERT_WINDOW", "TOP_LIST_WINDOW", "MULTI_STRATEGY_WINDOW", "COMPARE_COUNT_WINDOW",
				"WELCOME_SCREEN" };
		for (int i = 0; i < TYPES.length; i++) {
			String type = TYPES[i];
			onEdt(() -> {
				button(selector(pair), type).doClick();
				// The new window's own selector shows its type as the one not to choose again.
				assertFalse(button(selector(pair), type).isEnabled());
				return null;
			});
			// The saved form type must follow each switch.
			assertEquals(formTypes[i], savedFormType(pair));
		}
	}

	// ---- helpers ----

	private void load(String window) throws Exception {
		onEdt(() -> {
			// Wraps the one window in a LAYOUT element.
			pair.loadFromLayout("<LAYOUT>" + window + "</LAYOUT>");
			return null;
		});
	}

	/** Loads the window and waits for rows; the Multi-Strategy window shows its last two hours of history. */
	private RowDataTable withRows(String window) throws Exception {
		load(window);
		RowDataTable table = table(pair);
		// The Multi-Strategy window shows rows only once it is given a history time frame.
		if (MULTI.equals(window)) {
			assertTrue(waitFor(5, () -> table.getColumnCount() > 0));
			onEdt(() -> {
				// What History, Time Frame... does for the last two hours (history starts at the later time).
				MultiStrategy multiStrategy = all(pair.getClient(), MultiStrategy.class).get(0);
				multiStrategy.getNumberSelectedStrategies();
				// now first and two hours back second, 7,200,000 ms.
				multiStrategy.setConfigHistory(new Date(), new Date(System.currentTimeMillis() - 7200000));
				return null;
			});
		}
		// window is the failure message.
		assertTrue(waitFor(5, () -> table.getRowCount() > 0), window);
		return table;
	}

	private static MouseEvent mouse(RowDataTable table, int id, int modifiers, int clicks, boolean popupTrigger) {
		// Cell 0,0 with its spacing; the event lands one pixel inside its top-left corner.
		Rectangle cell = table.getCellRect(0, 0, true);
		// Button 3 for a popup trigger, button 1 otherwise.
		return new MouseEvent(table, id, System.currentTimeMillis(), modifiers, cell.x + 1, cell.y + 1, clicks,
				popupTrigger, popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
	}

	private static String symbolAt(RowDataTable table, int viewRow) {
		RowData row = table.getRowDatas().get(table.convertRowIndexToModel(viewRow));
		// Accepts the symbol under either key casing, and null when neither key is present.
		return row.getAsString("SYMBOL", row.getAsString("symbol", null));
	}

	/** The first item of the Connection menu, as it reads when the menu opens. */
	private static String resetLabel(JMenu connection) throws Exception {
		return onEdt(() -> {
			// The menu fills in its label only when it is about to open.
			firePopupMenuWillBecomeVisible(connection.getPopupMenu());
			return connection.getItem(0).getText();
		});
	}

	private static boolean red(StatusIcon icon) {
		// An icon counts as red when its image description ends in deadConnection.gif.
		return ((ImageIcon) icon.getIcon()).getDescription().endsWith("deadConnection.gif");
	}
}
