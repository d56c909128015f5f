package com.meldevik.serverconnection;

/**
 * Define a set of callbacks for a connection.
 * 
 */
public interface IConnectionCallbacks
{
	/**
	 * Handle a read call.  The read bytes are in the byte
	 * array with valid content up to the number of characters
	 * given.
	 * 
	 * @param read This byte array will have valid data up to
	 * the given "count" value.
	 * @param count The number of valid characters in the given 
	 * byte array.
	 * @param connection The Connection we are providing this
	 * information for.
	 */
	void onRead(byte[] read, int count, IConnection connection);
	
	/**
	 * Handle the fact that the connection is no longer active.
	 * 
	 * @param connection The connection that is now closed.
	 * @param errorMessage A description of the reason for closing 
	 * the connection. May be the empty string.
	 */
	void onClosed(IConnection connection, String errorMessage);
	
	/**
	 * Handle the fact that the connection has been broken, but
	 * will be restored automatically.
	 * 
	 * @param source The source of the message.
	 * 
	 * @param msg An error message describing why the connection
	 * was closed.
	 */
	void onAutoRetry(IConnection source, String msg);
}
