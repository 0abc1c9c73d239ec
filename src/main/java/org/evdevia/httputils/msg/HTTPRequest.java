package org.evdevia.httputils.msg;

import java.net.URL;

import org.evdevia.httputils.client.HTTPClientSocket;
import org.evdevia.httputils.util.StringTools;

/**
 * Basic HTTP Request Bean. This data structure is for putting out HTTP requests
 * on a TCP/IP Socket.
 * 
 */
public class HTTPRequest extends HTTPMessage {

	/**
	 * Initializes request object for HTTP conversation to given clientSocket
	 * for following the given url.
	 * 
	 * @param method
	 *            HTTP method like GET, HEAD or POST.
	 * @param url
	 *            Request URL
	 * @param forClientSocket
	 *            Client socket to another HTTP server.
	 */
	public void init(String method, URL url, HTTPClientSocket forClientSocket) {
		// The path with its query is used, "/" for an empty path; the fragment of the URL is dropped.
		init(method, StringTools.check(url.getFile(), "/"), forClientSocket);
	}

	
	public void init(String method, URL url, String httpVersion, String hostname) {
		init(method, StringTools.check(url.getFile(), "/"), httpVersion, hostname);
	}
	
	/**
	 * Initializes request object for HTTP conversation to given clientSocket
	 * for following the given url.
	 * 
	 * @param method
	 *            HTTP method like GET, HEAD or POST.
	 * @param remotepath
	 *            Path part of the request URL
	 * @param forClientSocket
	 *            Client socket to another HTTP server.
	 */
	public void init(String method, String remotepath,
			HTTPClientSocket forClientSocket) {
		// HTTP version and Host header are taken from the client socket.
		init(method, remotepath, forClientSocket.getHttpVersion(), forClientSocket.getRemoteHost());
	}
	
	
	/**
	 * Initializes request object for HTTP conversation to given clientSocket
	 * for following the given url.
	 * 
	 * @param method
	 *            HTTP method like GET, HEAD or POST.
	 * @param remotepath
	 *            Path part of the request URL
	 * @param httpVersion
	 *            HTTP version to use, e.g. "1.0".
         * @param hostname
         *            Host name (remote host) we connect to.
	 */
	public void init(String method, String remotepath,
			String httpVersion, String hostname) {
		// The method is upper-cased, e.g. "get" with "/a" and "1.0" gives "GET /a HTTP/1.0".
		startline = method.toUpperCase() + " " + remotepath + " HTTP/" + httpVersion;
		setHeaderField("Host", hostname);
		// Starts with an empty body; setBody overwrites this value later.
		setHeaderField("Content-Length", "0");
		setHeaderField("User-Agent", "IBCL's HTTP Utilities for Java");
	}
	
	
	/**
	 * Same as the four-argument init but with an explicit body length and Content-Type instead of
	 * "0".
	 */
	public void init(String method, String remotepath, String httpVersion, String hostname, long contentLength, String contentType) {
		startline = method.toUpperCase() + " " + remotepath + " HTTP/" + httpVersion;
		setHeaderField("Host", hostname);
		setHeaderField("Content-Length", String.valueOf(contentLength));
		setHeaderField("Content-Type", contentType);
		setHeaderField("User-Agent", "IBCL's HTTP Utilities for Java");
	}
	
}
