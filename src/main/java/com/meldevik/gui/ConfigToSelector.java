package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConfigWindowManager.ConfigurationType;
import com.meldevik.data.ConfigWindowManager.IConfigWindowManagerCallback;
import com.meldevik.data.ConfigWindowManager.PrepairedStrategy;
import com.meldevik.data.ConfigWindowManager.StrategyElement;
import com.meldevik.gui.windowmaster.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

/**
 * A glue layer between the {@link Selector} and the {@link ConfigWindowManager}.
 * The {@link Selector} has a popup menu with a list of configurations on it.
 * 
 * @see Selector
 * @see ConfigWindowManager
 */
public class ConfigToSelector
{
	private static final Logger logger = Logger.getLogger ( ConfigToSelector.class.getName() );
	
	/**
	 * The GUI component that displays the configuration items.
	 * 
	 * @see Selector
	 */
	final Selector selector;
	
	/**
	 * See {@link #ConfigToSelector(Selector, ConfigurationType, LoadFromCollaborateString, String)}.
	 * This value should not be changed once it is set.  Use a new object if need be.
	 */
	final ConfigurationType type;
	
	final LoadFromCollaborateString main;

	final String formType;
	
	/**
	 * Is a load of the settings from the server in progress?
	 */
	private boolean showSettingsIsInProgress;

	/**
	 * A JMenuItem used to load or refresh the configuration from the server.
	 */
	private JMenuItem showSettingsMenuItem;

	/**
	 * The cached configuration used the last time the menu was built.
	 */
	private ConfigWindowManager lastConfig;

	/**
	 * @param selector
	 * The {@link Selector} that we will use to display the configuration
	 * items and what is currently selected.
	 * @param type
	 * Which type of configuration we want to display in the {@link Selector}.
	 * Must <u>not</u> be null.
	 * @param main
	 * A callback that will be invoked when the user selects an
	 * item from the {@link Selector}'s drop-down menu.
	 */
	public ConfigToSelector (
			final Selector selector,
			final ConfigurationType type,
			final LoadFromCollaborateString main,
			String formType)
	{
		// type drives getCachedSettings, whose switch has no case for null, so it is rejected here
		// rather than failing later.
		if (null == type)
		{
			throw new IllegalArgumentException ( "type should not be null." );
		}
		this.selector = selector;
		this.type = type;
		this.main = main;
		this.formType = formType;
		// The menu is filled once now and rebuilt later only when the cached configuration object
		// changes.
		loadSelector();
		selector.getPopupMenu().addPopupMenuListener(
				new PopupMenuListener() {
					
					@Override
					public void popupMenuWillBecomeVisible(PopupMenuEvent e)
					{
						// Rebuilds the menu just before it shows if a newer configuration has been
						// cached since the last build.
						checkIfSelectorIsCurrent ( );
					}
					@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
					{
						// Do nothing.
					}
					@Override
					public void popupMenuCanceled(PopupMenuEvent e)
					{
						// Do nothing.
					}
				} );
	}
	
	/**
	 * @return The most recent alert or top list configuration.
	 * Possibly null.
	 */
	ConfigWindowManager getCachedSettings ( )
	{
		switch ( type )
		{
		case ALERTS:
			return ConfigWindowManager.getRecentAlertConfig();
		case TOP_LIST:
			return ConfigWindowManager.getRecentTopListConfig();
		default:
			// Only ALERTS and TOP_LIST have a cache; any other type ends here.
			throw new RuntimeException ( "Impossible." );
		}
	}
	
	/**
	 * Check to see if our configuration in lastConfig is still the same
	 * as the most recent cached configuration. If no change,
	 * return.  If changed, recreate the menu with the new configuration.
	 */
	private void checkIfSelectorIsCurrent ( )
	{
		// Compares by reference, so only a new configuration object triggers a rebuild, not a
		// change inside the same object.
		if ( lastConfig != getCachedSettings() )
		{
			loadSelector ( );
		}
	}
	
