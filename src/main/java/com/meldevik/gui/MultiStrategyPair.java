/*
 * Pairs a MultiStrategy client panel with a MultiStrategyHeader so the window manager can host
 * them as one window. Window name, popup, layout saving and restoring are all delegated to the
 * panel. dispose closes the panel and then disposes the header. registerFactory supplies a factory
 * whose layout-taking create builds a fresh pair and then restores it from the saved element.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class MultiStrategyPair implements InternalPanelPair {

	private final MultiStrategy multiStrategyPanel;
	private final MultiStrategyHeader multiStrategyHeader;
	private final WindowMaster windowMaster;
	
	WindowMaster getWindowMaster ( )
	{
		return windowMaster;
	}

	public MultiStrategyPair ( final WindowMaster windowMaster )
	{
		// Must be set before the header is built: MultiStrategyHeader's constructor calls
		// getWindowMaster() to create its Selector, which would otherwise receive null.
		this.windowMaster = windowMaster;
		multiStrategyPanel = new MultiStrategy (
				Environment.getInstance().getConnectionMaster(),
				this );
		multiStrategyHeader = new MultiStrategyHeader ( this );
	}	

	static final String FORM_TYPE = "MULTI_STRATEGY_WINDOW";
	public static void registerFactory()
	{
		new Factory() {	
			@Override
			public String getUserFriendlyName() {
				return "Multi-Strategy Window";
			}
			
			@Override
			public String getInternalName() {
				return FORM_TYPE;
			}
			
			@Override
			public InternalPanelPair create(WindowMaster windowMaster) {
				return new MultiStrategyPair ( windowMaster );
			}

			@Override
			public InternalPanelPair create ( WindowMaster windowMaster, Element windowLayout )
			{
				// The pair is first built with defaults, then MultiStrategy.restore applies the
				// element that addToLayout wrote.
				final MultiStrategyPair multiStrategyPair = new MultiStrategyPair ( windowMaster );
				multiStrategyPair.loadFromLayout ( windowLayout );
				return multiStrategyPair;
			}
			
		}.add ( );
	}	

	@Override
	public JPanel getTopSmall ( )
	{
		return multiStrategyHeader;
	}

	@Override
	public JPanel getClient (  )
	{
		return multiStrategyPanel;
	}

	@Override
	public String getWindowName() {
		return multiStrategyPanel.getWindowName();
	}
	
	@Override
	public void dispose()
	{
		// Closes the panel, then releases the header's status icon.
		multiStrategyPanel.doClose();
		multiStrategyHeader.dispose();
	}

	@Override
	public void addToLayout ( Element parent )
	{
		// SaveBase yields this window's element under parent, and the panel's SaveLayout fills it,
		// producing what restore reads back.
		final Element window = WindowMaster.SaveBase ( parent, this );
		multiStrategyPanel.SaveLayout ( window );
	}

	@Override
	public void loadFromLayout ( Element description )
	{
		multiStrategyPanel.restore ( description );		
	}
	
	@Override
	public String getFormType ( )
	{
		return MultiStrategyPair.FORM_TYPE;
	}
	
	@Override
	public JPopupMenu getPopup ( )
	{
		return multiStrategyPanel.getPopup();
	}

	@Override
	public String getWindowIconName ( )
	{
		return "MULTI_STRATEGY";
	}
}
