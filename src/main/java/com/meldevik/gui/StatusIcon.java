/*
 * Shows an animated icon that mirrors the shared status, refreshing whenever StatusIconShared
 * notifies its listeners.
 */
package com.meldevik.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class StatusIcon extends JLabel implements StatusIconShared.NewStatus
{
	private static final String green = "resources/sineWaveGreen.gif";
	private static final String yellow = "resources/sineWaveYellow.gif";
	private static final String red = "resources/deadConnection.gif";

	public StatusIcon()
	{
		StatusIconShared.getInstance().addListener ( this );
		// Called once here so the label shows the current status before any change notification
		// arrives.
		newStatus ( );
	}
	
	/**
	 * Stop listening for status changes.
	 */
	public void dispose ( )
	{
		StatusIconShared.getInstance().removeListener ( this );
	}
	
	@Override
	public final void newStatus()
	{
		StatusIconShared.Status status = StatusIconShared.getInstance().getStatus();
		String path = null;
		switch ( status )
		{
		case Green:
			path = green;
			break;
		case Yellow:
			path = yellow;
			break;
		case Red:
			path = red;
			break;
		// Any other status leaves path null, so the current icon stays unchanged.
		default:
			break;
		}
		if ( path != null )
		{
			final ImageIcon icon;
			icon = Environment.getAnimatedImageIcon ( path );
			// Makes this label the image observer so that animated GIF frames repaint it.
			icon.setImageObserver( this );
			setIcon ( icon );
		}
	}
}
