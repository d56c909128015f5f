/*
 * Pairs an alert panel, used as the window's client area, with an alert header, used as its top
 * strip, so the window manager can host them as one internal window. registerFactory adds a
 * factory that builds a new window either from the default configuration or, when restoring, from
 * an empty configuration followed by the saved layout element. Saving writes the base window
 * element through WindowMaster and then lets the panel add its own settings. Title, popup and
 * disposal are handed to the panel and header.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class AlertPair implements InternalPanelPair {

    WindowMaster getWindowMaster() {
        return windowMaster;
    }
    
    private final AlertPanel alertPanel;
    private final AlertHeader alertHeader;
    private final WindowMaster windowMaster;
        private static final String CONFIG = "CONFIG";
         /**
          * Given to windows the factory creates fresh; windows restored from a layout start from
          * an empty configuration instead.
          */
         private static final String DEFAULT_CONFIG = "O=30_41D_0&"
                + "MinPrice=1&"
                + "MinRV=0.5&"
                + "MinVol1=50&"
                + "MinVol5D=100000&"
                + "WN=High%2fLow+Ticker&"
                + "SL=X1o5&"
                + "show0=D_Symbol&"
                + "show1=D_Type&"
                + "show2=D_Time&"
                + "show3=D_Desc&"
                + "show4=Price&"
                + "show5=FCD&"
                + "show6=RV&"
                + "show7=TV&"
                + "col_ver=1";
    
    /**
     * windowMaster is assigned first so it is already set when the panel and header, which both
     * receive this pair, are constructed.
     */
    public AlertPair(WindowMaster windowMaster, String initialConfig) {
        this.windowMaster = windowMaster;
        alertPanel = new AlertPanel(Environment.getInstance().getConnectionMaster(), initialConfig, this);
        alertHeader = new AlertHeader(this);
    }

    static final String FORM_TYPE = "ALERT_WINDOW";

    /**
     * The anonymous factory registers itself through add(); FORM_TYPE is both its internal name
     * and this pair's form type.
     */
    public static void registerFactory() {
        new Factory() {

            @Override
            public String getUserFriendlyName() {
                return "Alert Window";
            }

            @Override
            public String getInternalName() {
                return FORM_TYPE;
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster) {
                return new AlertPair(windowMaster,DEFAULT_CONFIG);
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster, Element windowLayout) {
                // Starts empty because the panel's restore supplies the settings from the saved
                // element.
                AlertPair alertPair = new AlertPair(windowMaster,"");
                alertPair.loadFromLayout(windowLayout);
                return alertPair;
            }
        }.add();
    }

    public JPanel getTopSmall() {
        return alertHeader;
    }

    public JPanel getClient() {
        return alertPanel;
    }

    public String getWindowName() {
        return alertPanel.getTheTitle();
    }

    public void dispose() {
        alertPanel.dispose();
        alertHeader.dispose();
    }

    public void addToLayout(Element parent) {
        // SaveBase creates the window element under parent, and the panel writes its settings into
        // that element, which loadFromLayout later passes back to restore.
        Element window = WindowMaster.SaveBase(parent, this);
        alertPanel.SaveLayout(window);
    }

    public void loadFromLayout(Element description) {
        alertPanel.restore(description);
    }

    public String getFormType() {
        return FORM_TYPE;
    }

    public JPopupMenu getPopup() {
        return alertPanel.getPopup();
    }

    /**
     * Replaces the panel's configuration directly, without going through a layout element.
     */
    void loadFromCollaborateString(String config) {
        alertPanel.setConfiguration(config);
    }

    @Override
    public String getWindowIconName() {
        return "ALERTS";
    }
}
