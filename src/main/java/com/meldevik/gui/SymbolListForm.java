package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.SymbolListsCacheManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Creates a symbol list, or edits an existing one: its name and its symbols. The symbols may be
 * typed or pasted, one or more per line. Changes go through the symbol list cache, which sends
 * them to the server and tells its listeners, such as the config window.
 */
@SuppressWarnings("serial")
public class SymbolListForm extends javax.swing.JDialog {

	private final SymbolListsCacheManager symbolListCache;
	/** The list being edited, or null for a new list. */
	private final SymbolListsCacheManager.SymbolListInfo listInfo;
	private final JTextField nameField = new JTextField(30);
	private final JTextArea symbolsArea = new JTextArea(15, 30);
	/**
	 * Kept so dispose can remove it. Otherwise the cache would keep the closed dialog and go on
	 * changing its OK button.
	 */
	private final SymbolListsCacheManager.Listener cacheListener;

	/**
	 * Create a new list.
	 */
	public SymbolListForm(Frame parent, boolean modal, ConnectionMaster connectionMaster,
			SymbolListsCacheManager symbolListCache, ConfigWindowManager configWindowManager) {
		this(parent, modal, connectionMaster, symbolListCache, configWindowManager, null);
	}

	/**
	 * Edit the given list, or create a new one if it is null.
	 */
	public SymbolListForm(Frame parent, boolean modal, ConnectionMaster connectionMaster,
			SymbolListsCacheManager symbolListCache, ConfigWindowManager configWindowManager,
			SymbolListsCacheManager.SymbolListInfo listInfo) {
		super(parent, modal);
		this.symbolListCache = symbolListCache;
		this.listInfo = listInfo;
		setTitle(null == listInfo ? "New Symbol List" : "Edit Symbol List");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		if (null != listInfo) {
			nameField.setText(listInfo.getName());
			StringBuilder symbols = new StringBuilder();
			// The TreeSet sorts the symbols and drops duplicates, so the text area shows one
			// symbol per line in order.
			for (String symbol : new TreeSet<String>(symbolListCache.getSymbols(listInfo.getId()))) {
				symbols.append(symbol).append('\n');
			}
			symbolsArea.setText(symbols.toString());
		}

		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save runs before dispose, while the listener is still registered.
				save();
				dispose();
			}
		});
		// Lists can only be changed once the cache has loaded them from the server.
		okButton.setEnabled(symbolListCache.getReady());
		cacheListener = new SymbolListsCacheManager.Listener() {
			@Override
			public void onChange(SymbolListsCacheManager cacheManager) {
				okButton.setEnabled(cacheManager.getReady());
			}
		};
		symbolListCache.addListener(cacheListener);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.add(new JLabel("Name:"));
		namePanel.add(nameField);
		JPanel symbolsPanel = new JPanel(new BorderLayout());
		symbolsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		symbolsPanel.add(new JLabel("Symbols (one or more per line):"), BorderLayout.NORTH);
		symbolsPanel.add(new JScrollPane(symbolsArea), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(namePanel, BorderLayout.NORTH);
		getContentPane().add(symbolsPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * With DISPOSE_ON_CLOSE, closing from the title bar also comes here, so the listener is
	 * removed however the dialog ends.
	 */
	@Override
	public void dispose() {
		symbolListCache.removeListener(cacheListener);
		super.dispose();
	}

	/**
	 * Create or rename the list, then replace its symbols with the ones in the text area.
	 */
	private void save() {
		// A set, so repeated symbols count once. For example, "ibm, IBM" then "msft" on the next
		// line gives IBM and MSFT.
		Set<String> symbols = new HashSet<String>();
		// Symbols are separated by white space or commas, and stored upper case as the server
		// returns them.
		for (String symbol : symbolsArea.getText().split("[\\s,]+")) {
			if (!symbol.isEmpty()) {
				symbols.add(symbol.toUpperCase());
			}
		}
		int id;
		if (null == listInfo) {
			id = symbolListCache.createList(nameField.getText().trim());
		} else {
			id = listInfo.getId();
			// The rename is sent only when the trimmed name differs from the list's name.
			if (!nameField.getText().trim().equals(listInfo.getName())) {
				symbolListCache.renameList(id, nameField.getText().trim());
			}
		}
		// This replaces the symbols, so any symbol deleted from the text area leaves the list.
		symbolListCache.setAllSymbols(id, symbols);
	}
}
