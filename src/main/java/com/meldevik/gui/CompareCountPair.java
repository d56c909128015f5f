/*
 * Pairs a CompareCount client panel with a CompareCountHeader strip so the window manager can host
 * them as one window. The constructor builds both parts around the shared connection master.
 * Window title, popup, layout saving and layout loading are all delegated to the CompareCount
 * panel. registerFactory adds a factory whose create methods build a pair; the layout-taking one
 * then feeds the saved element to loadFromLayout.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CompareCountPair implements InternalPanelPair
{
	private final CompareCount compareCount;
	private final CompareCountHeader compareCountHeader;
	
	/**
	 * Package-visible accessor for the window manager passed to the constructor.
	 */
	WindowMaster getWindowMaster ( )
	{
		return windowMaster;
	}
	private final WindowMaster windowMaster;
	private static final Logger logger = Logger.getLogger ( CompareCount.class.getName() );
	private static final String CONFIG = "CONFIG";

	public CompareCountPair ( WindowMaster windowMaster, Element description )
	{
		// Assigned before the two parts are built, so getWindowMaster already returns it when they
		// are handed this pair.
		this.windowMaster = windowMaster;
		final ConnectionMaster connectionMaster = Environment.getInstance().getConnectionMaster();
		compareCount = new CompareCount ( connectionMaster, description, this );
		compareCountHeader = new CompareCountHeader ( this );
	}
	
	static final String FORM_TYPE = "COMPARE_COUNT_WINDOW";
	public static void registerFactory ( )
	{
		new Factory ( )
		{
			@Override
			public String getUserFriendlyName()
			{
				return "CompareCount Window";
			}

			@Override
			public String getInternalName()
			{
				return FORM_TYPE;
			}

			@Override
			public InternalPanelPair create ( WindowMaster windowMaster )
			{
				return new CompareCountPair(windowMaster, null);
			}

			@Override
			public InternalPanelPair create ( WindowMaster windowMaster, Element windowLayout )
			{
				// Both factory paths pass a null description, so the saved layout is applied
				// afterwards through loadFromLayout, which calls CompareCount.setConfiguration.
				final CompareCountPair compareCountPair = new CompareCountPair ( windowMaster, null );
				compareCountPair.loadFromLayout ( windowLayout );
				return compareCountPair;
			}
		} .add ( );
	}

	@Override
	public JPanel getTopSmall ( )
	{
		return compareCountHeader;
	}

	@Override
	public JPanel getClient ( )
	{
		return compareCount;
	}

	@Override
	public String getWindowName ( )
	{
		return compareCount.getTheTitle();
	}

	/**
	 * Release any external resources held by the window.
	 */
	@Override
	public void dispose ( )
	{
		compareCount.dispose();
		compareCountHeader.dispose();
	}
	
	/**
	 * Record this particular node in a "layout XML" document.
	 * @param parent
	 */
	@Override
	public void addToLayout(Element parent)
	{
		// SaveBase returns this window's element under parent, and the panel writes its own state
		// into it; loadFromLayout later receives that same element.
		final Element window = WindowMaster.SaveBase ( parent, this );
		compareCount.SaveLayout ( window );
	}

	/**
	 * @param description
	 * The output of {@link #addToLayout(Element)}.
	 */
	@Override
	public void loadFromLayout(Element description)
	{
		compareCount.setConfiguration ( description );		
	}
	
	@Override
	public String getFormType ( )
	{
		return FORM_TYPE;
	}
	
	@Override
	public JPopupMenu getPopup ( )
	{
		return compareCount.getPopup();
	}

	@Override
	public String getWindowIconName ( )
	{
		return "COMPARE_COUNT";
	}

}
