package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.util.ExitAction;
import com.meldevik.util.RowDataTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Settings dialog of a window: whether a sound file plays for each new row, and which file.
 * OK sends WINDOW_CLOSING through a hidden button, so callers read the result in windowClosing.
 */
public class WindowSettings extends javax.swing.JDialog {

    /**
     * We use this to indirectly call our exit action.
     */
    private final JButton mockButton = new JButton();
    private boolean isDialogResultOK = false;
    private File soundFile;
    private final JCheckBox soundCheckBox = new JCheckBox("Play a sound for new rows");
    private final JTextField soundFileField = new JTextField(25);

    public WindowSettings(Frame parent, boolean modal, RowDataTable table, boolean isInSoundMode, File soundFile,
            ConfigWindowManager.ConfigurationType type) {
        super(parent, modal);
        setTitle("Window Settings");
        this.soundFile = soundFile;
        soundCheckBox.setSelected(isInSoundMode);
        soundFileField.setEditable(false);
        soundFileField.setText(null == soundFile ? "" : soundFile.getPath());
        mockButton.setAction(new ExitAction(this, "Mock"));

        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter("Sound files", "wav", "au", "aif", "aiff"));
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

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before the click, so the callers' windowClosing sees an OK result.
                isDialogResultOK = true;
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
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(fields, BorderLayout.CENTER);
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
