package com.meldevik.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Collaborate dialog: shows a window's config string so it can be copied and sent to
 * someone, and takes a pasted one; OK means the text is the config to use.
 * With {@link #setCloudOptions()} it only shows a cloud share code for copying.
 */
public class CollaborateForm extends javax.swing.JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /**
     * Starts as Cancel, so every way of closing except OK reports Cancel.
     */
    private int returnStatus = RET_CANCEL;
    private final JLabel messageLabel = new JLabel("Copy this text to share these settings, or paste settings here and press OK.");
    private final JTextArea configTextArea = new JTextArea(6, 50);
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    public CollaborateForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Collaborate");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose(RET_CANCEL);
            }
        });
        // Long strings wrap at the 50-column width instead of scrolling sideways.
        configTextArea.setLineWrap(true);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(new JScrollPane(configTextArea), BorderLayout.CENTER);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_OK);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * The text is selected, ready to be copied.
     */
    public void setConfig(String config) {
        configTextArea.setText(config);
        configTextArea.selectAll();
    }

    public String getConfig() {
        // Whitespace picked up when pasting is dropped; an empty area gives "".
        return configTextArea.getText().trim();
    }

    /**
     * Turns the form into the view of a cloud share code: the code can be copied, but there is
     * nothing to accept.
     */
    public void setCloudOptions() {
        messageLabel.setText("Copy this code and give it to anyone you want to share this layout with.");
        // Read-only, and with OK hidden only the Close button remains, so in this mode
        // getReturnStatus always reports RET_CANCEL.
        configTextArea.setEditable(false);
        okButton.setVisible(false);
        cancelButton.setText("Close");
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, because hiding a modal dialog returns control to the
        // caller, which reads the status straight away.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
