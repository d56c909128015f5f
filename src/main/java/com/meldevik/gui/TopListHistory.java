/*
 * Dialog that edits a TopListStrategy in place. The constructor builds the controls, sets the date
 * spinner to the environment's time zone and copies the strategy's history flag, time,
 * outside-market flag and record limit into them. OK writes the control values back into that same
 * object, sets the result flag, clicks a hidden button carrying an ExitAction and closes, while
 * Cancel and the close box only close. Callers check getDialogResultOK before trusting
 * getTopListStrategy, and the checkbox listeners keep history and outside-market mutually
 * exclusive.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.util.ExitAction;

import java.util.Date;

import javax.swing.JButton;
import javax.swing.JSpinner;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class TopListHistory extends javax.swing.JDialog {
	
	private static final Logger logger = Logger.getLogger(TopListHistory.class.getName()) ;

	/**
	 * Creation time of the dialog, used as the spinner value when the strategy's stored time is
	 * rejected.
	 */
	private final Date startTime = new Date() ;
	/**
	 * This object will be filled with the selected settings
	 */
	private ConfigWindowManager.TopListStrategy topListStrategy = new ConfigWindowManager.TopListStrategy() ;
	/**
	 * We use this to indirectly call our exit action.
	 */
	private final JButton mockButton = new JButton();
	/**
	 * Set to true only in btnOKActionPerformed; Cancel and closing the window leave it false.
	 */
	private boolean isDialogResultOK = false ;
	/** Creates new form TopListHistory */
	public TopListHistory(java.awt.Frame parent, boolean modal, ConfigWindowManager.TopListStrategy topListStrategy) {
		super(parent, modal);
		// Must run first, since every later step touches controls it creates.
		initComponents();
		// Replaces the field's default instance with the caller's object, which OK edits directly;
		// a null argument would fail at once in loadTimePeriod.
		this.topListStrategy = topListStrategy ;
		this.setTitle("Select History Range");
		// Binds the hidden button to an ExitAction for this dialog, so btnOKActionPerformed can
		// run that action through doClick.
		mockButton.setAction(new ExitAction(this, "Mock"));
		
		 ((JSpinner.DateEditor) historyDateTimePicker
	     		.getEditor()).getFormat()
	    		.setTimeZone(Environment.getInstance().getTimeZone());
		// Runs after the time zone is set, so the loaded date is shown in the environment's zone.
		loadTimePeriod() ;
	}
	
	private void loadTimePeriod() {
		if (topListStrategy.isHistory()) {
			// Selecting the initially clear box fires ckHistoryItemStateChanged, which enables the
			// spinner and disables ckMarket.
			ckHistory.setSelected(true) ;
			// SpinnerDateModel rejects a null or non-Date value with an exception; in that case
			// the spinner shows the dialog's creation time instead.
			try {
				this.historyDateTimePicker.setValue(topListStrategy.getTime()) ;
			} catch(Exception e) {
				this.historyDateTimePicker.setValue(startTime) ;

			}
		} else {
			// The box starts clear, so this fires no item event and leaves the controls' enabled
			// state as initComponents made it.
			ckHistory.setSelected(false) ;
			this.historyDateTimePicker.setValue(new Date()) ;

		}
		// Only switches the box on, since it starts clear. With both flags set this runs after the
		// history step, and its listener then also disables the spinner and ckHistory.
		if (topListStrategy.isOutsideMarketHours()) {
			ckMarket.setSelected(true) ;
		}
		txtBoxMaxRecordCount.setText(Integer.toString(topListStrategy.getMaxRecords())) ;
	}
	
	public boolean getDialogResultOK() {
		return isDialogResultOK ;
	}
	
	/**
	 * Returns the instance given to the constructor: after OK it holds the user's choices, after
	 * Cancel it is unchanged.
	 */
	public ConfigWindowManager.TopListStrategy getTopListStrategy() {
		return topListStrategy ;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        ckHistory = new javax.swing.JCheckBox();
        ckMarket = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        txtBoxMaxRecordCount = new javax.swing.JTextField();
        historyDateTimePicker = new javax.swing.JSpinner();
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window only disposes it, so the outcome matches Cancel: the flag stays false
        // and the strategy is untouched.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Historical Data", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP));

        ckHistory.setText("Set time and date for Historical Data");
        ckHistory.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                ckHistoryItemStateChanged(evt);
            }
        });

        ckMarket.setText("Include pre and post market");
        ckMarket.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                ckMarketItemStateChanged(evt);
            }
        });

        jLabel1.setText("Max Record Count");

        // The default SpinnerDateModel starts at the current date with no bounds and holds Date
        // values, which btnOKActionPerformed relies on when it casts getValue.
        historyDateTimePicker.setModel(new javax.swing.SpinnerDateModel());
        historyDateTimePicker.setVerifyInputWhenFocusTarget(false);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the controls share one left edge, with the spinner fixed at 169 pixels wide
        // and a trailing gap that prefers 21 pixels and takes up any extra width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(ckHistory)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel1)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(txtBoxMaxRecordCount))
                        .addComponent(ckMarket))
                    .addComponent(historyDateTimePicker, javax.swing.GroupLayout.PREFERRED_SIZE, 169, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 21, Short.MAX_VALUE))
        );
        // Vertical order is ckHistory, spinner, ckMarket, then the label and record-count field
        // aligned on their text baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addComponent(ckHistory)
                .addGap(10, 10, 10)
                .addComponent(historyDateTimePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ckMarket)
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtBoxMaxRecordCount, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnOK.setText("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnOK, javax.swing.GroupLayout.PREFERRED_SIZE, 63, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addGap(20, 20, 20))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(9, 9, 9)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnCancel)
                    .addComponent(btnOK))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {
    	
    	// Fall back to 100 if the number is not valid.
    	int maxRec = 100 ;
    	// Surrounding spaces are trimmed. Empty text, text such as "12a" or a number beyond the
    	// int range leaves 100, while zero or negative numbers pass through unchanged.
    	try {
    		maxRec = Integer.parseInt(txtBoxMaxRecordCount.getText().trim()) ;
    	} catch(Exception e) {
    		maxRec = 100 ;
    	}
    	
    	// The time is stored only when history is checked; otherwise the strategy keeps whatever
    	// time it already had.
    	if (ckHistory.isSelected()) {
    		Date d = (Date) historyDateTimePicker.getValue() ;
    		
    		topListStrategy.setHistory(true) ;
    		topListStrategy.setTime((Date) historyDateTimePicker.getValue()) ;
    		
    	}
    	else {
    		topListStrategy.setHistory(false) ;
    	}

    	// Follows the checkbox even when it is disabled, since only its selected state is read.
    	if (ckMarket.isSelected()) topListStrategy.setOutsideMarketHours(true) ;
    	else topListStrategy.setOutsideMarketHours(false) ;
    	
    	topListStrategy.setMaxRecords(maxRec) ;
    	// The flag and every strategy field are set before the hidden button runs its action, and
    	// the dialog is disposed last.
    	isDialogResultOK = true ;
		mockButton.doClick();
	    this.dispose();
    }

    /**
     * Leaves both the strategy and the result flag untouched.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        this.dispose() ;
    }

    /**
     * Checking history turns on the date spinner and locks out the outside-market option; clearing
     * it reverses both.
     */
    private void ckHistoryItemStateChanged(java.awt.event.ItemEvent evt) {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
        	historyDateTimePicker.setEnabled(true) ;
        	ckMarket.setEnabled(false) ;
        }
        else {
        	historyDateTimePicker.setEnabled(false) ;
        	ckMarket.setEnabled(true) ;
        }
    }

    /**
     * Both branches disable the spinner, so after this box is cleared the spinner stays off until
     * ckHistory changes state again.
     */
    private void ckMarketItemStateChanged(java.awt.event.ItemEvent evt) {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
        	historyDateTimePicker.setEnabled(false) ;
        	ckHistory.setEnabled(false) ;
        	
        }
        else {
        	historyDateTimePicker.setEnabled(false) ;
        	ckHistory.setEnabled(true) ;
        }
    }

    // Variables declaration
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOK;
    private javax.swing.JCheckBox ckHistory;
    private javax.swing.JCheckBox ckMarket;
    private javax.swing.JSpinner historyDateTimePicker;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField txtBoxMaxRecordCount;
}
