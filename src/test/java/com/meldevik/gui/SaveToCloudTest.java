/*
 * Runs a round trip through the cloud as a user would. An Alert window loaded from a one-window
 * layout is saved with Save To Cloud under a name, replaced by another strategy, then brought back
 * with Load from Cloud from the selector. The dialogs are found with window() and optionPane()
 * after clickLater, and their fields and buttons are used on the event thread. The pair's saved
 * layout must then show the restored FORM_TYPE and CONFIG.
 */
package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.clickRow;
import static com.meldevik.gui.SwingSearch.disposePairAndFrame;
import static com.meldevik.gui.SwingSearch.newPairInFrame;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.oneWindowLayout;
import static com.meldevik.gui.SwingSearch.optionPane;
import static com.meldevik.gui.SwingSearch.rowOfCloudItem;
import static com.meldevik.gui.SwingSearch.savedWindow;
import static com.meldevik.gui.SwingSearch.selector;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

/** Save To Cloud of an Alert window, then Load from Cloud from the selector, as a user does. */
class SaveToCloudTest {

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	@Test
	void anAlertWindowSavedToTheCloudLoadsBackWithItsStrategy() throws Exception {
		// The name is how the saved item is found again in the Load from Cloud table.
		String name = "Cloud test highs";
		String config = "form=1&Sh_NHP=on&show0=D_Symbol&show1=D_Type&show2=Price&WN=Cloud+highs";
		JFrame frame = new JFrame();
		PanelPair pair = onEdt(() -> {
			PanelPair p = newPairInFrame(frame);
			p.loadFromLayout(oneWindowLayout("ALERT_WINDOW", config));
			return p;
		});
		try {
			// clickLater lets the dialog open while the test thread goes on to find it with
			// window().
			clickLater(button(pair.getPopup(), "Save To Cloud..."));
			SaveToCloud save = window(SaveToCloud.class);
			onEdt(() -> {
				all(save, JTextField.class).get(0).setText(name);
				button(save, "Save").doClick();
				return null;
			});
			JOptionPane saved = optionPane();
			// The message confirms the save before the window is given another strategy.
			assertEquals("Saved to the cloud.", saved.getMessage());
			onEdt(() -> {
				button(saved, "OK").doClick();
				return null;
			});

			// Another strategy in the window, then the saved one from the cloud.
			onEdt(() -> {
				// A different config replaces the window, so the final CONFIG check can only pass
				// if the load restores the saved config.
				pair.loadFromLayout(oneWindowLayout("ALERT_WINDOW", "form=1&Sh_NLP=on&show0=D_Symbol&WN=Lows"));
				return null;
			});
			clickLater(button(selector(pair), "Load from Cloud"));
			LoadFromCloud load = window(LoadFromCloud.class);
			RowDataTable table = all(load, RowDataTable.class).get(0);
			// The table fills after the server answers, so the test waits for the named row to
			// appear.
			assertTrue(waitFor(5, () -> rowOfCloudItem(table, name) >= 0));
			// The icon sent with the window gives its type.
			assertEquals("Alert Window", ((RowData) table.getRowDatas().get(rowOfCloudItem(table, name))).getAsString("FILE_TYPE", ""));
			onEdt(() -> {
				// The user clicks the row, then Load.
				clickRow(table, table.convertRowIndexToView(rowOfCloudItem(table, name)));
				button(load, "Load").doClick();
				return null;
			});
			// The dialog closes once the load is done, and the layout is read only after that.
			assertTrue(waitFor(5, () -> !load.isShowing()));
			Element loaded = savedWindow(pair);
			assertEquals("ALERT_WINDOW", XmlHelper.getStringAttribute(loaded, "FORM_TYPE", null));
			assertEquals(config, XmlHelper.getStringAttribute(loaded, "CONFIG", null));
		} finally {
			disposePairAndFrame(pair, frame);
		}
	}
}
