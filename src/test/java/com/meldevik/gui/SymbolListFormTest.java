/*
 * Checks that a symbol list made with New in the config window's Symbol Lists tab is both listed
 * by the window and stored at the server. The test builds a ConfigWindow on the Swing thread and
 * waits for OK to be enabled, which shows the strategy has loaded. It picks custom lists, opens
 * the SymbolListForm, and fills in a name and symbols. It then confirms the list in two places:
 * the window's combo boxes, and a fresh cache read from the server.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.SymbolListsCacheManager;

/** Symbol lists made with New in the config window's Symbol Lists tab. */
class SymbolListFormTest {

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	/** The config window's list of symbol lists, as it shows them. */
	private static boolean listed(ConfigWindow configWindow, String text) {
		// Searches every combo box and matches only SymbolListInfo items, by their shown text, so
		// entries of other combos never count.
		for (JComboBox<?> combo : all(configWindow, JComboBox.class)) {
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (combo.getItemAt(i) instanceof SymbolListsCacheManager.SymbolListInfo
						&& text.equals(combo.getItemAt(i).toString())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void aListMadeInTheFormIsStoredAndListed() throws Exception {
		ConnectionMaster connectionMaster = Environment.getInstance().getConnectionMaster();
		ConfigWindow configWindow = onEdt(() -> new ConfigWindow(null, true, false, false, false, connectionMaster,
				ConfigWindowManager.ConfigurationType.ALERTS, "form=1&Sh_NHP=on&WN=Lists"));
		try {
			// Once the window has loaded the strategy, the user picks custom lists, then New.
			assertTrue(waitFor(10, () -> button(configWindow, "OK").isEnabled()));
			onEdt(() -> {
				button(configWindow, "Custom Symbol Lists").doClick();
				return null;
			});
			// New opens a modal form, so the click is queued rather than run through onEdt, whose
			// wait would block until the form closed.
			clickLater(button(configWindow, "New"));
			SymbolListForm form = window(SymbolListForm.class);
			assertTrue(waitFor(5, () -> button(form, "OK").isEnabled()));
			onEdt(() -> {
				all(form, JTextField.class).get(0).setText("Form test list");
				// Spaces, a comma and newlines all separate symbols, and case is mixed; four
				// symbols result, upper-cased, hence "[4]" in the listing and the set checked
				// below.
				all(form, JTextArea.class).get(0).setText("aapl MSFT\nIBM, t\n");
				button(form, "OK").doClick();
				return null;
			});
			assertTrue(waitFor(5, () -> listed(configWindow, "Form test list [4]")));

			// Stored: a cache loaded afresh from the server has it.
			SymbolListsCacheManager fresh = new SymbolListsCacheManager(connectionMaster.getListManager());
			onEdt(() -> {
				fresh.refreshFromServer();
				return null;
			});
			// The refresh does not finish at once, so the test waits for the cache to report ready
			// before reading its lists.
			assertTrue(waitFor(5, fresh::getReady));
			SymbolListsCacheManager.SymbolListInfo stored = onEdt(() -> fresh.getSymbolLists().stream()
					.filter(list -> "Form test list".equals(list.getName())).findFirst().get());
			assertEquals(Set.of("AAPL", "MSFT", "IBM", "T"), stored.getSymbols());
		} finally {
			// Disposed in finally so a failed check does not leave the window open for later
			// tests.
			onEdt(() -> {
				configWindow.dispose();
				return null;
			});
		}
	}
}
