package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.log4j.Logger;

/**
 * Edits a copy of the CompareCount settings: the bullish and bearish strategies, the seconds per
 * data point and the fast and slow weights. Read getSettings only when getReturnStatus is RET_OK.
 */
@SuppressWarnings("serial")
public class CompareCountConfig extends javax.swing.JDialog {

	private static final Logger logger = Logger.getLogger(CompareCountConfig.class.getName());

	/** A return status code - returned if Cancel button has been pressed */
	public static final int RET_CANCEL = 0;
	/** A return status code - returned if OK button has been pressed */
	public static final int RET_OK = 1;

	/**
	 * Kept so the nested ConfigWindow gets the same owner frame.
	 */
	private final Frame parent;
	private final ConnectionMaster connectionMaster;
	/**
	 * The copy being edited (the caller passes a clone). The strategies change as soon as their
	 * config windows say OK.
	 */
	private final Settings settings;

	private final JLabel bullLabel = new JLabel();
	private final JLabel bearLabel = new JLabel();
	private final JSpinner secondsSpinner;
	private final JSpinner fastSpinner;
	private final JSpinner slowSpinner;
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");

	private int returnStatus = RET_CANCEL;

	public CompareCountConfig(Frame parent, boolean modal, ConnectionMaster connectionMaster, Settings settings) {
		super(parent, modal);
		this.parent = parent;
		this.connectionMaster = connectionMaster;
		this.settings = settings;
		setTitle("Configure CompareCount");

		// SpinnerNumberModel rejects an initial value outside its range, so a seconds value above
		// 3600 or a weight below 0.0001 or above 1.0 makes this constructor throw.
		secondsSpinner = new JSpinner(new SpinnerNumberModel(this.settings.SecondsPerDataPoint, 0, 3600, 1));
		fastSpinner = new JSpinner(new SpinnerNumberModel(this.settings.FastRecentWeight, 0.0001, 1.0, 0.01));
		slowSpinner = new JSpinner(new SpinnerNumberModel(this.settings.SlowRecentWeight, 0.0001, 1.0, 0.01));

		JButton bullButton = new JButton("Configure...");
		bullButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The new strategy goes into the settings copy at once, so it stays there even if
				// this dialog is then cancelled; only reading the copy after OK keeps it out.
				String config = configureStrategy(CompareCountConfig.this.settings.BullConfigString);
				if (null != config) {
					CompareCountConfig.this.settings.BullConfigString = config;
					showStrategyNames();
				}
			}
		});
		JButton bearButton = new JButton("Configure...");
		bearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String config = configureStrategy(CompareCountConfig.this.settings.BearConfigString);
				if (null != config) {
					CompareCountConfig.this.settings.BearConfigString = config;
					showStrategyNames();
				}
			}
		});
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The spinners are read only here, so Cancel leaves the three numbers as they were
				// passed in. Going through Number works whatever number type the model holds.
				CompareCountConfig.this.settings.SecondsPerDataPoint = ((Number) secondsSpinner.getValue()).intValue();
				CompareCountConfig.this.settings.FastRecentWeight = ((Number) fastSpinner.getValue()).doubleValue();
				CompareCountConfig.this.settings.SlowRecentWeight = ((Number) slowSpinner.getValue()).doubleValue();
				doClose(RET_OK);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doClose(RET_CANCEL);
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doClose(RET_CANCEL);
			}
		});

		// Any number of rows and three columns; the empty labels fill the third cell of the
		// spinner rows so every row stays aligned.
		JPanel fields = new JPanel(new GridLayout(0, 3, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Bullish strategy:"));
		fields.add(bullLabel);
		fields.add(bullButton);
		fields.add(new JLabel("Bearish strategy:"));
		fields.add(bearLabel);
		fields.add(bearButton);
		fields.add(new JLabel("Seconds per data point:"));
		fields.add(secondsSpinner);
		fields.add(new JLabel());
		fields.add(new JLabel("Fast weight:"));
		fields.add(fastSpinner);
		fields.add(new JLabel());
		fields.add(new JLabel("Slow weight:"));
		fields.add(slowSpinner);
		fields.add(new JLabel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		// Filled before pack so the dialog is sized for the names.
		showStrategyNames();
		pack();
	}

	/**
	 * Opens the alert configuration window on the given strategy, as the other windows do.
	 * @return the new config string, or null if the user did not press OK.
	 */
	private String configureStrategy(String config) {
		ConfigWindow configWindow = new ConfigWindow(parent, true, false, false, true, connectionMaster,
				ConfigWindowManager.ConfigurationType.ALERTS, config);
		configWindow.setLocationRelativeTo(this);
		// Modal, so the result is ready when this returns.
		configWindow.setVisible(true);
		// Any close other than OK leaves the caller's config string unchanged, because null is
		// returned.
		if (configWindow.getDialogResultOK()) {
			return configWindow.getAlertStrategy().makeConfigString();
		}
		return null;
	}

	private void showStrategyNames() {
		bullLabel.setText(strategyName(settings.BullConfigString));
		bearLabel.setText(strategyName(settings.BearConfigString));
	}

	/** The window name (WN) of a config string, or "" if it has none. */
	private static String strategyName(String config) {
		try {
			String name = Environment.getInstance().getWindowName(config);
			return null == name ? "" : name;
		} catch (UnsupportedEncodingException ex) {
			logger.warn(ex);
			return "";
		}
	}

	/**
	 * @return the return status of this dialog - one of RET_OK or RET_CANCEL
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * @return the edited copy of the settings.
	 */
	public Settings getSettings() {
		return settings;
	}

	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}
}
