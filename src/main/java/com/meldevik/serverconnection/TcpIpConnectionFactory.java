/*
 * Builds TCP/IP connections that all share one socket address, giving each new connection its own
 * callbacks, and reports that SOCKS is used but HTTP is not.
 */
package com.meldevik.serverconnection;

import java.net.SocketAddress;

public class TcpIpConnectionFactory implements IConnectionFactory {
	public TcpIpConnectionFactory() {
	}
	
	public TcpIpConnectionFactory(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}
	
	/**
	 * Public and settable; the no-argument constructor leaves it null, and connections are created
	 * with whatever value it holds at that moment.
	 */
	public SocketAddress socketAddress;

	@Override
	public IConnection createConnection(IConnectionCallbacks connectionCallbacks) {
		return new TcpIpConnection(socketAddress, connectionCallbacks);
	}

	@Override
	public boolean usesHTTP() {
		return false;
	}

	@Override
	public boolean usesSocks() {
		return true;
	}
}
