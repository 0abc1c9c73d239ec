package org.evdevia.httputils.util;

import org.evdevia.httputils.client.BasicHTTP10ClientSocket;
import org.evdevia.httputils.client.BasicHTTP11ClientSocket;
import org.evdevia.httputils.client.BasicSecureHTTP10ClientSocket;
import org.evdevia.httputils.client.BasicSecureHTTP11ClientSocket;
import org.evdevia.httputils.client.HTTPClientSocket;

/**
 * Provides some commodity tools for creating HTTP client sockets.
 * 
 */
public abstract class HTTPTools {

	/**
	 * DEFAULT_PORT has the same value as DEFAULT_UNSECURE_PORT.
	 */
	public static final int DEFAULT_PORT = 80;
	public static final int DEFAULT_UNSECURE_PORT = 80;
	public static final int DEFAULT_SECURE_PORT = 443;
	public static final String DEFAULT_HOST = "localhost";
	
	/**
	 * Create a HTTPClientSocket with the default HTTP version the tools know.
	 * 
	 * @return A HTTPClientSocket with the default HTTP version the tools know.
	 */
	public static HTTPClientSocket getClientSocket() {
		// "1.0" is the default version for both the plain and secure factory methods.
		return getClientSocket( "1.0");
	}

	/**
	 * Create a secure (i.e. with SSL support) HTTPClientSocket with the
	 * default HTTP version the tools know.
	 * 
	 * @return A secure (i.e. with SSL support) HTTPClientSocket with the
	 *         default HTTP version the tools know.
	 */
	public static HTTPClientSocket getSecureClientSocket() {
		return getSecureClientSocket("1.0");
	}

	/**
	 * Create a HTTPClientSocket with the given HTTP version.
	 * 
	 * @param httpVersion
	 *            HTTP version requested, e.g. "1.0"
	 * @return A HTTPClientSocket with the given HTTP version.
	 */
	public static HTTPClientSocket getClientSocket(String httpVersion) {
		return getClientSocket( httpVersion, false);
	}
	
	/**
	 * Create a secure (i.e. with SSL support) HTTPClientSocket with the given
	 * HTTP version.
	 * 
	 * @param httpVersion
	 *            HTTP version requested, e.g. "1.0"
	 * @return A secure (i.e. with SSL support) HTTPClientSocket with the given
	 *         HTTP version.
	 */
	public static HTTPClientSocket getSecureClientSocket(String httpVersion) {
		return getClientSocket( httpVersion, true);
	}
	
	/**
	 * Only "1.0" and "1.1" are recognized; any other string gives null, and a null version throws.
	 */
	protected static HTTPClientSocket getClientSocket( String httpVersion, boolean secure) {
		if( httpVersion.equals("1.0") ) {
			if( secure)
				return new BasicSecureHTTP10ClientSocket();
			else
				return new BasicHTTP10ClientSocket();
		}
		else if( httpVersion.equals("1.1") ) {
			if( secure)
				return new BasicSecureHTTP11ClientSocket();
			else
				return new BasicHTTP11ClientSocket();
		}
		else
			return null;
	}
}
