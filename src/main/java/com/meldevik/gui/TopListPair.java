/*
 * Joins a TopListPanel, the window body, and a TopListHeader, its top strip, under one
 * WindowMaster, and registers a factory that builds them under FORM_TYPE. Layout saving and
 * loading, the popup and the window name all come from the panel, while configuration strings
 * picked in the header reach the panel through loadFromCollaborateString. New windows start from
 * DEFAULT_CONFIG; windows rebuilt from a saved layout start empty and are then restored from it.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class TopListPair implements InternalPanelPair {

	private final TopListPanel topListPanel ;
	private final TopListHeader topListHeader ;
	private final WindowMaster windowMaster ;
	private static final String CONFIG = "CONFIG";
	
	/**
	 * Ampersand-joined key=value pairs in query-string form, given to the panel of every newly
	 * created window.
	 */
	private static final String DEFAULT_CONFIG =
			"form=1&show0=Price&show1=FCD&show2=TV&show3=RV&show4=RD" +
			"&MinPrice=1&MinRV=0.5&MinVol5D=150000&MaxPrice=500&sort=MaxRV&X_NYSE=on&X_ARCA=on&X_AMEX=on&XN=on" +
			"&WN=Relative+Volume+Leaders";

	static final String FORM_TYPE = "TOP_LIST_WINDOW" ;
	
	WindowMaster getWindowMaster() {
		return this.windowMaster ;
	}

	public TopListPair(WindowMaster windowMaster, String initialConfig) {
		// Set before the header is built, because TopListHeader's constructor reads it back
		// through getWindowMaster.
		this.windowMaster = windowMaster ;
		topListPanel = new TopListPanel(Environment.getInstance().getConnectionMaster()
				, initialConfig, this) ;
		topListHeader = new TopListHeader(this) ;
	}
    
    public static void registerFactory() {
      new Factory() {

        public String getUserFriendlyName() {
          return "Top List Window";
        }

        public String getInternalName() {
          return FORM_TYPE;
        }

        public InternalPanelPair create(WindowMaster windowMaster) {
          return new TopListPair(windowMaster, DEFAULT_CONFIG);
        }

        public InternalPanelPair create(
            WindowMaster windowMaster, 
            Element windowLayout) {
        	
        	// Starts with an empty configuration because loadFromLayout restores the panel from
        	// the saved element right after.
        	TopListPair topListPair = new TopListPair(windowMaster, "") ;
            topListPair.loadFromLayout(windowLayout);
            return topListPair ;
        }
      }.add();
    }

	public JPanel getTopSmall() {
		return topListHeader ;
	}
	@Override
	public JPanel getClient() {
		return topListPanel;
	}

	@Override
	public String getWindowName() {
		return topListPanel.getWindowName() ;
	}

	@Override
	public void dispose() {
		topListPanel.dispose();
		topListHeader.dispose();
	}

	@Override
	public void addToLayout(Element parent) {
		// SaveBase creates the window's element under parent, and the panel then writes its own
		// settings into it.
		Element window = WindowMaster.SaveBase(parent, this);
		topListPanel.SaveLayout(window) ;
		
	}

	@Override
	public void loadFromLayout(Element description) {
		topListPanel.restore(description) ;		
	}
	
	@Override
	public String getFormType() {
		return FORM_TYPE;
	}

	@Override
	public JPopupMenu getPopup() {
		return topListPanel.getPopup() ;
	}
	
	/**
	 * 
	 * @param config is a collaborate string, passed on to the panel as its configuration.
	 */
	void loadFromCollaborateString(final String config) {
		topListPanel.setConfiguration(config) ;
	}

	@Override
	public String getWindowIconName() {
		return "TOP_LIST" ;
	}
}
