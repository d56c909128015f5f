/*
 * Modal Swing dialog that gathers the settings for one OddsMaker backtest and turns them into an
 * OddsMakerManager.OddsMakerRequest. The constructor must run its steps in order: build the
 * widgets, hide the advanced panel, bind Esc to cancel, read the maximum number of backtest days,
 * then size the sliders from the market hours and that day count. A caller may prefill the form
 * with setOddsMakerRequest and then shows the dialog. After it closes, the caller reads
 * getReturnStatus and then getOddsMakerRequest, which rebuilds a request from the current widget
 * states. Change listeners keep the entry start no later than the entry end, move the slider value
 * labels, and keep each group of radio buttons exclusive.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.gui.ConfigWindow;
import com.meldevik.gui.Environment;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.Logger;

/**
 * Every way of closing the dialog ends in doClose: both Simulate buttons, Cancel, Esc and the
 * window's close box. doClose records the return status, hides the dialog and disposes it.
 */
public class OddsMakerConfig extends javax.swing.JDialog
{

    /**
     * Log4j logger. It records a warning when resizing for the advanced panel throws, and debug
     * output when the start-time value label moves.
     */
    private final static Logger logger = Logger.getLogger(OddsMakerConfig.class.getName());
    /**
     * Trade direction, sent as the request's success-direction-up flag, where true means long. It
     * starts true, setOddsMakerRequest replaces it, and the Simulate button that closes the dialog
     * sets it last.
     */
    private boolean isLong = true;
    /**
     * Upper bound, in days, for both the test-days slider and the days-later slider. The
     * constructor reads it once from the general info manager, or uses 30 when that lookup throws.
     * Because it is final, it stays fixed for the life of the dialog.
     */
    private final int ODDS_MAKER_BACKTEST_DAYS;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public final static int RET_CANCEL = 0;
    /**
     * A return status code - returned if a Simulate button has been pressed
     */
    public final static int RET_OK = 1;
    /**
     * Connection passed on to each ConfigWindow opened from this dialog. main passes null here
     * when the dialog is launched on its own.
     */
    private final ConnectionMaster connectionMaster;

    /**
     * After a Simulate button has closed the dialog, this returns that button's direction: true
     * for Buy, false for Sell.
     */
    public boolean getIsLong()
    {
        return isLong;
    }

    /**
     * Simulate Buy and Simulate Sell both overwrite this value, so a direction set here lasts only
     * until the user closes the dialog with one of them.
     */
    public void setIsLong(boolean value)
    {
        isLong = value;
    }

    /**
     * Config string of the exit strategy. The Configure button or setOddsMakerRequest sets it, and
     * getOddsMakerRequest copies it into every request it builds. It stays empty until one of
     * those two sets it.
     */
    private String exitCondition = "";
    /**
     * Entry condition string from the constructor or from a loaded request. It is passed to both
     * ConfigWindow launches and sent unchanged as the request's entry condition; nothing in this
     * dialog edits it.
     */
    private String entryCondition = "";

    /**
     * Owner frame passed to each ConfigWindow created by the Set and Configure buttons.
     */
    private final Frame parent;

