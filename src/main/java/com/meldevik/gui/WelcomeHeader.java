package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class WelcomeHeader extends JPanel {
	
    /**
     * The icon for this pair.
     *
     * NOTE: The notation "/resources/..." refers
     * to the resources folder where the images are located.
     */
	private static final String pathWelcome = "/resources/TI_pro.png";
	private StatusIcon statusIcon;
	
	/**
	 * Built with an Environment image, a status icon and a window selector, in that order from
	 * left to right.
	 */
	public WelcomeHeader(WelcomePair welcomePair) {
		Selector selector = new Selector(welcomePair.getWindowMaster()) ;
		JLabel formIcon = Environment.getImageIcon(pathWelcome);
		
		if (formIcon != null) {
			this.add(formIcon);
		}
		statusIcon = new StatusIcon() ;
		add(statusIcon) ;
		
		add(selector) ;
		// The argument matches WelcomePair.FORM_TYPE.
		selector.addOtherWindows("WELCOME_SCREEN") ;
		
	}

    /**
     * Releases the status icon; the null check guards calls made before construction finished.
     */
    public void dispose() {
        if (null != statusIcon) {
            statusIcon.dispose();
        }
    }
}
