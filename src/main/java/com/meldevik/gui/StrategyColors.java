/*
 * The two color buttons double as swatches: each one's background is the only place the pending
 * text or background color is held while the dialog is open. The constructor seeds both swatches
 * and the sample row from the watcher. Picking a color changes only a swatch and the sample. OK
 * copies the swatches to the watcher and repaints the table. Cancel just disposes, so the watcher
 * keeps its old colors.
 */
package com.meldevik.gui;

import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog for choosing the text and background colors of one multi-strategy window strategy's
 * rows. OK sets them on the strategy and repaints the table.
 */
public class StrategyColors extends javax.swing.JDialog {

    /**
     * The label is a single space so the button has a size; its background shows the chosen color.
     */
    private final JButton foregroundButton = new JButton(" ");
    private final JButton backgroundButton = new JButton(" ");
    private final JLabel sampleLabel = new JLabel("Sample alert row");

    public StrategyColors(Frame parent, boolean modal, final MultiStrategy.DataWatcher watcher, final RowDataTableModel tableModel) {
        super(parent, modal);
        setTitle("Strategy Colors");
        foregroundButton.setBackground(watcher.getForeground());
        backgroundButton.setBackground(watcher.getBackground());
        // A JLabel paints its background only when opaque, so without this the sample would not
        // show the background color.
        sampleLabel.setOpaque(true);
        sampleLabel.setForeground(watcher.getForeground());
        sampleLabel.setBackground(watcher.getBackground());
        foregroundButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setColor(foregroundButton, true);
            }
        });
        backgroundButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setColor(backgroundButton, false);
            }
        });

        // Three rows of label and control pairs, with 6 pixel gaps.
        JPanel fields = new JPanel(new GridLayout(3, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Text:"));
        fields.add(foregroundButton);
        fields.add(new JLabel("Background:"));
        fields.add(backgroundButton);
        fields.add(new JLabel("Sample:"));
        fields.add(sampleLabel);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The watcher changes only here, so Cancel or closing the window leaves the
                // strategy's colors as they were.
                watcher.setForeground(foregroundButton.getBackground());
                watcher.setBackground(backgroundButton.getBackground());
                // The table re-renders every row, so the strategy's rows pick up the new colors.
                tableModel.fireTableDataChanged();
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

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Lets the user choose a color for the given square, and shows it in the sample as the text
     * or the background color.
     */
    private void setColor(final JButton button, final boolean foreground) {
        // The chooser starts at the square's current color, so cancelling it and reopening shows
        // no change.
        final JColorChooser chooser = AlertColorPicker.simplifyColorChooserPanel(button.getBackground());
        // The chooser dialog is modal; only its OK listener applies a color, and the null cancel
        // listener means Cancel leaves both the square and the sample unchanged.
        JColorChooser.createDialog(this, "Color", true, chooser, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                button.setBackground(chooser.getColor());
                if (foreground)
                    sampleLabel.setForeground(chooser.getColor());
                else
                    sampleLabel.setBackground(chooser.getColor());
            }
        }, null).setVisible(true); // Blocks until the user closes the chooser.
    }
}
