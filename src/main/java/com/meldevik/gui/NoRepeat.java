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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The Don't Repeat For dialog: whether a symbol that was just shown is hidden for a number of
 * minutes, and how many.
 */
public class NoRepeat extends javax.swing.JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;
    private final JCheckBox enabledCheckBox = new JCheckBox("Don't repeat a symbol for");
    /**
     * Five minutes by default, from 0 to 1440 (one day) in steps of 1.
     */
    private final JSpinner minutesSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 1440, 1));

    public NoRepeat(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Don't Repeat For");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(enabledCheckBox);
        fields.add(minutesSpinner);
        fields.add(new JLabel("minutes"));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_OK);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Read straight from the controls, so edits made before Cancel still show here; the caller
     * must check getReturnStatus before using these values.
     */
    public boolean getSymbolDelayEnabled() {
        return enabledCheckBox.isSelected();
    }

    public void setSymbolDelayEnabled(boolean enabled) {
        enabledCheckBox.setSelected(enabled);
    }

    /**
     * @return the delay in minutes
     */
    public int getTimeDelay() {
        // The model was built from int values, so its value is an Integer.
        return (Integer) minutesSpinner.getValue();
    }

    public void setTimeDelay(int minutes) {
        minutesSpinner.setValue(minutes);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, because the caller reads it as soon as the modal dialog
        // is hidden.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
