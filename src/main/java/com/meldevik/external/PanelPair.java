package com.meldevik.external;

import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The set of operations available from the external package.
 *
 */
public interface PanelPair {
    /**
     * Implemented by the host app; each call may add its own items to the popup before it appears.
     */
    public static interface PopupListener {
        /**
         * Called when a popup is about to be shown. The host app can use 
         * this method to populate the popup with custom menu items. 
         * 
         * @param popup The popup menu to be shown.
         * @param windowID The name of the window the popup belongs to.
         */
        public void onPopup(JPopupMenu popup, String windowID);
    }
    
    /**
     * Implemented by the host app to follow the symbol that symbol linking is tracking.
     */
    public static interface SymbolLinkingListener {
        /**
         * The symbol being tracked through symbol linking has just changed its value to symbol. 
         */
        public void onSymbolUpdate(String symbol);
    }
    
    /**
     * Call this to obtain the TopSmall panel. 
     * 
     * @return JPanel TopSmall panel, which should be added to the window layout by the host app.
     */
    JPanel getTopSmall();
    
    /**
     * Call this to obtain the client area. 
     * 
     * @return JPanel client panel, which should be added to the window layout by the host app.
     */
    JPanel getClient();
    
    /**
     * The same window name is handed to PopupListener.onPopup as windowID.
     */
    String getWindowName();
    
    /**
     * Listeners added here stay registered until removed with removePropertyChangeListener.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);

    /** Register to get called when the symbol is updated, due to symbol linking. */
    void setSymbolLinkingListener(SymbolLinkingListener listener);
    
    /** Register a listener to get called when a popup occurs over the selector panel. */
    void setPopupListener(PopupListener listener);
    
    /** Get the popup, modify as needed. */
    JPopupMenu getPopup();
    
    /** Call this when you are no longer holding on to the top-small panel. */
    void dispose();
    
    /**
     * The returned string is what loadFromLayout takes to restore this pair.
     */
    String saveToLayout();
    
    /**
     * Expects a string produced by saveToLayout.
     */
    void loadFromLayout(String layout);
}
