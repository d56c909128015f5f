package com.meldevik.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.WelcomePanel;

/**
 * An example host program: it does the host's part and no more.  It points the library at the
 * stand-in server on this machine, signs in with the user name it is given, and places one panel
 * pair in a frame, printing what the host receives.
 * <p>
 * Usage: ExampleHost &lt;user name&gt; [host] [tcp port] [http port]; the defaults are the stand-in's,
 * localhost 8800 and 8801.
 */
public class ExampleHost {

	private static final String HOST_ITEM = "hostItem";

	public static void main(String[] args) throws Exception {
		String userName = args.length > 0 ? args[0] : "demo";
		String host = args.length > 1 ? args[1] : "localhost";
		String tcpPort = args.length > 2 ? args[2] : "8800";
		String httpPort = args.length > 3 ? args[3] : "8801";
		// The server properties are set here in main, before show creates the panel pair on the
		// event thread.
		System.setProperty("meldevik.server.host", host);
		System.setProperty("meldevik.server.port", tcpPort);
		System.setProperty("meldevik.http.url", "http://" + host + ":" + httpPort + "/read");
		WelcomePanel.setInitialUrl("http://" + host + ":" + httpPort + "/");
		// Set before any component exists, so every component created afterwards takes the Nimbus
		// look; an unknown look-and-feel class makes main throw.
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		TIMain.setObfuscatedUserName(userName);
		// Swing components are created and shown only on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	private static void show() {
		final PanelPair pair = TIMain.createPanelPair();
		final JFrame frame = new JFrame("Example host");
		frame.getContentPane().add(pair.getTopSmall(), BorderLayout.NORTH);
		frame.getContentPane().add(pair.getClient(), BorderLayout.CENTER);
		pair.setSymbolLinkingListener(symbol -> System.out.println("Symbol linking: " + symbol));
		pair.setPopupListener((popup, windowID) -> {
			System.out.println("Popup for: " + windowID);
			// The window keeps its popup, so the host's item is added only once.
			for (Component item : popup.getComponents())
				if (HOST_ITEM.equals(item.getName()))
					return;
			JMenuItem item = new JMenuItem("Host item");
			item.setName(HOST_ITEM);
			item.addActionListener(event -> System.out.println("Host item chosen"));
			popup.add(item);
		});
		pair.addPropertyChangeListener(event -> {
			if ("windowName".equals(event.getPropertyName()))
				System.out.println("Window name: " + event.getNewValue());
		});
		// The close is handled by the listener below, so the pair is disposed before the program
		// exits.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				pair.dispose();
				System.exit(0);
			}
		});
		frame.setSize(900, 600);
		frame.setVisible(true);
		// Printed once at start; later names arrive through the "windowName" property listener.
		System.out.println("Window name: " + pair.getWindowName());
	}
}
