package com.meldevik.util;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.LoginManager;
import com.meldevik.data.PingManager;
import com.meldevik.serverconnection.HttpConnectionFactory;
import com.meldevik.serverconnection.IConnection;
import com.meldevik.serverconnection.IConnectionCallbacks;
import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

/**
 * <p>
 * The main network protocol used by the system is a proprietary protocol over TCP/IP,
 * using port 443.  Firewalls, proxies, and such can be fussy about traffic on that
 * port and may drop it without explaining why.
 * </p>
 * <p>
 * The alternative wraps the traffic in HTTPS and sends it through an HTTP proxy.
 * </p>
 * <p>
 * This class is the top-level connection factory that:
 * <ul>
 * <li> Implements the IConnectionFactory interface used by the rest of the code. </li>
 * <li> Automatically switches between our two available factories. </li>
 * <li> Provides the user with GUI controls to select the connection type
 * and reset the connection. </li>
 * </ul>
 * </p>
 */
public class AutoFactory
implements IConnectionFactory
{
    private static final Logger logger = Logger.getLogger(AutoFactory.class.getName());

	
	/**
	 * Keeps track of which way auto-detect will go next.
	 */
	private enum Status {
		/**
		 * The last login via TCP/IP got a ping back.
		 * Since things are good as is, we'll try TCP/IP again.
		 */
		TCP_IP,
		/**
		 * We don't know what works.
		 * Try TCP/IP and see if it sticks.
		 */
		Neutral,
		/**
		 * The last TCP/IP try did not get a ping back.
		 * So, try HTTPS next.
		 * Note that we will revert to Neutral and thus try TCP/IP again if the HTTPS option
		 * fails too.
		 */
		HTTPS
	}
	
	private Status status = Status.Neutral;
	
	private volatile boolean useTcpIp = true;
	
	/**
	 * Controls the value of useTcpIp.
	 * <p>
	 * When this flag is set, createConnection chooses between
	 * TCP/IP and HTTPS automatically, based on status.
	 * </p>
	 * <p>
	 * When this flag is false, useTcpIp alone decides which
	 * connection type is used.
	 * </p>
	 */
	private volatile boolean auto = true;
	
	private final IConnectionFactory tcpIpFactory = new TcpIpConnectionFactory(
			new InetSocketAddress(System.getProperty("meldevik.server.host", "server.example"),
					Integer.getInteger("meldevik.server.port", 443)));
	private final IConnectionFactory httpsFactory = new HttpConnectionFactory(
			System.getProperty("meldevik.http.url", "https://proxy.example/ReadSSL.php"));
	
	private static AutoFactory instance;
	
	private final ConnectionMaster connectionMaster;
	
	private IConnectionFactory lastFactoryUsed;
	
	/**
	 * Needs to be called exactly one time.
	 * This is sort of a pseudo constructor.
	 * @param connectionMaster The connection master this factory works with.
	 * @return The one and only instance, now associated with this connection master.
	 */
	public static AutoFactory initialize(ConnectionMaster connectionMaster) {
		// Later calls replace the instance; the assert only catches a second call when assertions
		// are enabled, and getConnectionMenuItem relies on instance being set.
		assert(null == instance);
		instance = new AutoFactory(connectionMaster);
		return instance;
	}
	
	private AutoFactory(ConnectionMaster connectionMaster) {
		this.connectionMaster = connectionMaster;
		// Only a ping received while the TCP/IP factory was the last one used marks TCP/IP as
		// working; pings over HTTPS leave status alone, so the next auto choice still depends on
		// the state machine below.
		connectionMaster.getPingManager().addPingCallback(new PingManager.PingCallback() {
			@Override
			public void onPingUpdate(Long pingTime) {
				if (lastFactoryUsed == tcpIpFactory) {
					/*
					 * TCP/IP works so far!
					 */
					status = Status.TCP_IP;
				}
			}
		});
	}
	
	/**
	 * <p>
	 * You're about to log into the server, or log in again.
	 * Create the network connection resources that you need.
	 * </p>
	 * <p>
	 * In auto mode we alternate between the two communication types,
	 * preferring TCP/IP once it has been seen to work.
	 * </p>
	 */
	@Override
	public IConnection createConnection(IConnectionCallbacks connectionCallbacks) {
		if (auto) {
			// Auto cycle: Neutral picks TCP/IP, then HTTPS, then TCP/IP again, until a ping moves
			// status to TCP_IP. TCP_IP picks TCP/IP but drops to Neutral, so each login needs a
			// fresh ping to keep TCP/IP preferred.
			switch (status) {
			case Neutral:
				useTcpIp = true;
				/*
				 * Until we see a successful ping, we can't tell
				 * if TCP/IP works.
				 * If no ping arrives, HTTPS is tried next time.
				 */
				status = Status.HTTPS;
				break;
			case HTTPS:
				useTcpIp = false;
				/*
				 * If this fails, we come back to TCP/IP next time.
				 */
				status = Status.Neutral;
				break;
			case TCP_IP:
				useTcpIp = true;
				status = Status.Neutral;
				break;
			}
			logger.info("Automatically choosing " + (useTcpIp ? "TCP/IP" : "HTTPS"));
		}
		// Recorded before connecting so that a ping arriving for this connection is matched
		// against the right factory.
		lastFactoryUsed = useTcpIp ? tcpIpFactory : httpsFactory;
		return lastFactoryUsed.createConnection(connectionCallbacks);
	}
	
	@Override
	public boolean usesHTTP() {
		return true;
	}
	
	@Override
	public boolean usesSocks() {
		return true;
	}

	/**
	 * Sets status so that auto mode also prefers TCP/IP next time. The login is reset only when
	 * the transport actually changes and this factory is the one in use.
	 */
	public void setTcpIp() {
		status = Status.TCP_IP;
		if ( ! useTcpIp) {
			useTcpIp = true;
			if (connectionMaster.getConnectionBase().getConnectionFactory() == this) {
				connectionMaster.getLoginManager().hardReset();
			}
		}
	}

	/**
	 * Sets status so that auto mode also tries HTTPS next. The login is reset only when the
	 * transport actually changes and this factory is the one in use.
	 */
	public void setHttps() {
		status = Status.HTTPS;
		if (useTcpIp) {
			useTcpIp = false;
			if (connectionMaster.getConnectionBase().getConnectionFactory() == this) {
				connectionMaster.getLoginManager().hardReset();
			}
		}
	}
	
	/**
	 * Leaves useTcpIp unchanged; the new mode takes effect on the next createConnection, and no
	 * reconnect is forced.
	 */
	public void setAuto(boolean newValue) {
		auto = newValue;
	}

	@SuppressWarnings("unused")
	public static JMenuItem getConnectionMenuItem() {
		JMenu result = new JMenu("Connection");
		if (null == instance) {
			/*
			 * initialize() has not been called.
			 */
			result.setEnabled(false);
			return result;
		}
		JMenuItem resetConnection = new JMenuItem("Reset Connection");
		resetConnection.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				instance.connectionMaster.getLoginManager().hardReset();
			}
		});
		result.add(resetConnection);
    	result.addSeparator();
		
		JRadioButtonMenuItem tcpIp = new JRadioButtonMenuItem("TCP/IP");
		JRadioButtonMenuItem https = new JRadioButtonMenuItem("HTTPS");
		JCheckBoxMenuItem auto = new JCheckBoxMenuItem("Auto-detect");
		result.add(tcpIp);
		result.add(https);
		result.add(auto);
		// Selections and the reset label are refreshed each time the menu opens, because the
		// connection type and account state can change while it is closed.
		result.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				boolean useTcpIp = instance.useTcpIp;
				tcpIp.setSelected(useTcpIp);
				https.setSelected( ! useTcpIp);
				auto.setSelected(instance.auto);
			LoginManager.AccountStatus status = instance.connectionMaster.getLoginManager().getAccountStatus();
			// A null account status is treated like Good, so the plain label is shown before any
			// status is known.
			if (null == status ||
					LoginManager.AccountStatus.Good == status) {
				resetConnection.setText("Reset Connection");
				} else if (LoginManager.AccountStatus.AnotherUser == status) {
					resetConnection.setText("Reconnect (Logged in from another computer.)");
				} else {
					resetConnection.setText("Reset Connection (" + LoginManager.AccountStatusHelper.english(status) + ")");
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) { }
			
		});
		tcpIp.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				instance.setTcpIp();
			}
		});
		https.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				instance.setHttps();
			}
		});
		auto.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Reads the checkbox after Swing has toggled it, so the factory gets the new
				// state.
				instance.setAuto(auto.isSelected());
			}
		});
		return result;
	}
}
