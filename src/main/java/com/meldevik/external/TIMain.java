package com.meldevik.external;

import com.meldevik.data.LoginManager;
import com.meldevik.gui.Environment;
import com.meldevik.gui.windowmaster.WindowMaster;

/**
 * Use this class as an entry point into Trade-Ideas codebase from external code. 
 */
public class TIMain {
    /**
     * Only static members are used, so this class is never instantiated; with assertions enabled,
     * a reflective call fails here.
     */
    private TIMain() { assert false : "Don't call me!"; }
    
    /** A flag that indicates whether the user is logged in. */
    private static boolean loggedIn = false;
    
    /**
     * Call this to set up credentials for the server. 
     * 
     * @param userName
     */
    static public void setObfuscatedUserName(String userName) {
        LoginManager loginManager = 
                Environment.getInstance().getConnectionMaster().getLoginManager();

        // Special login must be switched on before the user name and vendor ID are set, so the
        // login manager uses them together.
        loginManager.setUseSpecialLogin(true);
        loginManager.setUsername(userName);
        
        // TODO, replace hard-coding of the vendor ID.
        loginManager.setVendorId("E*TRADE Java II");
        
        // Only this flag is set here; no connection is checked, so createPanelPair trusts this
        // call alone.
        loggedIn = true;
    }
    
    /** 
     * Call this to create a new pair of panels, ie. a top-small panel + a client 
     * panel. The host app can arrange these panels as they please on a form.  
     * Requires setObfuscatedUserName() to have been called first.
     * @return the new pair of panels
     */
    static public PanelPair createPanelPair() {
        // Every pair needs the credentials set above, so creating one before that call fails fast.
        if (!loggedIn)
            throw new IllegalStateException("Please call setObfuscatedUserName() first.");
        
        // Each call returns a new, independent WindowMaster.
        return new WindowMaster();
    }

}
