package com.meldevik.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

/**
 * Finds the components of the program's windows, runs code on the Swing thread, and builds, reads and
 * closes window pairs as the host does, for the tests.
 */
public final class SwingSearch {
	private SwingSearch() {
	}

	/** Every component of the type under root, menus' items included, in depth-first order. */
	public static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> result = new ArrayList<>();
		if (type.isInstance(root)) {
			result.add(type.cast(root));
		}
		// A JMenu keeps its items in its popup, not among its own components, so getMenuComponents
		// is needed to reach menu items.
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children) {
			result.addAll(all(child, type));
		}
		return result;
	}

	/** The button or menu item with this text. */
	public static AbstractButton button(Component root, String text) {
		// The first match in depth-first order wins. Text is compared exactly, and a button with
		// null text never matches.
		for (AbstractButton button : all(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Waits up to 10 s for a showing window of the type. */
	public static <T extends Window> T window(Class<T> type) {
		T found = showingWithin(10, type, null);
		if (null == found) {
			throw new AssertionError("No " + type.getSimpleName() + " shown");
		}
		return found;
	}

	/** Waits up to 5 s for a showing window of the type that holds a component of the given type (any, for null). */
	public static <T extends Window> T showing(Class<T> type, Class<? extends Component> holding) {
		T found = showingWithin(5, type, holding);
		if (null == found) {
			throw new AssertionError(type.getSimpleName() + (null == holding ? "" : " with " + holding.getSimpleName())
					+ " did not open");
		}
		return found;
	}

	/** Waits up to 10 s for a message box (JOptionPane) to show. */
	public static JOptionPane optionPane() {
		Window found = showingWithin(10, Window.class, JOptionPane.class);
		if (null == found) {
			throw new AssertionError("No message shown");
		}
		// showingWithin only returns a window that holds a JOptionPane, so this list is never
		// empty.
		return all(found, JOptionPane.class).get(0);
	}

	/** Polls for the seconds for a showing window of the type holding a component of the given type (any, for null); null if none came. */
	private static <T extends Window> T showingWithin(double seconds, Class<T> type, Class<? extends Component> holding) {
		AtomicReference<T> found = new AtomicReference<>();
		// The first matching window in Window.getWindows() order wins. The returned flag is
		// ignored, because a null result already means the time ran out.
		StandInFixture.waitFor(seconds, () -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing() && (null == holding || !all(window, holding).isEmpty())) {
					found.set(type.cast(window));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Runs on the Swing thread and waits for the result; what the call throws, a failed assertion too, is thrown here. */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// invokeAndWait throws if called on the Swing thread itself, so this must be called from
		// another thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable ex) {
				failure.set(ex);
			}
		});
		// Errors, failed assertions among them, are rethrown unchanged so the test fails with its
		// own message.
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (null != failure.get()) {
			throw (Exception) failure.get();
		}
		return result.get();
	}

	/** Opens the window's Configure dialog, waits until its catalogue has come, and clicks these buttons in order. */
	public static void configure(PanelPair pair, String... buttons) throws Exception {
		// The dialog is modal. A direct doClick would block until the dialog closed, so the click
		// is queued and this thread goes on to find the window.
		clickLater(button(pair.getPopup(), "Configure..."));
		ConfigWindow config = window(ConfigWindow.class);
		// OK stays disabled until the catalogue has arrived. Buttons clicked before that may not
		// act.
		if (!StandInFixture.waitFor(5, () -> button(config, "OK").isEnabled())) {
			throw new AssertionError("Configure never enabled OK");
		}
		// All the buttons are clicked in one Swing task, in the given order. A missing button ends
		// it with an AssertionError.
		onEdt(() -> {
			for (String text : buttons) {
				button(config, text).doClick();
			}
			return null;
		});
	}

	/** Clicks later on the Swing thread, for a click that opens a modal dialog. */
	public static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The user clicks the row (on the Swing thread). */
	public static void clickRow(RowDataTable table, int viewRow) {
		table.setRowSelectionInterval(viewRow, viewRow);
		Rectangle cell = table.getCellRect(viewRow, 0, true);
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 1, false));
	}

	/** Tells the popup's listeners that it will become visible, as it does when it opens, so it builds its items. */
	public static void firePopupMenuWillBecomeVisible(JPopupMenu popup) {
		// The listeners are called directly. The popup is never shown.
		for (PopupMenuListener listener : popup.getPopupMenuListeners()) {
			listener.popupMenuWillBecomeVisible(new PopupMenuEvent(popup));
		}
	}

	// ---- window pairs ----

	/** On the Swing thread: a new pair, as the host makes it, placed in the frame (its header on top, its window below). */
	public static PanelPair newPairInFrame(JFrame frame) {
		// Must be called on the Swing thread; this method does not switch to it.
		PanelPair pair = TIMain.createPanelPair();
		frame.getContentPane().add(pair.getTopSmall(), BorderLayout.NORTH);
		frame.getContentPane().add(pair.getClient(), BorderLayout.CENTER);
		return pair;
	}

	/** A new pair, as the host makes it, that loads this layout. */
	public static PanelPair pairWithLayout(String layout) throws Exception {
		return onEdt(() -> {
			PanelPair pair = TIMain.createPanelPair();
			pair.loadFromLayout(layout);
			return pair;
		});
	}

	/** A layout of one window of the form type with this strategy. */
	public static String oneWindowLayout(String formType, String config) {
		Document layout = XmlHelper.createEmptyDocument("LAYOUT");
		Element window = XmlHelper.newElement(layout.getDocumentElement(), "WINDOW");
		XmlHelper.setAttribute(window, "FORM_TYPE", formType);
		XmlHelper.setAttribute(window, "CONFIG", config);
		return XmlHelper.toString(layout);
	}

	/** Saves the window's rows to the file as a user does, with Save Contents... and the file chooser; the file's lines. */
	public static List<String> saveContentsTo(PanelPair pair, File file) throws Exception {
		// Queued, because the click opens a modal file chooser.
		clickLater(button(pair.getPopup(), "Save Contents..."));
		JDialog dialog = showing(JDialog.class, JFileChooser.class);
		onEdt(() -> {
			JFileChooser chooser = all(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// The file must not exist or must be empty beforehand. A non-empty file would pass at
		// once, before anything was saved.
		if (!StandInFixture.waitFor(5, () -> file.length() > 0)) {
			throw new AssertionError("Nothing saved to " + file);
		}
		return Files.readAllLines(file.toPath());
	}

	/** On the Swing thread, disposes every showing dialog, then the pairs. */
	public static void disposeDialogsAndPairs(PanelPair... pairs) throws Exception {
		// Dialogs and pairs are closed in one Swing task, dialogs first.
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					window.dispose();
				}
			}
			for (PanelPair pair : pairs) {
				pair.dispose();
			}
			return null;
		});
	}

	/** On the Swing thread, disposes the pair, then its frame. */
	public static void disposePairAndFrame(PanelPair pair, JFrame frame) throws Exception {
		onEdt(() -> {
			pair.dispose();
			frame.dispose();
			return null;
		});
	}

	/** The selector in the pair's header. */
	public static Selector selector(PanelPair pair) {
		return all(pair.getTopSmall(), Selector.class).get(0);
	}

	/** The (first) table of the pair's window. */
	public static RowDataTable table(PanelPair pair) {
		return all(pair.getClient(), RowDataTable.class).get(0);
	}

	/** The table's rows in model order, read on the Swing thread. */
	public static List<RowData> rows(RowDataTable table) {
		try {
			// The copy is taken on the Swing thread, so later table updates don't change the
			// caller's list. Checked exceptions are wrapped so this can be used inside waitFor
			// conditions.
			return onEdt(() -> new ArrayList<>(table.getRowDatas()));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The alert ids of the rows. */
	public static Set<String> ids(List<RowData> rows) {
		// A set, so rows that share an ID count once.
		Set<String> ids = new HashSet<>();
		for (RowData row : rows) {
			ids.add(row.getAsString("ID"));
		}
		return ids;
	}

	/** The model row of the cloud item with this name, or -1. */
	public static int rowOfCloudItem(RowDataTable table, String name) {
		// Reads the table on the caller's thread, in model order. A row without SHORT_DESCRIPTION
		// compares as "" and so never matches a non-empty name.
		for (int i = 0; i < table.getRowDatas().size(); i++) {
			if (name.equals(((RowData) table.getRowDatas().get(i)).getAsString("SHORT_DESCRIPTION", ""))) {
				return i;
			}
		}
		return -1;
	}

	/** The WINDOW element of the layout the pair saves (saved on the Swing thread). */
	public static Element savedWindow(PanelPair pair) {
		try {
			// Wrapped so it can be used inside lambdas.
			return XmlHelper.findElement(XmlHelper.get(onEdt(pair::saveToLayout)), "WINDOW");
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The window's strategy as the pair saves it. */
	public static String savedConfig(PanelPair pair) {
		// Null when the attribute is absent.
		return XmlHelper.getStringAttribute(savedWindow(pair), "CONFIG", null);
	}

	/** The window's type as the pair saves it. */
	public static String savedFormType(PanelPair pair) {
		return XmlHelper.getStringAttribute(savedWindow(pair), "FORM_TYPE", null);
	}

	/** The strategies of the Multi-Strategy window as the pair saves them. */
	public static List<Element> savedStrategies(PanelPair pair) {
		return XmlHelper.getChildElements(XmlHelper.findElement(savedWindow(pair), "STRATEGIES"));
	}

	/** The text with its ampersands escaped, for an XML attribute. */
	public static String escapeAmpersands(String text) {
		// Only & is escaped; <, > and quotes are left as they are.
		return text.replace("&", "&amp;");
	}
}
