package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.util.ExitAction;
import com.meldevik.util.RowDataTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Settings dialog of a window: the table's cell and header fonts, and for alert windows
 * whether a sound file plays for each new row, and which file. OK applies the fonts to the table
 * as the windows' restore does, and sends WINDOW_CLOSING through a hidden button, so callers read
 * the rest of the result in windowClosing.
 */
public class WindowSettings extends javax.swing.JDialog {

    /**
     * We use this to indirectly call our exit action.
     */
    private final JButton mockButton = new JButton();
    /**
     * Only OK sets this. Cancel and closing the window leave it false.
     */
    private boolean isDialogResultOK = false;
    /**
     * Starts as the caller's file. Browse replaces it only when a file is approved, so cancelling
     * the file chooser keeps the old one.
     */
    private File soundFile;
    private final JCheckBox soundCheckBox = new JCheckBox("Play a sound for new rows");
    private final JTextField soundFileField = new JTextField(25);
    private final String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    private final JComboBox<String> cellFamily = new JComboBox<String>(families);
    private final JComboBox<String> headerFamily = new JComboBox<String>(families);

    public WindowSettings(Frame parent, boolean modal, RowDataTable table, boolean isInSoundMode, File soundFile,
            ConfigWindowManager.ConfigurationType type) {
        super(parent, modal);
        setTitle("Window Settings");
        this.soundFile = soundFile;
        soundCheckBox.setSelected(isInSoundMode);
        // Not editable, so the path can only come from Browse.
        soundFileField.setEditable(false);
        soundFileField.setText(null == soundFile ? "" : soundFile.getPath());
        // Clicking this button runs the ExitAction, which sends WINDOW_CLOSING to the callers.
        mockButton.setAction(new ExitAction(this, "Mock"));

        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter("Sound files", "wav", "au", "aif", "aiff"));
                // The file chooser opens at the current choice.
                chooser.setSelectedFile(WindowSettings.this.soundFile);
                if (chooser.showOpenDialog(WindowSettings.this) == JFileChooser.APPROVE_OPTION) {
                    WindowSettings.this.soundFile = chooser.getSelectedFile();
                    soundFileField.setText(WindowSettings.this.soundFile.getPath());
                }
            }
        });
        JPanel fields = new JPanel(new BorderLayout(6, 6));
        fields.setBorder(BorderFactory.createTitledBorder("Sound"));
        fields.add(soundCheckBox, BorderLayout.NORTH);
        fields.add(soundFileField, BorderLayout.CENTER);
        fields.add(browseButton, BorderLayout.EAST);

        final Font cellFont = table.getFont();
        final Font headerFont = table.getTableHeader().getFont();
        // The model keeps a family that is not among the system's, so OK alone changes nothing.
        cellFamily.getModel().setSelectedItem(cellFont.getFamily());
        headerFamily.getModel().setSelectedItem(headerFont.getFamily());
        // Sizes run from 1 to 200 in steps of 1. The table's current size must lie in that range,
        // or the model's constructor throws.
        final JSpinner cellSize = new JSpinner(new SpinnerNumberModel(cellFont.getSize(), 1, 200, 1));
        final JSpinner headerSize = new JSpinner(new SpinnerNumberModel(headerFont.getSize(), 1, 200, 1));
        JPanel fonts = new JPanel(new GridLayout(2, 3, 6, 6));
        fonts.setBorder(BorderFactory.createTitledBorder("Fonts"));
        fonts.add(new JLabel("Cells"));
        fonts.add(cellFamily);
        fonts.add(cellSize);
        fonts.add(new JLabel("Headers"));
        fonts.add(headerFamily);
        fonts.add(headerSize);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before the click, so the callers' windowClosing sees an OK result.
                isDialogResultOK = true;
                try {
                    // A size typed and not yet committed counts too.
                    cellSize.commitEdit();
                    headerSize.commitEdit();
                } catch (ParseException ex) {
                    // A size that does not parse keeps the spinner's last value.
                }
                // The spinners hold Integer values because their models were built from ints. Each
                // new font keeps the style of the font it replaces.
                Font header = new Font((String) headerFamily.getSelectedItem(), headerFont.getStyle(), (Integer) headerSize.getValue());
                table.setTheFont(header);
                table.getTableHeader().setFont(header);
                table.setFont(new Font((String) cellFamily.getSelectedItem(), cellFont.getStyle(), (Integer) cellSize.getValue()));
                // Clicked after the fonts are set and before dispose, so windowClosing sees the
                // new fonts and the OK result.
                mockButton.doClick();
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);

        // The top list window plays no sound, so only alert windows show that choice.
        if (ConfigWindowManager.ConfigurationType.ALERTS == type) {
            // Other window types still return the sound mode and file they were given, unchanged.
            getContentPane().add(fields, BorderLayout.NORTH);
        }
        getContentPane().add(fonts, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }

    public boolean getIsInSoundMode() {
        return soundCheckBox.isSelected();
    }

    public File getUsersSoundChoice() {
        return soundFile;
    }
}