	/**
	 * Fill in the {@link JPopupMenu} with all of the individual items from the
	 * server, then the load/refresh item, then a separator, then menu items
	 * for the other windows.
	 */
	private void loadSelector ( )
	{
		selector.getPopupMenu().removeAll ( );
		boolean addedSomething = false;

		// Stored before the children are read, because getMenuItems uses lastConfig to skip the
		// current settings.
		this.lastConfig = getCachedSettings ( );
		if ( null != lastConfig )
		{
			final StrategyElement strategyTree = lastConfig.getStrategyTree();
			if ( !strategyTree.isFolder() )
			{
				logger.warn ( "Extected the top level of the strategy tree to be a folder." );
			}
			else
			{
				for ( JMenuItem menuItem : getMenuItems ( strategyTree ) )
				{
					addedSomething = true;
					selector.getPopupMenu().add ( menuItem );
				}
			}
		}
		
		showSettingsMenuItem = new JMenuItem ( );
		// The label reads "Load" when no strategies were listed and "Refresh" once some are.
		showSettingsMenuItem.setText ( addedSomething ? "Refresh Settings" : "Load Settings" );
		// While a load runs the item is shown disabled and gets no listener, so a second load
		// cannot start from a rebuilt menu.
		if ( showSettingsIsInProgress )
		{
			showSettingsMenuItem.setEnabled ( false );
		}
		else
		{
			showSettingsMenuItem.addActionListener ( new ActionListener ( )
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showSettingsIsInProgress = true;
					if ( null != showSettingsMenuItem )
					{
						showSettingsMenuItem.setEnabled ( false );
					}
					final ConfigWindowManager configWindowManager = new ConfigWindowManager ( );
					configWindowManager.loadFromServer (
							Environment.getInstance().getConnectionMaster(),
							type,
							new IConfigWindowManagerCallback ( ) {
								@Override
								public void onLoaded(
										ConfigWindowManager configurationWindowManager)
								{
									// Only the flag is cleared here; the menu picks up the new
									// configuration on the next popup, through
									// checkIfSelectorIsCurrent.
									showSettingsIsInProgress = false;
								}
							} ,
							null /* progress */);
				}
			} );
		}
		selector.getPopupMenu().add ( showSettingsMenuItem );
		selector.getPopupMenu().addSeparator ( );
		selector.addOtherWindows ( formType );
	}
	
	/**
	 * @param folder
	 * Contains a list of strategies or folders that matches {@link #type}.
	 * @return
	 * In a UI-friendly way, the menu items that could be added to a
	 * menu.  The shape and structure of these menu items matches
	 * the structure of folder.
	 */
	private List<JMenuItem> getMenuItems ( final StrategyElement folder )
	{
		// Names are tried first; descriptions are used only when every name at this level is the
		// same and the descriptions tell the items apart.
		final List<JMenuItem> byName = getMenuItems ( folder, false );
		if ( !itemsAreIdentical ( byName ) )
		{
			return byName;
		}
		final List<JMenuItem> byDescription = getMenuItems ( folder, true );
		if ( itemsAreIdentical ( byDescription ) )
		{
			return byName;
		}
		else
		{
			return byDescription;
		}
	}
	
	/**
	 * 
	 * @param inputs
	 * @return
	 * True if there are two or more items in inputs and all of them use the same text.
	 */
	private boolean itemsAreIdentical ( List<JMenuItem> inputs )
	{
		// With zero or one item there is nothing to tell apart, so the list never counts as
		// identical.
		if ( inputs.size() <= 1 )
		{
			return false;
		}
		String text = null;
		for ( JMenuItem input : inputs )
		{
			if ( null == text )
			{
				text = input.getText();
				continue;
			}
			if ( ! text.equals ( input.getText() ) )
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param folder
	 * @param useDescription
	 * If this is true, we will use the descriptions if available
	 * instead of user names.  If some items lack descriptions,
	 * we'll still use the names for those items.
	 * @return
	 * In a UI-friendly way, the menu items that could be added to a
	 * menu.  The shape and structure of these menu items matches
	 * the structure of folder.  The current settings and strategies
	 * the user must modify are skipped.
	 */
	private List<JMenuItem> getMenuItems ( final StrategyElement folder, boolean useDescription )
	{
		final List<JMenuItem> result = new ArrayList<>();
		for ( StrategyElement element : folder.getChildren() )
		{
			final PrepairedStrategy strategy = element.getPrepairedStrategy();
			// Skips the entry that is the current settings, and any strategy marked as needing the
			// user to modify it first; folders have no strategy and pass.
			if ( strategy == lastConfig.getCurrentSettings() || ( null != strategy && element.getPrepairedStrategy().getUserMustModify() ) )
			{
				continue;
			}
			result.add ( getMenuItem ( element, useDescription ) );
		}
		return result;
	}

	/**
	 * @param element
	 * @param useDescription
	 * IF this is true, use the description instead of the user name if
	 * available.
	 * @return
	 * The appropriate menu item for the element.
	 */
	private JMenuItem getMenuItem(final StrategyElement element, boolean useDescription)
	{
		JMenuItem result;
		if ( element.isFolder() )
		{
			result = new JMenu ( );
			result.setText ( element.getName() );
			// Each subfolder repeats the name-or-description choice on its own children.
			for ( JMenuItem menuItem : getMenuItems ( element ) )
			{
				result.add ( menuItem );
			}
		}
		else
		{
			result = new JMenuItem ( );
			final PrepairedStrategy strategy = element.getPrepairedStrategy();
			// A missing description falls back to the name, so one list may mix names and
			// descriptions.
			if ( useDescription && null != strategy.getDescription() )
			{
				result.setText ( strategy.getDescription() );
			}
			else
			{
				result.setText ( element.getName() );
			}
			result.addActionListener (
					new ActionListener ( )
					{
						@Override
						public void actionPerformed ( ActionEvent e )
						{
							main.loadFromCollaborateString ( strategy.getOriginalConfigString() );
							// The selector is marked with the strategy name even when the item
							// shows its description.
							selector.setSelectedMenuItem ( strategy.getName() );
						}
					} );
		}
		return result;
	}
	
	/**
	 * Receives the configuration string of the strategy the user selected.
	 */
	public interface LoadFromCollaborateString
	{
		public void loadFromCollaborateString ( final String configString );
	}
}
