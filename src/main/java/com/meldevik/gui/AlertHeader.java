package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Header for an alert window: an optional icon, a status icon and a selector, in that order.
 */
public class AlertHeader extends JPanel implements ConfigToSelector.LoadFromCollaborateString {
    private final Selector selector;
    
    /**
     * If this image cannot be found the header simply has no form icon.
     */
    private final static String pathAlert = "/resources/alert_Tool.png";
    
    private final AlertPair alertPair;

    private StatusIcon statusIcon;

    static {
        // Start loading the alert configurations from the server.
        ConfigWindowManager configWindowManager = new ConfigWindowManager ();
        configWindowManager.loadFromServer (Environment.getInstance ().getConnectionMaster (), 
                ConfigWindowManager.ConfigurationType.ALERTS, null, null);
    }
    
    /**
     * Only the status icon is released here; safe to call more than once only if
     * StatusIcon.dispose is.
     */
    public void dispose () {
        if (null != statusIcon)
            statusIcon.dispose ();
    }
    
    /** 
     * Creates a new instance of AlertHeader; creates
     * a selector associated with the window master of
     * the provided pair.
     * @param alertPair The alert pair this header belongs to. */
    public AlertHeader(AlertPair alertPair) { 
        // The selector must exist before it is added below and before ConfigToSelector is attached
        // to it.
        selector = new Selector(alertPair.getWindowMaster());
        this.alertPair = alertPair;
        
        JLabel formIcon = Environment.getImageIcon(pathAlert);
        if (formIcon != null) add(formIcon);
        statusIcon = new StatusIcon ();
        add(statusIcon);
        add(selector);

        // The object is not kept; it ties the selector to this header, whose
        // loadFromCollaborateString it may call.
        new ConfigToSelector (selector, ConfigWindowManager.ConfigurationType.ALERTS, 
                this, alertPair.getFormType ());
    }

    @Override
    public void loadFromCollaborateString (String config) {
        alertPair.loadFromCollaborateString (config);
    }

}
