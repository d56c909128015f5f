package com.meldevik.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * The Time Frame dialog: the range of alert history to show, entered in the preferred time
 * zone. The result is a {@link ConfigHistory}.
 */
public class HistoryTimeFrame extends javax.swing.JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /**
     * A history range for one strategy. As in HistoryManager.HistoryRequest, the start time is
     * the newer bound, where the server's backward scan starts, and the end time the older one.
     * The default is the last 24 hours.
     */
    public static class ConfigHistory {

        private String config;
        private Date startTime = new Date();
        /**
         * 24L keeps the sum in long: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day before
         * startTime.
         */
        private Date endTime = new Date(startTime.getTime() - 24L * 60 * 60 * 1000);

        public void setConfig(String config) {
            this.config = config;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    private int returnStatus = RET_CANCEL;
    /**
     * One object for the dialog's life, returned by reference; only OK changes its times, so after
     * Cancel it keeps the previous range.
     */
    private final ConfigHistory historySetting = new ConfigHistory();
    private final JSpinner fromPicker = new JSpinner(new SpinnerDateModel());
    private final JSpinner toPicker = new JSpinner(new SpinnerDateModel());

    /**
     * A dialog that was never shown, used only for its default setting.
     */
    public HistoryTimeFrame() {
        // With a null parent and a null config.
        this(null, true, null);
    }

    public HistoryTimeFrame(Frame parent, boolean modal, String config) {
        super(parent, modal);
        setTitle("Select History Range");
        historySetting.setConfig(config);
        // The window may be kept and shown again, so closing it by its frame must count as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose(RET_CANCEL);
            }
        });
        // Times are shown and typed in the preferred zone; the Date values are still absolute
        // instants.
        for (JSpinner picker : new JSpinner[] { fromPicker, toPicker }) {
            JSpinner.DateEditor editor = new JSpinner.DateEditor(picker, "yyyy-MM-dd HH:mm");
            editor.getFormat().setTimeZone(Environment.getInstance().getTimeZone());
            picker.setEditor(editor);
        }
        // From shows the older bound, endTime, and To the newer one, startTime.
        fromPicker.setValue(historySetting.getEndTime());
        toPicker.setValue(historySetting.getStartTime());

        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(BorderFactory.createTitledBorder("Show alerts"));
        fields.add(new JLabel("From:"));
        fields.add(fromPicker);
        fields.add(new JLabel("To:"));
        fields.add(toPicker);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // "To" is the newer bound, where the backward scan starts.
                historySetting.startTime = (Date) toPicker.getValue();
                historySetting.endTime = (Date) fromPicker.getValue();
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
     * @return the range chosen by the last OK, or the default range
     */
    public ConfigHistory getHistorySetting() {
        return historySetting;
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
