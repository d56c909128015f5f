/*
 * Joins a WelcomePanel and a WelcomeHeader under one WindowMaster and registers a factory for them
 * under FORM_TYPE, which is also made the default factory. The constructor is private, so
 * instances come only from that factory. Saving writes just the base window element, while loading
 * hands the saved element to the panel; the title and popup also come from the panel.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class WelcomePair implements InternalPanelPair {

	private final WelcomePanel welcomePanel ;
	private final WelcomeHeader welcomeHeader ;
	private final WindowMaster windowMaster ;
	static final String FORM_TYPE = "WELCOME_SCREEN" ;
	
	public WindowMaster getWindowMaster() {
		return this.windowMaster ;
	}
	/**
	 * The WindowMaster is stored before the header is built, since WelcomeHeader's constructor
	 * reads it through getWindowMaster.
	 */
	private WelcomePair(WindowMaster windowMaster) {
		this.windowMaster = windowMaster ;
		welcomePanel = new WelcomePanel(Environment.getInstance().getConnectionMaster(), this) ;
		welcomeHeader = new WelcomeHeader(this) ;
	}

	public static void registerFactory() {

		Factory factory = new Factory() {
			@Override
			public String getUserFriendlyName() {
				return "Welcome Screen" ;
			}

			@Override
			public String getInternalName() {
				return FORM_TYPE;
			}

			public InternalPanelPair create(WindowMaster windowMaster) {
				return new WelcomePair(windowMaster) ;
			}

			public InternalPanelPair create(WindowMaster windowMaster, Element windowLayout) {
				WelcomePair result = new WelcomePair(windowMaster) ;
				result.loadFromLayout(windowLayout) ;
				return result ;
			}
		};
		factory.add() ;
		
		// Makes this factory the default as well as adding it with add().
		Factory.setDefault(factory) ;
	}

	public JPanel getTopSmall() {
		return welcomeHeader ;
	}
	@Override
	public JPanel getClient() {
		return welcomePanel;
	}

	@Override
	public String getWindowName() {
		return welcomePanel.getTheTitle() ;
	}

	public JPopupMenu getPopup() {
		return welcomePanel.getPopup() ;
	}

	@Override
	public void dispose() {
		welcomePanel.dispose();
		welcomeHeader.dispose();
	}

	@Override
	public void addToLayout(Element parent) {
		// Only the base element is written; the panel itself adds nothing to the saved layout.
		WindowMaster.SaveBase(parent, this);
	}

	@Override
	public void loadFromLayout(Element description) {
		welcomePanel.loadFromLayout(description); 	
	}

	@Override
	public String getFormType() {
		return FORM_TYPE;
	}

	@Override
	public String getWindowIconName() {
		return "WELCOME" ;
	}
}
