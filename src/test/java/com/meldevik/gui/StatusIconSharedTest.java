package com.meldevik.gui;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConnectionBase;
import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

class StatusIconSharedTest {

	@Test
	void greenOnPingReplyThenRedWhenTheConnectionIsLost() throws Exception {
		StandInFixture.start();
		StatusIconShared shared = StatusIconShared.getInstance();
		List<StatusIconShared.Status> told = new CopyOnWriteArrayList<>();
		StatusIconShared.NewStatus listener = () -> {
			if (SwingUtilities.isEventDispatchThread()) {
				told.add(shared.getStatus());
			}
		};
		shared.addListener(listener);
		ConnectionBase connection = Environment.getInstance().getConnectionMaster().getConnectionBase();
		IConnectionFactory working = connection.getConnectionFactory();
		try {
			assertTrue(waitFor(8, () -> StatusIconShared.Status.Green == shared.getStatus()));

			// The server becomes unreachable: a port that nothing listens on. Switching the
			// factory resets the connection, and the reconnect fails and reports the disconnect.
			int deadPort;
			// Port 0 lets the system pick a free port; closing the socket at once leaves nothing
			// listening there, so a connection to it fails.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				deadPort = socket.getLocalPort();
			}
			connection.setConnectionFactory(new TcpIpConnectionFactory(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), deadPort)));
			assertTrue(waitFor(5, () -> told.contains(StatusIconShared.Status.Red)));
		} finally {
			connection.setConnectionFactory(working);
			shared.removeListener(listener);
		}
		// With the working factory restored, the connection must reconnect and report green again
		// within 8 s.
		assertTrue(waitFor(8, () -> StatusIconShared.Status.Green == shared.getStatus()));
	}
}
