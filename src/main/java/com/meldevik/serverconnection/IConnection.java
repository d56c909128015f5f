package com.meldevik.serverconnection;

import java.util.List;

/**
 * Describe a connection.
 *
 */
public interface IConnection
{
	/**
	 * Close the connection, if it is open.
	 */
	void disconnect();
	
	/**
	 * Connect, if not already connected.
	 */
	void connect();
	
	/**
	 * Send the given data to the server.
	 * 
	 * @param data Write this data.
	 */
	void send(List<byte[]> data);
	
	/**
	 * Send the given data to the server.
	 * 
	 * @param data Write this data.
	 */
	void send(byte[] data);
	
}
