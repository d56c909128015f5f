package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static com.meldevik.gui.SwingSearch.all;
import static com.meldevik.gui.SwingSearch.button;
import static com.meldevik.gui.SwingSearch.clickLater;
import static com.meldevik.gui.SwingSearch.onEdt;
import static com.meldevik.gui.SwingSearch.optionPane;
import static com.meldevik.gui.SwingSearch.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

/** Save To Cloud of an Alert window, then Load from Cloud from the selector, as a user does. */
class SaveToCloudTest {

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
	}

	private static String alertLayout(String config) {
		Document layout = XmlHelper.createEmptyDocument("LAYOUT");
		Element window = XmlHelper.newElement(layout.getDocumentElement(), "WINDOW");
		XmlHelper.setAttribute(window, "FORM_TYPE", "ALERT_WINDOW");
		XmlHelper.setAttribute(window, "CONFIG", config);
		return XmlHelper.toString(layout);
	}

	private static Element layoutWindow(PanelPair pair) throws Exception {
		return XmlHelper.findElement(XmlHelper.get(onEdt(pair::saveToLayout)), "WINDOW");
	}

	@Test
	void anAlertWindowSavedToTheCloudLoadsBackWithItsStrategy() throws Exception {
		String name = "Cloud test highs";
		String config = "form=1&Sh_NHP=on&show0=D_Symbol&show1=D_Type&show2=Price&WN=Cloud+highs";
		JFrame frame = new JFrame();
		PanelPair pair = onEdt(() -> {
			PanelPair p = TIMain.createPanelPair();
			frame.getContentPane().add(p.getTopSmall(), BorderLayout.NORTH);
			frame.getContentPane().add(p.getClient(), BorderLayout.CENTER);
			p.loadFromLayout(alertLayout(config));
			return p;
		});
		try {
			clickLater(button(pair.getPopup(), "Save To Cloud..."));
			SaveToCloud save = window(SaveToCloud.class);
			onEdt(() -> {
				all(save, JTextField.class).get(0).setText(name);
				button(save, "Save").doClick();
				return null;
			});
			JOptionPane saved = optionPane();
			assertEquals("Saved to the cloud.", saved.getMessage());
			onEdt(() -> {
				button(saved, "OK").doClick();
				return null;
			});

			// Another strategy in the window, then the saved one from the cloud.
			onEdt(() -> {
				pair.loadFromLayout(alertLayout("form=1&Sh_NLP=on&show0=D_Symbol&WN=Lows"));
				return null;
			});
			clickLater(button(all(pair.getTopSmall(), Selector.class).get(0), "Load from Cloud"));
			LoadFromCloud load = window(LoadFromCloud.class);
			RowDataTable table = all(load, RowDataTable.class).get(0);
			assertTrue(waitFor(5, () -> row(table, name) >= 0));
			// The icon sent with the window gives its type.
			assertEquals("Alert Window", ((RowData) table.getRowDatas().get(row(table, name))).getAsString("FILE_TYPE", ""));
			onEdt(() -> {
				// The user clicks the row, then Load.
				int viewRow = table.convertRowIndexToView(row(table, name));
				table.setRowSelectionInterval(viewRow, viewRow);
				Rectangle cell = table.getCellRect(viewRow, 0, true);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 1, false));
				button(load, "Load").doClick();
				return null;
			});
			assertTrue(waitFor(5, () -> !load.isShowing()));
			Element loaded = layoutWindow(pair);
			assertEquals("ALERT_WINDOW", XmlHelper.getStringAttribute(loaded, "FORM_TYPE", null));
			assertEquals(config, XmlHelper.getStringAttribute(loaded, "CONFIG", null));
		} finally {
			onEdt(() -> {
				pair.dispose();
				frame.dispose();
				return null;
			});
		}
	}

	/** The model row of the cloud item with this name, or -1. */
	private static int row(RowDataTable table, String name) {
		for (int i = 0; i < table.getRowDatas().size(); i++) {
			if (name.equals(((RowData) table.getRowDatas().get(i)).getAsString("SHORT_DESCRIPTION", ""))) {
				return i;
			}
		}
		return -1;
	}
}
