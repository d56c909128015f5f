/*
 * Builds the strip shown above a top list window: the tool icon when its image loads, then a
 * status icon and a window selector. A static initializer has a ConfigWindowManager load the top
 * list configuration from the server once, when the class is first used. The constructor registers
 * this header with a ConfigToSelector as its loader, and loadFromCollaborateString forwards each
 * configuration string to the owning TopListPair.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class TopListHeader extends JPanel 
		implements ConfigToSelector.LoadFromCollaborateString {
	
	private final TopListPair topListPair;

    /**
     * The icon for this pair.
     *
     * NOTE: The notation "/resources/..." refers
     * to the resources folder where the images are located.
     */
    private static final String pathTopList = "/resources/topList_Tool.png";

    private StatusIcon statusIcon;
    
    static {
    	ConfigWindowManager configManager = new ConfigWindowManager();
		configManager.loadFromServer(Environment.getInstance().getConnectionMaster()
				, ConfigWindowManager.ConfigurationType.TOP_LIST, null, null);
    }

    public void dispose() {
        if (null != statusIcon) {
            statusIcon.dispose();
        }
    }

	public TopListHeader(TopListPair topListPair) {
		this.topListPair = topListPair;
		// Built first but added last, so the selector sits after both icons.
		Selector selector = new Selector(topListPair.getWindowMaster()) ;
		JLabel formIcon = Environment.getImageIcon(pathTopList);
		
		if (formIcon != null) {
			this.add(formIcon);
		}
	    statusIcon = new StatusIcon() ;
		add(statusIcon) ;
		
		add(selector) ;

		// Subscribe to info on top list strategy
		new ConfigToSelector(selector, ConfigWindowManager.ConfigurationType.TOP_LIST
		           						   , this, topListPair.getFormType());
		
	}
	
	@Override
	public void loadFromCollaborateString(String configuration) {
		topListPair.loadFromCollaborateString(configuration) ;
	}
}
