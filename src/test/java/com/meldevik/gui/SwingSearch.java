package com.meldevik.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.meldevik.StandInFixture;

/** Finds the components of the program's windows and runs code on the Swing thread, for the tests. */
public final class SwingSearch {
	private SwingSearch() {
	}

	/** Every component of the type under root, menus' items included, in depth-first order. */
	public static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> result = new ArrayList<>();
		if (type.isInstance(root)) {
			result.add(type.cast(root));
		}
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children) {
			result.addAll(all(child, type));
		}
		return result;
	}

	/** The button or menu item with this text. */
	public static AbstractButton button(Component root, String text) {
		for (AbstractButton button : all(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Waits up to 10 s for a showing window of the type. */
	public static <T extends Window> T window(Class<T> type) {
		AtomicReference<T> found = new AtomicReference<>();
		StandInFixture.waitFor(10, () -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					found.set(type.cast(window));
					return true;
				}
			}
			return false;
		});
		if (null == found.get()) {
			throw new AssertionError("No " + type.getSimpleName() + " shown");
		}
		return found.get();
	}

	/** Waits up to 10 s for a message box (JOptionPane) to show. */
	public static JOptionPane optionPane() {
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		StandInFixture.waitFor(10, () -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && !all(window, JOptionPane.class).isEmpty()) {
					found.set(all(window, JOptionPane.class).get(0));
					return true;
				}
			}
			return false;
		});
		if (null == found.get()) {
			throw new AssertionError("No message shown");
		}
		return found.get();
	}

	/** Runs on the Swing thread and waits for the result. */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (null != failure.get()) {
			throw failure.get();
		}
		return result.get();
	}

	/** Clicks later on the Swing thread, for a click that opens a modal dialog. */
	public static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}
}
