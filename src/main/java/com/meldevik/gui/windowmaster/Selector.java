package com.meldevik.gui.windowmaster;

import com.meldevik.gui.Environment;
import com.meldevik.gui.LoadFromCloud;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The combo box at the top of WindowMaster that changes the type of the window.
 */
public class Selector extends JComboBox {
    public Selector (WindowMaster windowMaster) {
        super();
        this.windowMaster = windowMaster;
        // The listener keeps this popup and this combo box, so the menu opens just below the combo
        // box.
        ComboBoxListener listener = new ComboBoxListener(this, popup);
        this.addMouseListener(listener); 
        // The first child is usually the arrow button, which gets its own mouse events; without
        // this listener a click on the arrow would skip the popup.
        this.getComponent(0).addMouseListener(listener);
    }

    /**
     * The WindowMaster that owns and is owned by this object.
     */
    final protected WindowMaster windowMaster;
    
    protected final JPopupMenu popup = new JPopupMenu();
    /**
     * Responsible for showing or hiding the popup menu when the user clicks 
     * the combobox. 
     */
    private class ComboBoxListener extends MouseAdapter {
    JPopupMenu popupMenu;
    JComponent component;

    public ComboBoxListener(JComponent jc, JPopupMenu popupMenu ){
        super();
        this.popupMenu = popupMenu;
        component=jc;
    }

    @Override
    public void mousePressed(MouseEvent e ){
        // A second press while the popup is open closes it rather than reopening it.
        if(popupMenu.isVisible())
            popupMenu.setVisible(false);
        else
            this.popupMenu.show(component, 0, component.getHeight());
    }
}
    
    
    /**
     * Make the given value the only and selected item of the combo box. 
     * @param menuItem The next value to display.
     */
    public void setSelectedMenuItem (String menuItem) {
        // The combo box only ever holds one item, the label of the current window; the real
        // choices live in the popup.
        removeAllItems();
        addItem(menuItem);
        setSelectedItem(menuItem);
    }
    
    /**
     * Fill in the values for this combo box.
     * @param skip This window is shown disabled and selected. 
     */
    public void addOtherWindows (String skip) {
        // Each call appends new items to the same popup, so calling this twice lists every window
        // twice.
        for (final Factory factory : Factory.getAllFactories()) {
            JMenuItem menuItem = new JMenuItem ();
            menuItem.setText(factory.getUserFriendlyName());
            
            // The current type stays in the list but disabled, so picking it again cannot reload
            // it.
            if (factory.getInternalName().equals(skip)) {
                menuItem.setEnabled(false);
                this.setSelectedMenuItem(factory.getUserFriendlyName());
            }

            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    windowMaster.loadFromFactory(factory);
                }
            });
            popup.add(menuItem);
        }
        
        final JMenuItem loadFromCloudMenuItem = new JMenuItem ("Load from Cloud");
        loadFromCloudMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                // The cast assumes the popup sits inside a JFrame; any other root throws
                // ClassCastException.
                final Frame parentFrame = (JFrame) SwingUtilities.getRoot(Selector.this.getPopupMenu());
                final LoadFromCloud loadFromCloud = new LoadFromCloud(
                        parentFrame, 
                        true, 
                        Environment.getInstance().getConnectionMaster().getSendManager());
                loadFromCloud.setLocationRelativeTo(parentFrame);
                // The true argument is taken as modal, so setVisible blocks until the dialog
                // closes and the status is final.
                loadFromCloud.setVisible(true);
                int returnStatus = loadFromCloud.getReturnStatus();
                // Only status 1 with a definition loads anything; otherwise the window stays
                // unchanged (LoadFromCloud returns 1 without one when the item could not be read).
                if (returnStatus == LoadFromCloud.RET_OK && null != loadFromCloud.getItemDefinition()) {
                    windowMaster.loadFromLayout (loadFromCloud.getItemDefinition());
                }
            }
        });
        popup.add(loadFromCloudMenuItem);
        
        add(popup);
    }
    
    
     
     public JPopupMenu getPopupMenu()
     {
         return popup;
     }
}
