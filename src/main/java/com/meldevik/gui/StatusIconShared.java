package com.meldevik.gui;

import com.meldevik.data.ConnectionBase;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.PingManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

/**
 * The state of the server connection, shared by every StatusIcon.  Yellow
 * until we know more, Green once the server answers a ping, Red when the
 * connection reports that it was lost.  A later ping reply makes it Green
 * again.
 */
public class StatusIconShared
{
	/**
	 * Told on the Swing thread whenever the status changes.
	 */
	public interface NewStatus
	{
		void newStatus ( );
	}

	public enum Status
	{
		Green,
		Yellow,
		Red
	}

	/**
	 * Created on the first call to getInstance and then kept for the life of the program, so the
	 * callbacks below are registered only once.
	 */
	private static StatusIconShared instance;

	/**
	 * Created on first use; it then follows the connection of the Environment.
	 */
	public static synchronized StatusIconShared getInstance ( )
	{
		if ( null == instance )
		{
			instance = new StatusIconShared ( );
		}
		return instance;
	}

	/**
	 * Copy-on-write, so the Swing thread can loop over the listeners while other threads add or
	 * remove them; adding the same listener twice keeps one copy.
	 */
	private final Set<NewStatus> listeners = new CopyOnWriteArraySet<NewStatus> ( );

	/**
	 * Volatile because getStatus reads it without the lock, from any thread.
	 */
	private volatile Status status = Status.Yellow;

	private StatusIconShared ( )
	{
		final ConnectionMaster connectionMaster = Environment.getInstance().getConnectionMaster();
		connectionMaster.getConnectionBase().addConnectionStatusCallbacks(
				new ConnectionBase.ConnectionStatusCallbacks() {
			@Override
			public void onConnectionStatusUpdate ( ConnectionBase connectionBase,
					ConnectionBase.ConnectionStatusCallbackArgs args )
			{
				// Other updates, such as "Working" after each ping, leave the status alone.
				if ( args.isServerDisconnect() )
				{
					setStatus ( Status.Red );
				}
			}

			@Override
			public void onPreview ( ConnectionBase connectionBase, ConnectionBase.PreviewArgs previewArgs )
			{
			}
		});
		connectionMaster.getPingManager().addPingCallback( new PingManager.PingCallback() {
			@Override
			public void onPingUpdate ( Long oneWayMills )
			{
				setStatus ( Status.Green );
			}
		});
	}

	public void addListener ( NewStatus listener )
	{
		listeners.add ( listener );
	}

	public void removeListener ( NewStatus listener )
	{
		listeners.remove ( listener );
	}

	public Status getStatus ( )
	{
		return status;
	}

	/**
	 * Called from the connection's threads.  Listeners read the status when
	 * they run, so they always see the latest one.
	 */
	private synchronized void setStatus ( Status newStatus )
	{
		// Each ping reply asks for Green again, so an unchanged status returns here and does not
		// queue a listener run each time.
		if ( status == newStatus )
		{
			return;
		}
		status = newStatus;
		// The status is not passed along, so a listener run that was queued late still reads the
		// newest value.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run ( )
			{
				for ( NewStatus listener : listeners )
				{
					listener.newStatus ( );
				}
			}
		});
	}
}
