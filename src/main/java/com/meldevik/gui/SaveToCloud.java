package com.meldevik.gui;

import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Dialog that asks for a name and saves one window to the cloud, where Load from Cloud finds it.
 */
@SuppressWarnings("serial")
public class SaveToCloud extends JDialog implements TalkWithServer.IResponseListener {

	private final InternalPanelPair panelPair;
	private final JTextField nameField;
	private final JButton saveButton = new JButton("Save");
	private final JButton cancelButton = new JButton("Cancel");
	/** Built once by Save and sent again as it is when the message is dropped. */
	private Map<String, byte[]> command;
	/** Once closed, server responses are ignored. */
	private boolean aborted = false;

	/**
	 * @param parent Parent frame for modal
	 * @param modal Generally true, modal
	 * @param panelPair The window to save
	 * @param windowName The name to start with
	 */
	public SaveToCloud(Frame parent, boolean modal, InternalPanelPair panelPair, String windowName) {
		super(parent, modal);
		this.panelPair = panelPair;
		setTitle("Save to Cloud");
		nameField = new JTextField(windowName, 30);

		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doClose();
			}
		});

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		namePanel.add(new JLabel("Name:"));
		namePanel.add(nameField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(cancelButton);
		getContentPane().add(namePanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(saveButton);
		pack();
	}

	/**
	 * Save the window as a layout of its own, the same XML that WindowMaster.saveToLayout makes,
	 * with the icon that tells Load from Cloud its type.
	 */
	private void save() {
		// The window adds itself under the LAYOUT root, as it would in a full layout.
		Document layout = XmlHelper.createEmptyDocument("LAYOUT");
		panelPair.addToLayout(layout.getDocumentElement());
		// The name is taken when Save is pressed; any resend carries this same message.
		command = TalkWithServer.createMessage(
				"command", "cloud_save",
				"name", nameField.getText(),
				"icon", panelPair.getWindowIconName(),
				"layout", XmlHelper.toString(layout));
		// Disabled so a second Save cannot start while a reply is pending; Cancel stays enabled.
		nameField.setEnabled(false);
		saveButton.setEnabled(false);
		setTitle("Save to Cloud (Saving)");
		sendSaveCommand();
	}

	private void sendSaveCommand() {
		Environment.getInstance().getConnectionMaster().getSendManager().sendMessage(command, this);
	}

	@Override
	public void onResponse(final byte[] body, Object clientId) {
		// The aborted check, the resend and the dialog all run on the event thread, where doClose
		// also sets the flag.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (aborted) {
					return;
				}
				// A null body means the message was dropped, so it is sent again.
				if (null == body) {
					sendSaveCommand();
					return;
				}
				// A null from XmlHelper.get on the reply is the only sign of failure.
				String message = (null == XmlHelper.get(body)) ? "Unable to save this window." : "Saved to the cloud.";
				JOptionPane.showMessageDialog(SaveToCloud.this, message, "Save to Cloud", JOptionPane.INFORMATION_MESSAGE);
				doClose();
			}
		});
	}

	private void doClose() {
		// Set first, so replies already queued behind this are ignored.
		aborted = true;
		setVisible(false);
		dispose();
	}
}