    /**
     * windowName is used only in the title. The maximum-days lookup goes through Environment's own
     * connection, not the connectionMaster argument, which is kept for the ConfigWindow buttons.
     */
    public OddsMakerConfig(Frame parent, boolean modal, ConnectionMaster connectionMaster, String entryCondition, String windowName)
    {
        super(parent, modal);
        setTitle("Configure OddsMaker: " + windowName);
        this.parent = parent;
        this.connectionMaster = connectionMaster;
        this.entryCondition = entryCondition;
        
        // Must come before any widget is used below, because every component field is null until
        // initComponents assigns it.
        initComponents();
        
        // The dialog opens without the advanced exit panel. Show Advanced toggles the panel, and
        // the panel's shown and hidden listeners call sizeForm to fit the height.
        jPanelAdvanced.setVisible(false);
                
        // Close the dialog when Esc is pressed
        String cancelName = "cancel";
        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Esc work
        // whichever child widget has the focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        // Esc goes through doClose with RET_CANCEL, so it gives the same result as the Cancel
        // button and the close box.
        actionMap.put(cancelName, new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                doClose(RET_CANCEL);
            }
        });
        
        // The final field is assigned here, before setSlidersMinMax, because that method reads it
        // as the maximum of both days sliders.
        ODDS_MAKER_BACKTEST_DAYS = getDaysMax();
        // Replaces the default slider ranges with the market session length and the day bound. It
        // also rewrites the fixed start, end and test-days limit labels.
        setSlidersMinMax();
    }
    
    /**
     * Asks Environment's connection for the OddsMaker day limit. Any exception along the way, such
     * as a null anywhere in the call chain, returns 30 instead.
     */
    private int getDaysMax()
    {
        try
        {
            // With a limit of, say, 60, both days sliders later end at 60 and the test-days
            // maximum label reads "60 days".
            return Environment.getInstance().getConnectionMaster().getGeneralInfoManager().getOddsMakerDays();
        }
        catch (Exception ex)
        {
            return 30;
        }
    }

    /**
     * Copies a saved request back into the widgets so an earlier test can be edited. Selecting a
     * radio button here fires its change listener, which clears the other buttons in its group.
     * Setting a slider value fires its handler, which queues a label update. Widgets that the
     * request's chosen options do not cover, such as the days slider when the timeout is minutes
     * after entry, keep their current values.
     */
    public void setOddsMakerRequest(OddsMakerManager.OddsMakerRequest newRequest)
    {
        // Replacing the entry condition means later ConfigWindow launches and built requests use
        // the loaded request's condition rather than the constructor's.
        entryCondition = newRequest.getEntryCondition();
        isLong = newRequest.isSuccessDirectionUp();

        // For a column config of Favorites or Strategy, exactly one of these two is set true, and
        // the paired listeners then force the other button to the opposite state.
        radioColumnsFavorites.setSelected(newRequest.getColumnConfig() == OddsMakerManager.OddsMakerColumnConfiguration.Favorites);
        radioColumnsStrategy.setSelected(newRequest.getColumnConfig() == OddsMakerManager.OddsMakerColumnConfiguration.Strategy);
        
        // Both values are minutes. The start is an offset after the open, and the end is an offset
        // of zero or less from the close. Each setValue runs that slider's handler, which may pull
        // the value back if the start would fall after the end.
        jSliderStartTime.setValue(newRequest.getEntryTimeStart());
        jSliderEndTime.setValue(newRequest.getEntryTimeEnd());
        
        // The checkbox shows whether the request has a target. A null target leaves the field's
        // existing text, which is 1 at first.
        chkProfitTarget.setSelected(newRequest.getProfitTarget() != null);
        if (newRequest.getProfitTarget() != null)
            txtProfitTarget.setText(String.valueOf(newRequest.getProfitTarget()));
        // The stop loss follows the same rule as the profit target: ticked only when the request
        // holds a value, and the text is left alone when it is null.
        chkStopLoss.setSelected(newRequest.getStopLoss() != null);
        if (newRequest.getStopLoss() != null)
            txtStopLoss.setText(String.valueOf(newRequest.getStopLoss()));
        chkWiggle.setSelected(newRequest.isStopLossWiggle());
        // Both currency buttons are set from one flag with opposite values, so exactly one of them
        // ends up selected.
        rdoByAtLeastPercent.setSelected(newRequest.isSuccessTypePercent());
        rdoByAtLeastDollar.setSelected(!newRequest.isSuccessTypePercent());
        
        // Each of the four timeout radios is set from the timeout type, and the matching radio's
        // listener clears the others. The minutes-after slider is loaded whatever the type.
        rdoExitTimeMinutesAfter.setSelected(newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.MinutesAfterEntry);
        jSliderTimeAfterEntry.setValue(newRequest.getTimeoutMinutes());
        
        rdoExitTAtTheClose.setSelected(newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.Close);
        // The request stores minutes before the close as a positive number, and the slider holds
        // the negative offset from the close. For example, 15 minutes before the close becomes
        // slider value -15, and the label shows the close time minus 15 minutes.
        jSliderTimeStop.setValue(newRequest.getBeforeCloseMinutes() * -1);

        rdoExitTimeAtTheOpen.setSelected(newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.Open);

        rdoExitTimeFutureClose.setSelected(newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.FutureClose);

        // One slider serves both daily exits. It takes the open-days count for Open and the
        // close-days count for FutureClose, and is left unchanged for the two intraday types.
        if (newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.Open)
            jSliderDailyExitDays.setValue(newRequest.getAtOpenDays());
        else if (newRequest.getTimeoutType() == OddsMakerManager.TimeoutType.FutureClose)
            jSliderDailyExitDays.setValue(newRequest.getAtCloseDays());
        
        // The loaded exit strategy string is kept even when the exit-condition type is not Alert.
        // It is then copied into the next request built.
        exitCondition = newRequest.getExitConditionAlert();
        rdoExitCondPercent.setSelected(newRequest.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingPercent);
        // Both text fields get the same trailing-stop value, because the request holds one number
        // for either mode. getOddsMakerRequest reads back only the field whose radio is selected.
        txtExitCondPercent.setText(String.valueOf(newRequest.getExitConditionTrailingStop()));
        rdoExitCondBars.setSelected(newRequest.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingBars);
        txtExitCondBars.setText(String.valueOf(newRequest.getExitConditionTrailingStop()));
        rdoExitCondAnotherAlert.setSelected(newRequest.getExitConditionType() == OddsMakerManager.ExitConditionType.Alert);
        rdoExitConditionNone.setSelected(newRequest.getExitConditionType() == OddsMakerManager.ExitConditionType.None);
    }
    
    /**
     * Builds a new request from the widgets on every call and does not reuse the object given to
     * setOddsMakerRequest. It returns null as soon as a numeric field whose option is chosen fails
     * Double.parseDouble. An empty or non-numeric profit target, stop loss or trailing-stop field
     * therefore gives null, while text in unused fields is ignored. Callers must check for null
     * before using the result.
     */
    public OddsMakerManager.OddsMakerRequest getOddsMakerRequest()
    {
        Double profitTarget;
        Double stopLoss;
        Double percent;
        Double bars;
        
        // Do entry conditions
        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        // Sends the entry condition from the constructor or from the last loaded request. No
        // widget in this dialog changes it.
        request.setEntryCondition(entryCondition); 
        request.setSuccessDirectionUp(isLong);
        request.setRequestCsvFile(true);
        // The test length sent is the value chosen on the Test Days slider.
        request.setDaysOfTest(jSliderTestDays.getValue());

        // Any state other than Favorites selected maps to Strategy, so the request always carries
        // one of the two configurations.
        if (radioColumnsFavorites.isSelected())
            request.setColumnConfig(OddsMakerManager.OddsMakerColumnConfiguration.Favorites);
        else
            request.setColumnConfig(OddsMakerManager.OddsMakerColumnConfiguration.Strategy);

        // The raw slider values are sent: the start as minutes after the open, the end as minutes
        // relative to the close (zero or less). With a 9:30 open and a 4:00 close, 30 and -60 mean
        // 10:00 AM to 3:00 PM.
        request.setEntryTimeStart(jSliderStartTime.getValue());
        request.setEntryTimeEnd(jSliderEndTime.getValue());
        
        // The location is fixed to US; no widget in this dialog chooses it.
        OddsMakerManager.SelectedLocation selectedLocation = OddsMakerManager.SelectedLocation.US;
        
        request.setLocation(selectedLocation);

        // Do profit target and stop loss section
        if (chkProfitTarget.isSelected())
        {
            // The text is parsed only when the box is ticked. An empty string or text such as
            // "1.5x" throws NumberFormatException, and the whole method then returns null.
            try
            {
                profitTarget = Double.parseDouble(txtProfitTarget.getText());     
            }            
            catch (NumberFormatException ex)
            {
                return null;
            }
            request.setProfitTarget(profitTarget);
        }
        else
        {
            // An unticked box sends null, the same value that setOddsMakerRequest reads as "no
            // target" when it unticks the box.
            request.setProfitTarget(null);
        }
        // The stop loss follows the profit target's rule: it is parsed only when ticked, null when
        // not, and an unparsable value ends the build with null.
        if (chkStopLoss.isSelected())
        {
            try
            {
                stopLoss = Double.parseDouble(txtStopLoss.getText());     
            }            
            catch (NumberFormatException ex)
            {
                return null;
            }
            request.setStopLoss(stopLoss);
        }
        else
        {
            request.setStopLoss(null);
        }
        // The wiggle flag is sent from its checkbox even when the stop loss itself is switched
        // off.
        request.setStopLossWiggle(chkWiggle.isSelected());
        
        // Success Type
        if (rdoByAtLeastPercent.isSelected())
        {
            // Only the percent choice sets the success-type flag, and both choices send a minimum
            // move of 0.01.
            request.setSuccessTypePercent(true);           
            request.setSuccessMinMove(0.01);
        }
        else
        {
           request.setSuccessMinMove(0.01);
        }
        
        // Timeout
        if (rdoExitTimeMinutesAfter.isSelected())
        {
            // The minutes-after-entry slider value is sent directly. It lies between 1 and the
            // session length in minutes set by setSlidersMinMax.
            request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
            request.setTimeoutMinutes(jSliderTimeAfterEntry.getValue());
        }
        else if (rdoExitTAtTheClose.isSelected())
        {
            request.setTimeoutType(OddsMakerManager.TimeoutType.Close);
            // Negating the slider's offset gives minutes before the close. Slider -45 sends 45,
            // and slider 0 sends 0, meaning exit at the close itself.
            request.setBeforeCloseMinutes(jSliderTimeStop.getValue() * -1);
        }
        else if (rdoExitTimeAtTheOpen.isSelected())
        {
            // Both daily exits read the same days slider and write it to the field for their own
            // type. A value of 0 is the one the label words as tomorrow.
            request.setTimeoutType(OddsMakerManager.TimeoutType.Open);
            request.setAtOpenDays(jSliderDailyExitDays.getValue());
        }
        else if (rdoExitTimeFutureClose.isSelected())
        {
            request.setTimeoutType(OddsMakerManager.TimeoutType.FutureClose);
            request.setAtCloseDays(jSliderDailyExitDays.getValue());
        }
        else 
        {
            // we should never get here, but just in case..
            request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
            // This branch covers the state where none of the four timed-exit radios is selected,
            // and sends the minutes-after slider value.
            request.setTimeoutMinutes(jSliderTimeAfterEntry.getValue());
        }
        
        // Request XML version.
        request.setXmlMode(true);
        
        // ExitConditionAlert
        request.setExitConditionAlert(exitCondition);
        
        
        // Exactly one exit-condition branch runs. The trailing-stop number is parsed only for the
        // percent and bars types, and a bad value there returns null like the other numeric
        // fields.
        if (rdoExitCondPercent.isSelected())
        {
            try
            {
                percent = Double.parseDouble(txtExitCondPercent.getText());     
            }            
            catch (NumberFormatException ex)
            {
                return null;
            }
            request.setExitConditionTrailingStop(percent);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingPercent);
        }
        else if (rdoExitCondBars.isSelected())
        {
            try
            {
                // The bars count is also parsed as a Double, so a fractional entry such as the
                // default 0.5 is accepted.
                bars = Double.parseDouble(txtExitCondBars.getText());     
            }            
            catch (NumberFormatException ex)
            {
                return null;
            }
            request.setExitConditionTrailingStop(bars);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingBars);
        }
        else if (rdoExitCondAnotherAlert.isSelected())
        {
            request.setExitConditionAlert(exitCondition);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.Alert);
        }
        else  // rdoExitConditionNone.isSelected()
        {
            // None is also sent when no exit-condition radio is selected, because this final else
            // catches every remaining state.
            request.setExitConditionType(OddsMakerManager.ExitConditionType.None);
        }
        
        request.setRequestCsvFile(true);
        // The dialog does not keep the returned request, so each call hands back a separate
        // object.
        return request;
    }

    /**
     * Return the return code, that identifies the status of the dialog
     *
     * @return the status of the return code
     */
    public int getReturnStatus()
    {
        // Holds RET_CANCEL from construction until doClose stores a new status. Only the two
        // Simulate buttons store RET_OK.
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // All components are created first, then each panel is configured and laid out with
        // GroupLayout. pack() at the end sizes the dialog while the advanced panel is still
        // visible, before the constructor hides it.
        buttonSimulateBuy = new JButton();
        cancelButton = new JButton();
        buttonSimulateSell = new JButton();
        jPanel1 = new JPanel();
        jSliderStartTime = new JSlider();
        labelStartTimeMax = new JLabel();
        labelStartTimeMin = new JLabel();
        labelStartTime = new JLabel();
        labelEndTime = new JLabel();
        labelEndTimeMin = new JLabel();
        jSliderEndTime = new JSlider();
        labelEndTimeMax = new JLabel();
        jPanelStartTimeValue = new JPanel();
        labelStartTimeValue = new JLabel();
        jPanelEndTimeValue = new JPanel();
        labelEndTimeValue = new JLabel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        rdoExitTimeMinutesAfter = new JRadioButton();
        rdoExitTAtTheClose = new JRadioButton();
        labelTimeStopMin = new JLabel();
        jSliderTimeStop = new JSlider();
        labelTimeStopMax = new JLabel();
        labelTimeAfterEntryMin = new JLabel();
        jSliderTimeAfterEntry = new JSlider();
        labelTimeAfterEntryMax = new JLabel();
        rdoExitTimeAtTheOpen = new JRadioButton();
        rdoExitTimeFutureClose = new JRadioButton();
        jPanelTimeAfterEntryValue = new JPanel();
        labelTimeAfterEntryValue = new JLabel();
        jPanelTimeStopValue = new JPanel();
        labelTimeStopValue = new JLabel();
        labelDaysLaterMax = new JLabel();
        labelDaysLater = new JLabel();
        labelDaysLaterMin = new JLabel();
        jSliderDailyExitDays = new JSlider();
        jPanelRiskManagement = new JPanel();
        rdoByAtLeastDollar = new JRadioButton();
        rdoByAtLeastPercent = new JRadioButton();
        jPanel4 = new JPanel();
        chkProfitTarget = new JCheckBox();
        lblProfitTargetDollar = new JLabel();
        txtProfitTarget = new JTextField();
        lblProfitTargetPercent = new JLabel();
        jPanel5 = new JPanel();
        chkStopLoss = new JCheckBox();
        lblStopLossDollar = new JLabel();
        txtStopLoss = new JTextField();
        lblStopLossPercent = new JLabel();
        chkWiggle = new JCheckBox();
        buttonShowAdvanced = new JButton();
        jPanelAdvanced = new JPanel();
        rdoExitConditionNone = new JRadioButton();
        rdoExitCondPercent = new JRadioButton();
        rdoExitCondBars = new JRadioButton();
        rdoExitCondAnotherAlert = new JRadioButton();
        btnExitCondConfigure = new JButton();
        jPanel7 = new JPanel();
        labelTestDaysMin = new JLabel();
        jSliderTestDays = new JSlider();
        labelTestDaysMax = new JLabel();
        jPanelTestDaysValue = new JPanel();
        labelTestDaysValue = new JLabel();
        jPanel8 = new JPanel();
        radioColumnsStrategy = new JRadioButton();
        radioColumnsFavorites = new JRadioButton();
        buttonViewFavoriteColumns = new JButton();
        txtExitCondPercent = new JTextField();
        txtExitCondBars = new JTextField();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();

        // The close box is routed through closeDialog, so closing the window counts the same as
        // Cancel.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog(evt);
            }
        });

        // Buy is drawn in green and Sell in red. Their handlers differ only in the direction they
        // set before closing with RET_OK.
        buttonSimulateBuy.setForeground(new java.awt.Color(0, 153, 51));
        buttonSimulateBuy.setText("Simulate Buy");
        buttonSimulateBuy.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonSimulateBuyActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        buttonSimulateSell.setForeground(new java.awt.Color(255, 0, 51));
        buttonSimulateSell.setText("Simulate Sell");
        buttonSimulateSell.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonSimulateSellActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Initiate Trades Between"));

        // The start and end handlers both compare the two derived clock times. Moving either
        // slider can pull its own value back so the start never falls after the end.
        jSliderStartTime.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderStartTimeStateChanged(evt);
            }
        });

        // setSlidersMinMax replaces these fixed texts with the formatted market open and close
        // times.
        labelStartTimeMax.setText("4:00 PM");

        labelStartTimeMin.setText("9:30 AM");

        labelStartTime.setText("Start time");

        labelEndTime.setText("End time");

        labelEndTimeMin.setText("9:30 AM");

        jSliderEndTime.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderEndTimeStateChanged(evt);
            }
        });

        labelEndTimeMax.setText("4:00 PM");

        // With a null layout, setSliderLabelPosition can place the value label at any x, so the
        // label follows the slider thumb.
        jPanelStartTimeValue.setLayout(null);

        // Moves of this label are written to the debug log by labelStartTimeValueComponentMoved.
        labelStartTimeValue.setText("9:30 AM");
        labelStartTimeValue.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            @Override
            public void componentMoved(java.awt.event.ComponentEvent evt)
            {
                labelStartTimeValueComponentMoved(evt);
            }
        });
        jPanelStartTimeValue.add(labelStartTimeValue);
        // These are only the starting bounds. The label's x and width are recomputed each time the
        // start slider's handler runs.
        labelStartTimeValue.setBounds(527, 0, 50, 16);

        jPanelEndTimeValue.setLayout(null);

        labelEndTimeValue.setText("9:30 AM");
        jPanelEndTimeValue.add(labelEndTimeValue);
        labelEndTimeValue.setBounds(0, 0, 43, 16);

        // Each row holds a caption, a min label, a 577-pixel slider and a max label. The value
        // panel sits under its row and stretches across the section, so a label can be placed
        // anywhere along the slider.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(labelEndTime)
                                .addGap(21, 21, 21)
                                .addComponent(labelEndTimeMin))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(labelStartTime)
                                .addGap(18, 18, 18)
                                .addComponent(labelStartTimeMin)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jSliderStartTime, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(labelStartTimeMax))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jSliderEndTime, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(labelEndTimeMax))))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanelStartTimeValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanelEndTimeValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(6, 6, 6)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelStartTimeMin)
                        .addComponent(labelStartTime))
                    .addComponent(labelStartTimeMax)
                    .addComponent(jSliderStartTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelStartTimeValue, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelEndTime)
                        .addComponent(labelEndTimeMin))
                    .addComponent(labelEndTimeMax)
                    .addComponent(jSliderEndTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelEndTimeValue, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("Trade Exit Configuration"));

        jLabel1.setText("Timed Exits:");

        jLabel2.setText("For Intraday:");

        jLabel3.setText("For Daily:");

        // Minutes after entry is the initial timed exit. No ButtonGroup joins these four radios,
        // so their change listeners keep them exclusive.
        rdoExitTimeMinutesAfter.setSelected(true);
        rdoExitTimeMinutesAfter.setText("Minutes after entry");
        rdoExitTimeMinutesAfter.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitTimeMinutesAfterStateChanged(evt);
            }
        });

        rdoExitTAtTheClose.setText("At Time:");
        rdoExitTAtTheClose.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitTAtTheCloseStateChanged(evt);
            }
        });

        labelTimeStopMin.setText("9:30 AM");

        jSliderTimeStop.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderTimeStopStateChanged(evt);
            }
        });

        labelTimeStopMax.setText("4:00 PM");

        labelTimeAfterEntryMin.setText("1");

        jSliderTimeAfterEntry.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderTimeAfterEntryStateChanged(evt);
            }
        });

        // setSlidersMinMax replaces this text with the session length, for example "390 min" for a
        // 9:30 to 4:00 session.
        labelTimeAfterEntryMax.setText("30 Min");

        rdoExitTimeAtTheOpen.setText("At Market Open");
        rdoExitTimeAtTheOpen.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitTimeAtTheOpenStateChanged(evt);
            }
        });

        rdoExitTimeFutureClose.setText("At Market Close");
        rdoExitTimeFutureClose.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitTimeFutureCloseStateChanged(evt);
            }
        });

        jPanelTimeAfterEntryValue.setLayout(null);

        // This is the initial text only. setTimeAfterEntryExit writes the slider value here and
        // moves the label over the thumb.
        labelTimeAfterEntryValue.setText("10");
        jPanelTimeAfterEntryValue.add(labelTimeAfterEntryValue);
        labelTimeAfterEntryValue.setBounds(61, 0, 14, 16);

        jPanelTimeStopValue.setLayout(null);

        labelTimeStopValue.setText("9:30 AM");
        jPanelTimeStopValue.add(labelTimeStopValue);
        labelTimeStopValue.setBounds(117, 0, 43, 16);

        labelDaysLaterMax.setText("Longer");

        labelDaysLater.setText("Days Later");

        labelDaysLaterMin.setText("Shorter");

        // The days slider has no numeric value label. setDailyExitDays writes a sentence into
        // labelDaysLater that counts from tomorrow.
        jSliderDailyExitDays.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderDailyExitDaysStateChanged(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(rdoExitTimeMinutesAfter)
                                    .addGap(48, 48, 48)
                                    .addComponent(labelTimeAfterEntryMin)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(jSliderTimeAfterEntry, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(labelTimeAfterEntryMax))
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(rdoExitTAtTheClose)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jPanelTimeAfterEntryValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addComponent(labelTimeStopMin)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addComponent(jSliderTimeStop, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                            .addGap(12, 12, 12)
                                            .addComponent(labelTimeStopMax))
                                        .addComponent(jPanelTimeStopValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(rdoExitTimeFutureClose)
                                .addGap(24, 24, 24)
                                .addComponent(labelDaysLaterMin)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jSliderDailyExitDays, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelDaysLaterMax))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(rdoExitTimeAtTheOpen)
                                .addGap(341, 341, 341)
                                .addComponent(labelDaysLater)))))
                .addContainerGap(23, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSliderTimeAfterEntry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rdoExitTimeMinutesAfter)
                        .addComponent(labelTimeAfterEntryMin))
                    .addComponent(labelTimeAfterEntryMax))
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(73, 73, 73)
                        .addComponent(jLabel3))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanelTimeAfterEntryValue, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jSliderTimeStop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(labelTimeStopMin)
                                    .addComponent(rdoExitTAtTheClose)))
                            .addComponent(labelTimeStopMax))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanelTimeStopValue, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)))
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(7, 7, 7)
                        .addComponent(rdoExitTimeAtTheOpen)
                        .addGap(0, 0, 0)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(rdoExitTimeFutureClose)
                            .addComponent(labelDaysLaterMin)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelDaysLater)
                        .addGap(3, 3, 3)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jSliderDailyExitDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelDaysLaterMax))))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        jPanelRiskManagement.setBorder(BorderFactory.createTitledBorder("Risk Management"));

        // Dollar is the initial success type. It and the % button are kept exclusive by their own
        // change listeners.
        rdoByAtLeastDollar.setSelected(true);
        rdoByAtLeastDollar.setText("$");
        rdoByAtLeastDollar.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoByAtLeastDollarStateChanged(evt);
            }
        });

        rdoByAtLeastPercent.setText("%");
        rdoByAtLeastPercent.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoByAtLeastPercentStateChanged(evt);
            }
        });

        jPanel4.setBorder(BorderFactory.createTitledBorder("Profit Target"));

        chkProfitTarget.setText("Close position if price gain is");

        lblProfitTargetDollar.setText("$");

        // The target starts at 1 and is parsed only when the Profit Target box is ticked.
        txtProfitTarget.setText("1");

        lblProfitTargetPercent.setText("%");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(lblProfitTargetDollar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtProfitTarget, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblProfitTargetPercent))
                    .addComponent(chkProfitTarget))
                .addContainerGap(49, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(chkProfitTarget)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProfitTargetDollar)
                    .addComponent(txtProfitTarget, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblProfitTargetPercent)))
        );

        jPanel5.setBorder(BorderFactory.createTitledBorder("Stop Loss"));

        chkStopLoss.setText("Close position if price moves against you by");

        lblStopLossDollar.setText("$");

        // The stop loss also starts at 1 and is read only when its box is ticked.
        txtStopLoss.setText("1");
        txtStopLoss.setToolTipText("");

        lblStopLossPercent.setText("%");

        chkWiggle.setText("+ wiggle");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(lblStopLossDollar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtStopLoss, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblStopLossPercent)
                        .addGap(64, 64, 64)
                        .addComponent(chkWiggle))
                    .addComponent(chkStopLoss))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(chkStopLoss)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStopLossDollar)
                    .addComponent(txtStopLoss, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblStopLossPercent)
                    .addComponent(chkWiggle))
                .addGap(0, 6, Short.MAX_VALUE))
        );

        // This button only toggles the advanced panel. sizeForm changes its text between Show and
        // Hide.
        buttonShowAdvanced.setText("Show Advanced");
        buttonShowAdvanced.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonShowAdvancedActionPerformed(evt);
            }
        });

        GroupLayout jPanelRiskManagementLayout = new GroupLayout(jPanelRiskManagement);
        jPanelRiskManagement.setLayout(jPanelRiskManagementLayout);
        jPanelRiskManagementLayout.setHorizontalGroup(
            jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoByAtLeastDollar)
                    .addComponent(rdoByAtLeastPercent))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonShowAdvanced, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(51, Short.MAX_VALUE))
        );
        jPanelRiskManagementLayout.setVerticalGroup(
            jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(rdoByAtLeastDollar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rdoByAtLeastPercent))
            .addGroup(jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonShowAdvanced))
        );

        jPanelAdvanced.setBorder(BorderFactory.createTitledBorder("Advanced Exit Conditions"));
        // The panel's shown and hidden events both call sizeForm, so the dialog height follows the
        // panel whenever its visibility changes.
        jPanelAdvanced.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt)
            {
                jPanelAdvancedComponentHidden(evt);
            }
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                jPanelAdvancedComponentShown(evt);
            }
        });

        // None is the initial exit condition. Choosing any of the other three clears it through
        // that radio's listener.
        rdoExitConditionNone.setSelected(true);
        rdoExitConditionNone.setText("None");
        rdoExitConditionNone.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitConditionNoneStateChanged(evt);
            }
        });

        rdoExitCondPercent.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitCondPercentStateChanged(evt);
            }
        });

        rdoExitCondBars.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitCondBarsStateChanged(evt);
            }
        });

        rdoExitCondAnotherAlert.setText("Exit Strategy");
        rdoExitCondAnotherAlert.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                rdoExitCondAnotherAlertStateChanged(evt);
            }
        });

        btnExitCondConfigure.setText("Configure");
        btnExitCondConfigure.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnExitCondConfigureActionPerformed(evt);
            }
        });

        jPanel7.setBorder(BorderFactory.createTitledBorder("Test Days"));

        labelTestDaysMin.setText("1 day");

        jSliderTestDays.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSliderTestDaysStateChanged(evt);
            }
        });

        // setSlidersMinMax replaces this with the real day bound, which is 30 when the day-limit
        // lookup failed.
        labelTestDaysMax.setText("30 days");

        jPanelTestDaysValue.setLayout(null);

        // The initial text matches the slider minimum of 1 that setSlidersMinMax sets. setTestDays
        // rewrites the label on each change.
        labelTestDaysValue.setText("1");
        jPanelTestDaysValue.add(labelTestDaysValue);
        labelTestDaysValue.setBounds(126, 0, 7, 16);

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelTestDaysMin)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSliderTestDays, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelTestDaysMax)
                .addContainerGap())
            .addComponent(jPanelTestDaysValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelTestDaysMax)
                    .addComponent(labelTestDaysMin)
                    .addComponent(jSliderTestDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelTestDaysValue, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel8.setBorder(BorderFactory.createTitledBorder("Columns in Results:"));

        // Strategy columns are the initial choice. Confirming the Set dialog beside Favorites
        // switches the choice to Favorites.
        radioColumnsStrategy.setSelected(true);
        radioColumnsStrategy.setText("Use Columns From Strategy");
        radioColumnsStrategy.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                radioColumnsStrategyStateChanged(evt);
            }
        });

        radioColumnsFavorites.setText("Use My Favorites");
        radioColumnsFavorites.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                radioColumnsFavoritesStateChanged(evt);
            }
        });

        buttonViewFavoriteColumns.setText("Set");
        buttonViewFavoriteColumns.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonViewFavoriteColumnsActionPerformed(evt);
            }
        });

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(radioColumnsStrategy)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addComponent(radioColumnsFavorites)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonViewFavoriteColumns)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addComponent(radioColumnsStrategy)
                .addGap(18, 18, 18)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(radioColumnsFavorites)
                    .addComponent(buttonViewFavoriteColumns))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Both trailing-stop fields start at 0.5 and are parsed only when their radio is chosen.
        txtExitCondPercent.setText("0.5");

        txtExitCondBars.setText("0.5");

        jLabel4.setText("% Trailing Stop");

        jLabel5.setText("Bars trailing stop");

        GroupLayout jPanelAdvancedLayout = new GroupLayout(jPanelAdvanced);
        jPanelAdvanced.setLayout(jPanelAdvancedLayout);
        jPanelAdvancedLayout.setHorizontalGroup(
            jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoExitConditionNone)
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addComponent(rdoExitCondAnotherAlert)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExitCondConfigure))
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(rdoExitCondBars)
                            .addComponent(rdoExitCondPercent, GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(txtExitCondPercent, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
                            .addComponent(txtExitCondBars))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel5))))
                .addGap(44, 44, 44)
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(66, Short.MAX_VALUE))
        );
        jPanelAdvancedLayout.setVerticalGroup(
            jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelAdvancedLayout.createSequentialGroup()
                .addComponent(rdoExitConditionNone)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtExitCondPercent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel4))
                    .addComponent(rdoExitCondPercent))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtExitCondBars, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel5))
                    .addComponent(rdoExitCondBars))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoExitCondAnotherAlert)
                    .addComponent(btnExitCondConfigure)))
            .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())))
        );

        // Sections stack from top to bottom: entry times, exits, risk management, advanced, then
        // the three buttons. The gap above the buttons stretches, which lets sizeForm change the
        // height without squeezing the panels.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonSimulateBuy, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonSimulateSell, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanelAdvanced, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jPanelRiskManagement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelRiskManagement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelAdvanced, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(buttonSimulateBuy)
                    .addComponent(buttonSimulateSell))
                .addContainerGap())
        );

        // Simulate Buy is the default button, so pressing Enter in the dialog simulates a long
        // trade.
        getRootPane().setDefaultButton(buttonSimulateBuy);

        getRootPane().setDefaultButton(buttonSimulateBuy);
        // pack runs while the advanced panel is still visible. The constructor then hides the
        // panel, and sizeForm takes over the height from there.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Sets the direction to long, then closes with RET_OK so the caller knows to build the
     * request.
     */
    private void buttonSimulateBuyActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonSimulateBuyActionPerformed
    {//GEN-HEADEREND:event_buttonSimulateBuyActionPerformed
        isLong = true;
        loadData();
        doClose(RET_OK);
    }//GEN-LAST:event_buttonSimulateBuyActionPerformed

    /**
     * Cancel leaves every widget and field as it was; only the return status tells the caller to
     * ignore them.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {//GEN-HEADEREND:event_cancelButtonActionPerformed
        doClose(RET_CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Closes the dialog
     */
    private void closeDialog(WindowEvent evt)//GEN-FIRST:event_closeDialog
    {//GEN-HEADEREND:event_closeDialog
        // Reached from the close box through the window listener set up in initComponents.
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    /**
     * Sell forces a short direction, as Buy forces a long one, whatever a loaded request set.
     */
    private void buttonSimulateSellActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonSimulateSellActionPerformed
    {//GEN-HEADEREND:event_buttonSimulateSellActionPerformed
        // Both Simulate buttons report RET_OK, so the caller tells them apart only through
        // getIsLong.
        isLong = false;
        loadData();
        doClose(RET_OK);
    }//GEN-LAST:event_buttonSimulateSellActionPerformed

    private void loadData()
    {
    }

    /**
     * Keeps the entry start no later than the entry end, then refreshes the start value label.
     */
    private void jSliderStartTimeStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderStartTimeStateChanged
    {//GEN-HEADEREND:event_jSliderStartTimeStateChanged
        // The work is queued with invokeLater, so it runs after the current change notification
        // has finished and reads both sliders' settled values.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Start clock time is the market open plus the start slider's minutes.
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());

                // End clock time is the market close plus the end slider's offset, which is zero
                // or less.
                Calendar endTimeCal = Calendar.getInstance();
                endTimeCal.setTime(Environment.getInstance().getMarketCloseLocalTime());
                endTimeCal.add(Calendar.MINUTE, jSliderEndTime.getValue());

                // For example, with a 9:30 open and a 4:00 close, end slider -120 gives 2:00 PM,
                // and start slider 300 gives 2:30 PM, which is later.
                if (startTimeCal.getTimeInMillis() > endTimeCal.getTimeInMillis())
                {
                    // The minutes from the open to the end time become the start slider's new
                    // value. In the example, 2:00 PM minus 9:30 AM gives 270, placing the start at
                    // 2:00 PM.
                    int enforcedMaxStart = (int) (endTimeCal.getTimeInMillis() - Environment.getInstance().getMarketOpenLocalTime().getTime()) / 1000 / 60;
                    jSliderStartTime.setValue(enforcedMaxStart);
                }

                // The label is refreshed whether or not a clamp happened. A clamp sets the value,
                // which runs this handler again; that run finds the times in order and only
                // updates the label.
                setStartTime();
            }
        });
    }//GEN-LAST:event_jSliderStartTimeStateChanged

    /**
     * Each column radio sets the other to its opposite on every change, whether it was selected or
     * cleared. The chain stops because setSelected with an unchanged value fires no further event.
     */
    private void radioColumnsStrategyStateChanged(ChangeEvent evt)//GEN-FIRST:event_radioColumnsStrategyStateChanged
    {//GEN-HEADEREND:event_radioColumnsStrategyStateChanged
        radioColumnsFavorites.setSelected(!radioColumnsStrategy.isSelected());
    }//GEN-LAST:event_radioColumnsStrategyStateChanged

    private void radioColumnsFavoritesStateChanged(ChangeEvent evt)//GEN-FIRST:event_radioColumnsFavoritesStateChanged
    {//GEN-HEADEREND:event_radioColumnsFavoritesStateChanged
        radioColumnsStrategy.setSelected(!radioColumnsFavorites.isSelected());
    }//GEN-LAST:event_radioColumnsFavoritesStateChanged

    /**
     * Acts only when this radio becomes selected. Clearing the other three fires their listeners,
     * which do nothing because those radios are being deselected.
     */
    private void rdoExitTimeMinutesAfterStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitTimeMinutesAfterStateChanged
    {//GEN-HEADEREND:event_rdoExitTimeMinutesAfterStateChanged
        if (rdoExitTimeMinutesAfter.isSelected())
        {
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitTimeMinutesAfterStateChanged

    /**
     * Same pattern as the other timed-exit radios: a newly selected one clears the remaining
     * three.
     */
    private void rdoExitTAtTheCloseStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitTAtTheCloseStateChanged
    {//GEN-HEADEREND:event_rdoExitTAtTheCloseStateChanged
        if (rdoExitTAtTheClose.isSelected())
        {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitTAtTheCloseStateChanged

    private void rdoExitTimeAtTheOpenStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitTimeAtTheOpenStateChanged
    {//GEN-HEADEREND:event_rdoExitTimeAtTheOpenStateChanged
        if (rdoExitTimeAtTheOpen.isSelected())
        {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitTimeAtTheOpenStateChanged

    private void rdoExitTimeFutureCloseStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitTimeFutureCloseStateChanged
    {//GEN-HEADEREND:event_rdoExitTimeFutureCloseStateChanged
        if (rdoExitTimeFutureClose.isSelected())
        {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitTimeFutureCloseStateChanged

    /**
     * Selecting $ clears %, and the % handler below does the reverse. Neither handler acts on
     * deselection.
     */
    private void rdoByAtLeastDollarStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoByAtLeastDollarStateChanged
    {//GEN-HEADEREND:event_rdoByAtLeastDollarStateChanged
        if (rdoByAtLeastDollar.isSelected())
            rdoByAtLeastPercent.setSelected(false);
    }//GEN-LAST:event_rdoByAtLeastDollarStateChanged

    private void rdoByAtLeastPercentStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoByAtLeastPercentStateChanged
    {//GEN-HEADEREND:event_rdoByAtLeastPercentStateChanged
        if (rdoByAtLeastPercent.isSelected())
            rdoByAtLeastDollar.setSelected(false);
    }//GEN-LAST:event_rdoByAtLeastPercentStateChanged

    /**
     * The four exit-condition radios use the same select-then-clear pattern as the timed-exit
     * group.
     */
    private void rdoExitConditionNoneStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitConditionNoneStateChanged
    {//GEN-HEADEREND:event_rdoExitConditionNoneStateChanged
        if (rdoExitConditionNone.isSelected())
        {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondBars.setSelected(false);
            rdoExitCondPercent.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitConditionNoneStateChanged

    private void rdoExitCondPercentStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitCondPercentStateChanged
    {//GEN-HEADEREND:event_rdoExitCondPercentStateChanged
        if (rdoExitCondPercent.isSelected())
        {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondBars.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitCondPercentStateChanged

    private void rdoExitCondBarsStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitCondBarsStateChanged
    {//GEN-HEADEREND:event_rdoExitCondBarsStateChanged
        if (rdoExitCondBars.isSelected())
        {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondPercent.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitCondBarsStateChanged

    private void rdoExitCondAnotherAlertStateChanged(ChangeEvent evt)//GEN-FIRST:event_rdoExitCondAnotherAlertStateChanged
    {//GEN-HEADEREND:event_rdoExitCondAnotherAlertStateChanged
        if (rdoExitCondAnotherAlert.isSelected())
        {
            rdoExitCondBars.setSelected(false);
            rdoExitCondPercent.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }//GEN-LAST:event_rdoExitCondAnotherAlertStateChanged

    /**
     * Logs the label's new x at debug level. Moves come from setSliderLabelPosition.
     */
    private void labelStartTimeValueComponentMoved(ComponentEvent evt)//GEN-FIRST:event_labelStartTimeValueComponentMoved
    {//GEN-HEADEREND:event_labelStartTimeValueComponentMoved
        logger.debug("labelStartTimeValue moved " + labelStartTimeValue.getLocation().x + ", evt=" + evt);
    }//GEN-LAST:event_labelStartTimeValueComponentMoved

    /**
     * Mirror of the start handler: if the end moves before the start, the end slider is pulled up
     * to the start time.
     */
    private void jSliderEndTimeStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderEndTimeStateChanged
    {//GEN-HEADEREND:event_jSliderEndTimeStateChanged
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());

                Calendar endTimeCal = Calendar.getInstance();
                endTimeCal.setTime(Environment.getInstance().getMarketCloseLocalTime());
                endTimeCal.add(Calendar.MINUTE, jSliderEndTime.getValue());

                if (startTimeCal.getTimeInMillis() > endTimeCal.getTimeInMillis())
                {
                    // For example, start slider 300 gives 2:30 PM, and end slider -180 gives 1:00
                    // PM. 2:30 PM minus the 4:00 PM close is -90 minutes, so the end is set to
                    // 2:30 PM.
                    int enforcedMaxEnd = (int) (startTimeCal.getTimeInMillis() - Environment.getInstance().getMarketCloseLocalTime().getTime()) / 1000 / 60;
                    jSliderEndTime.setValue(enforcedMaxEnd);
                }

                setEndTime();
            }
        });
    }//GEN-LAST:event_jSliderEndTimeStateChanged

    /**
     * Deferred like the other time sliders. It only rewrites and moves the minutes label.
     */
    private void jSliderTimeAfterEntryStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderTimeAfterEntryStateChanged
    {//GEN-HEADEREND:event_jSliderTimeAfterEntryStateChanged
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                setTimeAfterEntryExit();
            }
        });
    }//GEN-LAST:event_jSliderTimeAfterEntryStateChanged

    /**
     * Rewrites the days sentence after the current event finishes. No value label is moved for
     * this slider.
     */
    private void jSliderDailyExitDaysStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderDailyExitDaysStateChanged
    {//GEN-HEADEREND:event_jSliderDailyExitDaysStateChanged
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                setDailyExitDays();
            }
        });

    }//GEN-LAST:event_jSliderDailyExitDaysStateChanged

    private void jSliderTimeStopStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderTimeStopStateChanged
    {//GEN-HEADEREND:event_jSliderTimeStopStateChanged
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());

                // Only the time-stop label is refreshed. This slider is not checked against the
                // entry start or end.
                setTimeStop();
            }
        });

    }//GEN-LAST:event_jSliderTimeStopStateChanged

    /**
     * Unlike the time sliders, the test-days label is updated straight away rather than through
     * invokeLater.
     */
    private void jSliderTestDaysStateChanged(ChangeEvent evt)//GEN-FIRST:event_jSliderTestDaysStateChanged
    {//GEN-HEADEREND:event_jSliderTestDaysStateChanged
        setTestDays();
    }//GEN-LAST:event_jSliderTestDaysStateChanged

    /**
     * Flips the panel's visibility. The resulting shown or hidden event, not this handler, resizes
     * the dialog.
     */
    private void buttonShowAdvancedActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonShowAdvancedActionPerformed
    {//GEN-HEADEREND:event_buttonShowAdvancedActionPerformed
        jPanelAdvanced.setVisible(!jPanelAdvanced.isVisible());
    }//GEN-LAST:event_buttonShowAdvancedActionPerformed

    private void jPanelAdvancedComponentShown(ComponentEvent evt)//GEN-FIRST:event_jPanelAdvancedComponentShown
    {//GEN-HEADEREND:event_jPanelAdvancedComponentShown
        sizeForm();
    }//GEN-LAST:event_jPanelAdvancedComponentShown

    private void jPanelAdvancedComponentHidden(ComponentEvent evt)//GEN-FIRST:event_jPanelAdvancedComponentHidden
    {//GEN-HEADEREND:event_jPanelAdvancedComponentHidden
        sizeForm();
    }//GEN-LAST:event_jPanelAdvancedComponentHidden
    /**
     * Internal column codes chosen through the Set button. It starts empty and is replaced as a
     * whole each time that dialog is confirmed.
     */
    private List<String> displayColumns = new ArrayList<>();
 
    /**
     * Returns the dialog's own list rather than a copy, so a later confirmed Set replaces the
     * contents the caller sees.
     */
    public List<String> getDisplayColumns()
    {
        return displayColumns;
    }
    
    /**
     * Lets the user pick result columns in a ConfigWindow and stores their internal codes.
     */
    private void buttonViewFavoriteColumnsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_buttonViewFavoriteColumnsActionPerformed
    {
        // The window is started from a fixed prefix followed by the current entry condition.
        String initialString = "O=8000000000000000000000000_41D_0&WN=My+Alerts&" + this.entryCondition;
        ConfigWindow configWindow = new ConfigWindow(this.parent, true, true, false, false, connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, initialString);
        configWindow.setVisible(true);
        // The result is read as soon as setVisible returns. If the window is cancelled, the
        // previous list and radio choice stay as they were.
        if (configWindow.getDialogResultOK())
        {
            // The old list is cleared before refilling, so the same code can appear more than once
            // only if the strategy lists it more than once.
            displayColumns.clear();
            for (ConfigWindowManager.IDisplayColumn displayColumn : configWindow.getAlertStrategy().getColumns())
            {
                // Null entries in the strategy's column list are skipped and add no code.
                if (null != displayColumn)
                {
                    String code = displayColumn.getInternalCode();
                    displayColumns.add(code);
                }
            }
            // Confirming columns also switches the results option to Favorites. The Strategy radio
            // is then cleared by its listener.
            radioColumnsFavorites.setSelected(true);
        }
    }//GEN-LAST:event_buttonViewFavoriteColumnsActionPerformed

    /**
     * Lets the user define an exit strategy in a ConfigWindow opened with the entry condition
     * string, not the stored exitCondition.
     */
    private void btnExitCondConfigureActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExitCondConfigureActionPerformed
    {//GEN-HEADEREND:event_btnExitCondConfigureActionPerformed
        ConfigWindow configWindow = new ConfigWindow(this.parent, true, false, false, false, connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, entryCondition);
        configWindow.setVisible(true);
        if (configWindow.getDialogResultOK())
        {
            // On OK, the strategy's config string becomes the exit condition sent with later
            // requests.
            exitCondition = configWindow.getAlertStrategy().makeConfigString();
            rdoExitCondAnotherAlert.setEnabled(true);
            // Selecting the alert radio clears the other exit-condition radios through its
            // listener.
            rdoExitCondAnotherAlert.setSelected(true);
        }
    }//GEN-LAST:event_btnExitCondConfigureActionPerformed

    /**
     * Recomputes only the dialog height, keeps the width, and relabels the toggle button to match
     * the panel's visibility. Any exception is logged and the size is left unchanged.
     */
    private void sizeForm()
    {
        try
        {
            if (jPanelAdvanced.isVisible())
            {
                buttonShowAdvanced.setText("Hide Advanced");
                jPanelAdvanced.validate();
                int panelLocation = jPanelAdvanced.getLocation().y;
                int panelHeight = 182;
                // The new height is the panel top plus panelHeight 182, plus the Simulate Buy
                // height, plus 50. For example, a top of 520 and a 23-pixel button give 520 + 182
                // + 23 + 50 = 775.
                int newHeight = panelLocation + panelHeight + this.buttonSimulateBuy.getHeight() + 50;
                setSize(getWidth(), newHeight);
            }
            else
            {
                buttonShowAdvanced.setText("Show Advanced");
                // The collapsed height ends below the risk-management panel: its top plus its
                // height plus the button height plus 50. For example, 300 + 90 + 23 + 50 = 463.
                int newHeight = jPanelRiskManagement.getLocation().y + jPanelRiskManagement.getHeight() + this.buttonSimulateBuy.getHeight() + 50;
                setSize(getWidth(), newHeight);
            }
        }
        catch (Exception ex)
        {
            logger.warn("Exception in SizeForm: ", ex);
        }
    }
    
    /**
     * Shows the raw day count and moves the label over the slider thumb.
     */
    private void setTestDays()
    {
        labelTestDaysValue.setText(String.valueOf(jSliderTestDays.getValue()));
        setSliderLabelPosition(jSliderTestDays, labelTestDaysValue, jPanelTestDaysValue);        
    }

    /**
     * Shows the close time plus the slider offset. For example, 4:00 PM with -30 shows 03:30 PM.
     */
    private void setTimeStop()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
        cal.add(Calendar.MINUTE, jSliderTimeStop.getValue());
        Date currentStartTime = cal.getTime();
        labelTimeStopValue.setText(displayTime(currentStartTime));
        setSliderLabelPosition(jSliderTimeStop, labelTimeStopValue, jPanelTimeStopValue);
    }
    
    private void setDailyExitDays()
    {
        String exitAtTheCloseOpen = "Open";
        // "Close" is used only while the future-close radio is selected. Every other timeout
        // choice, including the intraday ones, words the sentence with Open.
        if (rdoExitTimeFutureClose.isSelected())
            exitAtTheCloseOpen = "Close";
                
        labelDaysLater.setText("");
        // Value 0 reads "Tomorrow at the Open", 1 reads "Day after tomorrow...", and 3 with future
        // close reads "Tomorrow + 3 days at the Close".
        if (jSliderDailyExitDays.getValue() == 0)
            labelDaysLater.setText("Tomorrow at the " + exitAtTheCloseOpen);
        else if (jSliderDailyExitDays.getValue() == 1)
            labelDaysLater.setText("Day after tomorrow (tomorrow + 1 day) at the " + exitAtTheCloseOpen);
        else if (jSliderDailyExitDays.getValue() > 1)
            labelDaysLater.setText("Tomorrow + " + jSliderDailyExitDays.getValue() + " days at the " + exitAtTheCloseOpen);
    }

    /**
     * Shows the minutes value and moves it over the slider thumb.
     */
    private void setTimeAfterEntryExit()
    {
        labelTimeAfterEntryValue.setText(String.valueOf(jSliderTimeAfterEntry.getValue()));
        setSliderLabelPosition(jSliderTimeAfterEntry, labelTimeAfterEntryValue, jPanelTimeAfterEntryValue);
    }

    /**
     * Open time plus the slider minutes, formatted and placed over the thumb. Any exception here
     * is swallowed, and the label keeps its old text or position.
     */
    private void setStartTime()
    {
        try
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Environment.getInstance().getMarketOpenLocalTime());
            cal.add(Calendar.MINUTE, jSliderStartTime.getValue());
            
            Date currentStartTime = cal.getTime();
            labelStartTimeValue.setText(displayTime(currentStartTime));

            setSliderLabelPosition(jSliderStartTime, labelStartTimeValue, jPanelStartTimeValue);
        }
        catch (Exception ex)
        {
            ex.toString();  // Exceptions here are ignored
        }
    }

    /**
     * Close time plus the slider offset. For example, 4:00 PM and -60 show 03:00 PM.
     */
    private void setEndTime()
    {        
        Calendar cal = Calendar.getInstance();
        cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
        cal.add(Calendar.MINUTE, jSliderEndTime.getValue());
        
        Date currentEndTime = cal.getTime();
        labelEndTimeValue.setText(displayTime(currentEndTime));

        setSliderLabelPosition(jSliderEndTime, labelEndTimeValue, jPanelEndTimeValue);
    }

    /**
     * Centres the value label above the slider thumb inside the label's null-layout panel. The
     * slider and its panel share a parent, so the difference between their x values is the
     * slider's offset inside the panel.
     */
    private void setSliderLabelPosition(JSlider slider, JLabel label, JPanel labelPanel)
    {
        // The label is resized to the width of its text measured with the dialog's font metrics,
        // so centring uses the real width.
        int labelWidth = this.getGraphics().getFontMetrics().stringWidth(label.getText());
        label.setSize(labelWidth, label.getSize().height);
        
        // Position of the value within the slider's range, from 0 to 1. For example, min -390, max
        // 0 and value -90 give 300/390, about 0.77. If min equals max, this is 0.0/0, which is
        // NaN, and the label ends at x 0.
        double percentMax = ((double) (slider.getValue() - slider.getMinimum()) / (slider.getMaximum() - slider.getMinimum()));

        // Gap between the panel's left edge and the slider, and the gap left over on the right.
        // sliderLeft to sliderRight then spans the slider's own width.
        int leftHandBuffer = slider.getLocation().x - labelPanel.getLocation().x;
        int rightHandBuffer = labelPanel.getWidth() - slider.getWidth() - leftHandBuffer;
        
        int sliderLeft = leftHandBuffer;
        int sliderRight = labelPanel.getWidth() - rightHandBuffer;
        Double distanceFromLeft = (sliderRight - sliderLeft) * percentMax;
        // For example, left 110, width 577 and fraction 0.5 give 110 + 288.5 = 398.5. Subtracting
        // half of a 50-pixel label (integer 25) gives 373.5, and intValue truncates it to 373.
        Double desiredLocationX = sliderLeft + distanceFromLeft - (labelWidth / 2);

        int tickX = desiredLocationX.intValue();
        Point tickPoint = label.getLocation();
        tickPoint.x = tickX;
        label.setLocation(tickPoint);        
    }
   
    private String displayTime(Date date)
    {
        // Formats as 12-hour time with a leading zero and an AM/PM marker, such as 09:30 AM, in
        // the Environment's time zone. A new formatter is made per call, so no SimpleDateFormat
        // state is shared.
        DateFormat formatter = new SimpleDateFormat("hh:mm a");
        formatter.setTimeZone(Environment.getInstance().getTimeZone());
        return formatter.format(date);        
    }

    /**
     * Closes the dialog
     */
    private void doClose(int retStatus)
    {
        // The status is stored before hiding, so a modal caller that resumes when
        // setVisible(false) returns already sees it.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Sets every slider range from the market hours and the day bound, and writes the matching min
     * and max label texts.
     */
    private void setSlidersMinMax()
    {
        Date marketOpenLocal = Environment.getInstance().getMarketOpenLocalTime();
        Date marketCloseLocal = Environment.getInstance().getMarketCloseLocalTime();

        Calendar cal = Calendar.getInstance();
        cal.setTime(marketCloseLocal);
        
        // Session length in minutes. For a 9:30 open and a 4:00 close this is 390.
        int totalMinutes = (int) ((marketCloseLocal.getTime() - marketOpenLocal.getTime()) / 1000 / 60);
        
        // Setting the maximum to 0 first pulls any larger current value down to 0, the close,
        // before the minimum drops to -390 in the example.
        jSliderEndTime.setMaximum(0);
        jSliderEndTime.setMinimum(-totalMinutes);

        // The start slider runs from 0 at the open to the full session length at the close.
        jSliderStartTime.setMinimum(0);
        jSliderStartTime.setMaximum(totalMinutes);

        // The time-stop slider uses the same negative-offset-from-close scale as the end slider.
        jSliderTimeStop.setMaximum(0);
        jSliderTimeStop.setMinimum(-totalMinutes);        

        // Minutes after entry runs from 1 up to the session length, and its max label is written
        // to match.
        jSliderTimeAfterEntry.setMinimum(1);
        jSliderTimeAfterEntry.setMaximum(totalMinutes);
        labelTimeAfterEntryMax.setText(totalMinutes + " min");

        // The days-later slider starts at 0, which its label words as tomorrow. Test days start at
        // 1, so a test always covers at least one day.
        jSliderDailyExitDays.setMinimum(0);
        jSliderDailyExitDays.setMaximum(ODDS_MAKER_BACKTEST_DAYS);

        jSliderTestDays.setMinimum(1);
        jSliderTestDays.setMaximum(ODDS_MAKER_BACKTEST_DAYS);

        // These four labels show the real open and close times. The time-stop min and max labels
        // keep the texts set in initComponents.
        labelStartTimeMin.setText(displayTime(marketOpenLocal));
        labelStartTimeMax.setText(displayTime(marketCloseLocal));
        labelEndTimeMin.setText(displayTime(marketOpenLocal));
        labelEndTimeMax.setText(displayTime(marketCloseLocal));
        labelTestDaysMax.setText(ODDS_MAKER_BACKTEST_DAYS + " days");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try
        {
            // Tries to switch to the Nimbus look and feel if it is installed. If it is not
            // installed, the default look stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            // Each look-and-feel failure is logged through java.util.logging, and the dialog is
            // still created.
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Standalone launch with a throwaway owner frame, no connection, and empty entry
                // condition and title. The ConfigWindow buttons then receive a null connection.
                OddsMakerConfig dialog = new OddsMakerConfig(new JFrame(), true, null, "", "");
                dialog.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        // Closing this stand-alone dialog ends the JVM. The dialog's own listener
                        // has already turned the close into RET_CANCEL.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnExitCondConfigure;
    private JButton buttonShowAdvanced;
    private JButton buttonSimulateBuy;
    private JButton buttonSimulateSell;
    private JButton buttonViewFavoriteColumns;
    private JButton cancelButton;
    private JCheckBox chkProfitTarget;
    private JCheckBox chkStopLoss;
    private JCheckBox chkWiggle;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel7;
    private JPanel jPanel8;
    /**
     * Advanced exit panel. It is hidden by the constructor, and its visibility is toggled by Show
     * Advanced.
     */
    private JPanel jPanelAdvanced;
    private JPanel jPanelEndTimeValue;
    private JPanel jPanelRiskManagement;
    /**
     * Null-layout strip under the start slider that holds the moving start-time label.
     */
    private JPanel jPanelStartTimeValue;
    private JPanel jPanelTestDaysValue;
    private JPanel jPanelTimeAfterEntryValue;
    private JPanel jPanelTimeStopValue;
    private JSlider jSliderDailyExitDays;
    private JSlider jSliderEndTime;
    /**
     * Minutes after the market open, from 0 to the session length.
     */
    private JSlider jSliderStartTime;
    private JSlider jSliderTestDays;
    private JSlider jSliderTimeAfterEntry;
    /**
     * Offset from the close in minutes, from minus the session length to 0. It is sent negated as
     * minutes before the close.
     */
    private JSlider jSliderTimeStop;
    private JLabel labelDaysLater;
    private JLabel labelDaysLaterMax;
    private JLabel labelDaysLaterMin;
    private JLabel labelEndTime;
    private JLabel labelEndTimeMax;
    private JLabel labelEndTimeMin;
    private JLabel labelEndTimeValue;
    private JLabel labelStartTime;
    private JLabel labelStartTimeMax;
    private JLabel labelStartTimeMin;
    private JLabel labelStartTimeValue;
    private JLabel labelTestDaysMax;
    private JLabel labelTestDaysMin;
    private JLabel labelTestDaysValue;
    private JLabel labelTimeAfterEntryMax;
    private JLabel labelTimeAfterEntryMin;
    private JLabel labelTimeAfterEntryValue;
    private JLabel labelTimeStopMax;
    private JLabel labelTimeStopMin;
    private JLabel labelTimeStopValue;
    private JLabel lblProfitTargetDollar;
    private JLabel lblProfitTargetPercent;
    private JLabel lblStopLossDollar;
    private JLabel lblStopLossPercent;
    private JRadioButton radioColumnsFavorites;
    private JRadioButton radioColumnsStrategy;
    private JRadioButton rdoByAtLeastDollar;
    private JRadioButton rdoByAtLeastPercent;
    private JRadioButton rdoExitCondAnotherAlert;
    private JRadioButton rdoExitCondBars;
    private JRadioButton rdoExitCondPercent;
    private JRadioButton rdoExitConditionNone;
    private JRadioButton rdoExitTAtTheClose;
    private JRadioButton rdoExitTimeAtTheOpen;
    private JRadioButton rdoExitTimeFutureClose;
    /**
     * Initially selected timed exit. If no timed-exit radio is selected, getOddsMakerRequest also
     * falls back to this type.
     */
    private JRadioButton rdoExitTimeMinutesAfter;
    private JTextField txtExitCondBars;
    private JTextField txtExitCondPercent;
    private JTextField txtProfitTarget;
    private JTextField txtStopLoss;
    // End of variables declaration//GEN-END:variables

    private int returnStatus = RET_CANCEL;
}
