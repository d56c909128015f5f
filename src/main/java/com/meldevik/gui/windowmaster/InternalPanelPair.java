package com.meldevik.gui.windowmaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

/**
 * Classes that may be nested inside of WindowMaster.
 * Each instance is associated with a TitleBar and a client window.
 */
public interface InternalPanelPair {
    /**
     * The title bar for the panel pair, where the combo box goes,
     * and where the popup menu will be accessed. 
     * @see PanelPair#getTopSmall() 
     * @return The title bar.
     */
    public JPanel getTopSmall ();
    /**
     * The client portion of the panel pair. 
     * @see PanelPair#getClient() 
     * @return The client portion of the panel pair.
     */
    public JPanel getClient ();
    /**
     * The translated name of the window type. 
     * Example, "Order Ticket". 
     * @see PanelPair#getWindowName() 
     * @return The translated name of the window type.
     */
    public String getWindowName ();
    /**
     * The popup menu associated with this panel pair. 
     * @see PanelPair#getPopup() 
     * @return The popup.
     */
    public JPopupMenu getPopup ();
    /**
     * This panel is being removed or the window is being closed. 
     * Completely tear this object down, and remove any objects that are 
     * using resources in this object, such as event listeners. 
     * @see PanelPair#dispose() 
     */
    public void dispose ();
    /**
     * Create and insert the XML for this panel into the given 
     * parent element.
     * Typically, this is just a call to 
     * {@link WindowMaster#SaveBase(org.w3c.dom.Element, com.meldevik.gui.windowmaster.InternalPanelPair) } 
     * followed by saving the stuff which is unique to this window type.
     * @param parent The parent element, supporting write operations.
     * @see PanelPair#saveToLayout() 
     */
    public void addToLayout (Element parent);
    
    /**
     * Restore this panel to its previous state.
     * This routine is concerned with that which is unique to the layout type. 
     * @param serialized An XML representation of the previous state. 
     * @see PanelPair#loadFromLayout(String) 
     */
    public void loadFromLayout (Element serialized);
    
    /**
     * A unique internal name for the class. 
     * Never translated, used in the saved state of the window. 
     * @see PanelPair#getFormType() 
     * @return The internal name for the window type.
     */
    public String getFormType ();
    
    /**
     * The name of the icon for the window type.
     * @return The icon name.
     */
    public String getWindowIconName ();
}
