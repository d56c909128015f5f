package com.meldevik.serverconnection;

/**
 * A factory for creating HttpConnections.
 */
public class HttpConnectionFactory implements IConnectionFactory {

	/**
	 * The URL which will be tried first.
	 */
	public String initialUrl;

	/**
	 * Create the factory class and set the initial URL that 
	 * each new object will try first.
	 * 
	 * @param initialUrl The URL which will be tried first.
	 */
	public HttpConnectionFactory(String initialUrl) {
		this.initialUrl = initialUrl;
	}
	
	/**
	 * Default constructor.  Create a factory class but
	 * don't set a value for the "initial" URL.
	 */
	public HttpConnectionFactory() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.meldevik.serverconnection.IConnectionFactory#createConnection(com.meldevik.serverconnection.IConnectionCallbacks)
	 */
	@Override
	public IConnection createConnection(IConnectionCallbacks connectionCallbacks) 
	{
		// The initial URL is passed as is, so a factory built with the default constructor hands
		// every connection a null URL.
		return new HttpConnection(initialUrl, connectionCallbacks);
	}

	@Override
	public boolean usesHTTP() {
		// Callers can use this to tell an HTTP transport from a socket one; this factory never
		// goes through SOCKS.
		return true;
	}

	@Override
	public boolean usesSocks() {
		return false;
	}

}
