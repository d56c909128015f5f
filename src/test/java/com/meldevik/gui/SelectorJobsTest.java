/*
 * Covers the jobs reached from a pair's header selector and popup. These are loading, filtering,
 * sharing, revoking, deleting and importing cloud items; loading preset strategies sent by the
 * server; switching the Connection menu between TCP/IP and HTTPS; and following the Welcome page's
 * links. Each test gets a fresh pair in its own frame, built on the event thread before it and
 * disposed after it. StandIn is started once, and its sign-in counter shows when the client has
 * connected again. Swing is read and changed inside onEdt, dialogs are opened with clickLater and
 * found with window() or optionPane(), and changes that depend on the server are polled with
 * waitFor.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.clickRow;
import static com.meldevik.gui.SwingSearch.disposePairAndFrame;
import static com.meldevik.gui.SwingSearch.firePopupMenuWillBecomeVisible;
import static com.meldevik.gui.SwingSearch.newPairInFrame;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.optionPane;
import static com.meldevik.gui.SwingSearch.rowOfCloudItem;
import static com.meldevik.gui.SwingSearch.savedConfig;
import static com.meldevik.gui.SwingSearch.savedFormType;
import static com.meldevik.gui.SwingSearch.selector;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.external.PanelPair;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import standin.StandIn;

/** The header's selector, the Connection menu and the Welcome window, on the pair TIMain.createPanelPair gives. */
class SelectorJobsTest {
	private static StandIn standIn;
	/**
	 * An instance field, and JUnit makes a new test instance for each test, so no frame is shared
	 * between tests.
	 */
	private final JFrame frame = new JFrame();
	private PanelPair pair;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = StandInFixture.start();
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
	}

	@BeforeEach
	void createPair() throws Exception {
		pair = onEdt(() -> newPairInFrame(frame));
	}

	@AfterEach
	void closeFrame() throws Exception {
		disposePairAndFrame(pair, frame);
	}

	@Test
	void loadFromCloudFiltersSharesRevokesDeletesAndImports() throws Exception {
		// The item is saved straight through the send manager rather than through a dialog, and
		// its share code is kept to compare with Share and to try after sharing is revoked.
		String code = saveToCloud("Quick movers");

		LoadFromCloud dialog = openLoadFromCloud();
		RowDataTable table = all(dialog, RowDataTable.class).get(0);
		// Both the saved item and the server's "New highs over $5" must be listed before the
		// filter narrows the table.
		assertTrue(waitFor(5, () -> rowOfCloudItem(table, "Quick movers") >= 0 && rowOfCloudItem(table, "New highs over $5") >= 0));
		// The table takes its rows on the Swing thread, so each check comes in a later turn.
		JComboBox<?> type = all(dialog, JComboBox.class).get(0);
		onEdt(() -> {
			all(dialog, JTextField.class).get(0).setText("quick");
			return null;
		});
		// The text "quick" leaves one row, which is chosen before the type switches to Alerts.
		onEdt(() -> {
			assertEquals(1, table.getRowCount());
			clickRow(table, 0);
			type.setSelectedItem(LoadFromCloud.CloudItemType.Alerts);
			return null;
		});
		onEdt(() -> {
			assertEquals(0, table.getRowCount());
			// The chosen row is filtered out, so there is nothing left to load.
			assertFalse(button(dialog, "Load").isEnabled());
			// Switching to TopList brings the saved top list back as the only row.
			type.setSelectedItem(LoadFromCloud.CloudItemType.TopList);
			return null;
		});
		onEdt(() -> {
			assertEquals(1, table.getRowCount());
			clickRow(table, 0);
			return null;
		});
		// Share opens a CollaborateForm whose text area must show the code that saveToCloud
		// returned.
		clickLater(button(dialog, "Share"));
		CollaborateForm share = window(CollaborateForm.class);
		onEdt(() -> {
			assertEquals(code, all(share, JTextArea.class).get(0).getText());
			button(share, "Close").doClick();
			// After Revoke Sharing, both sharing buttons are disabled; Delete then removes the row
			// and disables itself.
			button(dialog, "Revoke Sharing").doClick();
			assertFalse(button(dialog, "Share").isEnabled());
			assertFalse(button(dialog, "Revoke Sharing").isEnabled());
			button(dialog, "Delete").doClick();
			assertEquals(-1, rowOfCloudItem(table, "Quick movers"));
			assertFalse(button(dialog, "Delete").isEnabled());
			// A shared top list, imported by its code.
			all(dialog, JTextField.class).get(1).setText("GAINERS");
			return null;
		});
		onEdt(() -> {
			// With the code GAINERS in the second field, Load must open the shared top list as a
			// TOP_LIST_WINDOW whose name starts with Gainers.
			button(dialog, "Load").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> "TOP_LIST_WINDOW".equals(savedFormType(pair)) && pair.getWindowName().startsWith("Gainers")));

		LoadFromCloud again = openLoadFromCloud();
		RowDataTable list = all(again, RowDataTable.class).get(0);
		assertTrue(waitFor(5, () -> rowOfCloudItem(list, "New highs over $5") >= 0));
		// The deleted item is still absent when the dialog opens again.
		assertEquals(-1, rowOfCloudItem(list, "Quick movers"));
		// The revoked code imports nothing, and the window stays as it was.
		onEdt(() -> {
			all(again, JTextField.class).get(1).setText(code);
			return null;
		});
		// clickLater, because the refused load shows a message that optionPane() then finds.
		clickLater(button(again, "Load"));
		JOptionPane refused = optionPane();
		assertEquals("Unable to load this item.", refused.getMessage());
		onEdt(() -> {
			button(refused, "OK").doClick();
			return null;
		});
		// Dismissing the message closes the dialog, and the window keeps the top list loaded
		// earlier.
		assertTrue(waitFor(5, () -> !again.isShowing()));
		assertEquals("TOP_LIST_WINDOW", savedFormType(pair));
	}

	@Test
	void presetStrategiesFromTheServerLoadIntoTheWindow() throws Exception {
		onEdt(() -> {
			button(selector(pair), "Alert Window").doClick();
			return null;
		});
		// After Alert Window is chosen, the selector's popup is polled until the server's preset
		// appears in it.
		assertTrue(waitFor(5, () -> hasPreset("New highs over $5")));
		onEdt(() -> {
			button(selector(pair), "New highs over $5").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> "New highs".equals(pair.getWindowName())));
		// The preset's config must begin with its strategy and may carry more parameters after it;
		// the config is the failure message.
		assertTrue(savedConfig(pair).startsWith("form=1&Sh_NHP=on&MinPrice=5&"), savedConfig(pair));

		// Refresh Settings asks again; the menu is rebuilt from the new answer when it next opens.
		AbstractButton refresh = onEdt(() -> button(selector(pair), "Refresh Settings"));
		onEdt(() -> {
			refresh.doClick();
			return null;
		});
		// Refresh counts as done when "Running down" appears and the popup has been rebuilt, seen
		// as Refresh Settings now being a different button object.
		assertTrue(waitFor(5, () -> hasPreset("Running down") && refresh != button(selector(pair), "Refresh Settings")));

		onEdt(() -> {
			button(selector(pair), "Top List Window").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> hasPreset("Biggest gainers")));
		onEdt(() -> {
			button(selector(pair), "Biggest gainers").doClick();
			return null;
		});
		assertTrue(waitFor(5, () -> pair.getWindowName().startsWith("Gainers")));
		// The top list preset brings its own sort, checked as sort=MaxFCD.
		assertTrue(savedConfig(pair).contains("sort=MaxFCD"), savedConfig(pair));
	}

	@Test
	void connectionMenuSwitchesToHttpsAndBack() throws Exception {
		onEdt(() -> {
			button(selector(pair), "Alert Window").doClick();
			return null;
		});
		// The items are looked up once; opened() fires the popup's will-become-visible event
		// before each read, so isSelected is read as the open menu shows it.
		JMenu connection = (JMenu) button(pair.getPopup(), "Connection");
		AbstractButton tcpIp = button(connection, "TCP/IP");
		AbstractButton https = button(connection, "HTTPS");
		AbstractButton auto = button(connection, "Auto-detect");
		opened(connection);
		assertTrue(tcpIp.isSelected());
		assertTrue(auto.isSelected());
		try {
			// Without Auto-detect only the chosen transport is tried, so each sign-in below came over it.
			click(auto);
			signInAfter(https);
			opened(connection);
			assertTrue(https.isSelected());
			assertFalse(tcpIp.isSelected());
			// The menu's first item must also lead to a new sign-in when clicked.
			signInAfter(connection.getItem(0));
			signInAfter(tcpIp);
		} finally {
			// finally restores TCP/IP and Auto-detect if the test left them changed, so later
			// tests connect as usual.
			opened(connection);
			if (!tcpIp.isSelected()) {
				signInAfter(tcpIp);
			}
			if (!auto.isSelected()) {
				click(auto);
			}
		}
		StatusIcon icon = all(pair.getTopSmall(), StatusIcon.class).get(0);
		// The test ends by waiting for the StatusIcon's icon description to end with
		// sineWaveGreen.gif.
		assertTrue(waitFor(8, () -> ((ImageIcon) icon.getIcon()).getDescription().endsWith("sineWaveGreen.gif")));
	}

	@Test
	void welcomePageComesOverHttpAndItsLinksOpenWindows() throws Exception {
		// Maps each link's first part, before any /, to the form type it must open; e.g.
		// tipro:cloud opens an ALERT_WINDOW and the plain welcome2.html opens another
		// WELCOME_SCREEN.
		Map<String, String> formTypes = Map.of("tipro:alert", "ALERT_WINDOW", "tipro:toplist", "TOP_LIST_WINDOW",
				"tipro:multistrategy", "MULTI_STRATEGY_WINDOW", "tipro:comparecount", "COMPARE_COUNT_WINDOW",
				"tipro:cloud", "ALERT_WINDOW", "welcome2.html", "WELCOME_SCREEN");
		JEditorPane welcome = welcomePage();
		List<String> links = onEdt(() -> {
			List<String> hrefs = new ArrayList<>();
			// Collects the HREF of every anchor in the page's HTML document, on the event thread.
			for (HTMLDocument.Iterator a = ((HTMLDocument) welcome.getDocument()).getIterator(HTML.Tag.A);
					a.isValid(); a.next()) {
				hrefs.add((String) a.getAttributes().getAttribute(HTML.Attribute.HREF));
			}
			return hrefs;
		});
		// Opening a web browser (tipro:link/...) is the desktop's part, which this machine has none of.
		links.removeIf(href -> href.startsWith("tipro:link/"));
		// The set of link prefixes must equal the map's keys exactly, so a new or missing kind of
		// link fails here.
		assertEquals(formTypes.keySet(), links.stream().map(href -> href.split("/")[0]).collect(Collectors.toSet()));
		for (String href : links) {
			// Each link is followed from a freshly opened Welcome Screen, because following a link
			// changes the window.
			onEdt(() -> {
				button(selector(pair), "Welcome Screen").doClick();
				return null;
			});
			JEditorPane page = welcomePage();
			onEdt(() -> {
				// A built ACTIVATED event with a null URL and the href as its description.
				page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, href));
				return null;
			});
			String expected = formTypes.get(href.split("/")[0]);
			assertTrue(waitFor(5, () -> expected.equals(savedFormType(pair))), href);
		}
		// The last link was the plain one, to the second page.
		JEditorPane second = all(pair.getClient(), JEditorPane.class).get(0);
		// This relies on welcome2.html being the page's last link, as the assertion below checks.
		assertTrue(waitFor(5, () -> text(second).contains("About these windows")));
		assertEquals("welcome2.html", links.get(links.size() - 1));
	}

	// ---- helpers ----

	/** Whether the selector's popup, as it opens, offers this preset. */
	private boolean hasPreset(String name) {
		try {
			// The will-become-visible event is fired first so the popup is built as it would be
			// when opened, then an item with exactly that text is looked for; exceptions are
			// wrapped so this can sit inside a waitFor condition.
			return onEdt(() -> {
				JPopupMenu popup = selector(pair).getPopupMenu();
				firePopupMenuWillBecomeVisible(popup);
				return all(popup, AbstractButton.class).stream().anyMatch(item -> name.equals(item.getText()));
			});
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The welcome page once it has come from the server. */
	private JEditorPane welcomePage() {
		JEditorPane page = all(pair.getClient(), JEditorPane.class).get(0);
		// The page counts as arrived once its text holds an anchor.
		assertTrue(waitFor(5, () -> text(page).contains("<a ")));
		return page;
	}

	private static String text(JEditorPane page) {
		try {
			return onEdt(page::getText);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A top list saved to the cloud, as Save To Cloud does; its share code. */
	private static String saveToCloud(String name) throws Exception {
		// Sends cloud_save with a top list layout, completes the future with the reply body, waits
		// at most 5 seconds for it, and reads CODE from its SAVED element.
		CompletableFuture<byte[]> reply = new CompletableFuture<>();
		Environment.getInstance().getConnectionMaster().getSendManager().sendMessage(TalkWithServer.createMessage(
				"command", "cloud_save", "name", name, "icon", "TOP_LIST", "layout",
				"<LAYOUT><WINDOW FORM_TYPE='TOP_LIST_WINDOW' CONFIG='form=1&amp;sort=MaxRV&amp;WN=Movers'>"
						+ "<COLORS><COLORS><ROW VALUE='0' AT='-16777216'/></COLORS></COLORS></WINDOW></LAYOUT>"),
				(body, clientId) -> reply.complete(body));
		return XmlHelper.getStringAttribute(XmlHelper.findElement(XmlHelper.get(reply.get(5, TimeUnit.SECONDS)), "SAVED"),
				"CODE", null);
	}

	private LoadFromCloud openLoadFromCloud() {
		// clickLater returns before the dialog opens, and window() then finds it.
		clickLater(button(selector(pair), "Load from Cloud"));
		return window(LoadFromCloud.class);
	}

	/** The Connection menu as it shows when it opens. */
	private static void opened(JMenu connection) throws Exception {
		onEdt(() -> {
			firePopupMenuWillBecomeVisible(connection.getPopupMenu());
			return null;
		});
	}

	private static void click(AbstractButton item) throws Exception {
		onEdt(() -> {
			item.doClick();
			return null;
		});
	}

	/** Clicks the item and waits for the client to sign in again. */
	private static void signInAfter(AbstractButton item) throws Exception {
		// The count is read before the click, so only a new sign-in ends the wait; the item's text
		// is the failure message.
		int signIns = standIn.getSignInCount();
		click(item);
		assertTrue(waitFor(10, () -> standIn.getSignInCount() > signIns), item.getText());
	}
}
