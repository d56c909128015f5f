package com.meldevik.serverconnection;

/*
 * Create new connection objects for interfacing with our
 * server process.
 */
public interface IConnectionFactory {
	/**
	 * Create a new connection.
	 * 
	 * @param connectionCallbacks An object which responds to the 
	 * data coming in from the new connection.
	 * @return The new connection.
	 */
	IConnection createConnection(IConnectionCallbacks connectionCallbacks);
	
	/**
	 * Does this connection use HTTP?
	 * 
	 * @return True if and only if the connection uses HTTP.
	 */
	boolean usesHTTP();
	/**
	 * Does this connection go through a SOCKS proxy?
	 * 
	 * @return True if and only if the connection uses SOCKS.
	 */
	boolean usesSocks();
	
}
