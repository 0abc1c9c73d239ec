/*
 * Holds one plain or TLS socket to a single host and port, sends HTTP requests over it and reads
 * the responses back. init only records the target; connect opens the socket lazily, building a
 * default SSL context when none was set. request runs checkConnection, writes the request, then
 * reads the start line, the headers and the body (chunked, by Content-Length, or until end of
 * stream). sock, sockIn and sockOut are shared by all these methods, and most read or parse
 * failures close sock and set it to null so the next checkConnection opens a fresh connection.
 */
package org.evdevia.httputils.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.evdevia.httputils.HTTPUtilException;
import org.evdevia.httputils.msg.HTTPRequest;
import org.evdevia.httputils.msg.HTTPResponse;
import org.evdevia.httputils.util.HTTPTools;
import org.evdevia.httputils.util.StackTraceTools;
import org.evdevia.httputils.util.StringTools;

/**
 * Fields are protected so subclass constructors can switch connectSecure and defaultTargetPort;
 * httpVersion is never assigned in this class.
 */
public abstract class BasicHTTPClientSocket implements HTTPClientSocket {

    protected Socket sock = null;
    /**
     * Set only on the secure path or through setSSLSocket, and then sock points to the same
     * object.
     */
    protected SSLSocket sslSock = null;
    protected String httpVersion = null;

    protected String defaultTargetHost = HTTPTools.DEFAULT_HOST;
    protected String targetHost = null;
    protected int defaultTargetPort = HTTPTools.DEFAULT_UNSECURE_PORT;
    /**
     * -1 stands for "no port given" and is replaced by defaultTargetPort in initInternal.
     */
    protected int targetPort = -1;
    protected boolean connectSecure = false;

    protected OutputStream sockOut = null;
    /**
     * One byte of pushback is enough, because readLineFromByteStream unreads at most the single
     * byte that follows a lone CR.
     */
    protected PushbackInputStream sockIn = null;
    protected Logger logger = null;

    protected SSLContext sslContext = null;
    /**
     * Built once from sslContext and cached, so changing sslContext afterwards no longer has any
     * effect.
     */
    protected SSLSocketFactory sslSockFactory = null;
    protected String[] cipherSuites = null;

    // note down when last we used the socket
    protected long lastSockUsage = 0;

    /**
     * This runs before a subclass constructor changes defaultTargetPort, so targetPort keeps the
     * unsecure default until one of the init methods is called.
     */
    public BasicHTTPClientSocket() {
	targetHost = defaultTargetHost;
	targetPort = defaultTargetPort;
	logger = Logger.getRootLogger();
    }

    public String getHttpVersion() {
	return httpVersion;
    }

    public void init(String remoteHost, int remotePort) {
	initInternal(remoteHost, remotePort);
    }

    public void init(String remoteHost) {
	initInternal(remoteHost, defaultTargetPort);
    }

    public void init(int remotePort) {
	initInternal(defaultTargetHost, remotePort);
    }

    public void init() {
	initInternal(defaultTargetHost, defaultTargetPort);
    }

    public void init(URL url) {
	initInternal(url.getHost(), url.getPort());
    }

    /**
     * Only stores the target: an already open sock keeps talking to the old host until it is
     * closed and set to null.
     */
    protected void initInternal(String remoteHost, int remotePort) {
	logger.debug("BasicHTTPClientSocket.init() called");
	targetHost = remoteHost;
	targetPort = remotePort;
	if (targetPort == -1) {
	    targetPort = defaultTargetPort;
	}
    }

    /**
     * Does nothing when sock already exists and just reports its state, so calling it twice does
     * not open a second connection.
     */
    public boolean connect() throws HTTPUtilException {
	logger.debug("BasicHTTPClientSocket.[re]connect() called.");

	try {
	    if (sock == null) {
		// this is first time
		if (connectSecure) {
		    // create secure socket
		    if (sslSockFactory == null) {
			logger
				.debug("BasicHTTPClientSocket.connect(): going to create sockFactory.");
			if (sslContext == null) {
			    logger
				    .debug("BasicHTTPClientSocket.connect(): going to create default sslContext.");
			    sslContext = SSLContext.getInstance("SSL");
			    // default context uses the JVM's default trust managers
			    sslContext.init(null, null, new SecureRandom());
			} else {
			    logger
				    .debug("BasicHTTPClientSocket.connect(): going to use custom sslContext to create factory.");
			}
			sslSockFactory = sslContext.getSocketFactory();
		    }
		    // The factory both creates the socket and opens the TCP connection to
		    // targetHost:targetPort.
		    sslSock = (SSLSocket) sslSockFactory.createSocket(targetHost, targetPort);
		    // Without custom suites, the provider's default enabled suites stay in force.
		    if (cipherSuites != null) {
			sslSock.setEnabledCipherSuites(cipherSuites);
		    }

		    String[] protocols = new String[] { "TLSv1.2", "TLSv1.3" };
		    // Narrows the "SSL" context created above to TLS 1.2 and 1.3 only.
		    sslSock.setEnabledProtocols(protocols);

		    // verify that the server certificate matches the target host
		    SSLParameters sslParams = sslSock.getSSLParameters();
		    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		    sslSock.setSSLParameters(sslParams);

		    sock = sslSock;
		    // start SSL-Handshake
		    sslSock.startHandshake();
		} else {
		    // create plaintext Socket from host and port:
		    sock = new Socket(targetHost, targetPort);
		}
		sockOut = sock.getOutputStream();
		sockIn = new PushbackInputStream(sock.getInputStream(), 1);
	    }
	    if (sock.isClosed()) {
		lastSockUsage = System.currentTimeMillis();
	    }
	    return sock.isConnected();
	} catch (NoSuchAlgorithmException e) {
	    logger.error(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): No SSL support:\n").append(
		    StackTraceTools.stackTrace2String(e)).toString());
	    throw new HTTPUtilException("BasicHTTPClientSocket.connect(): No SSL support:", e);
	} catch (KeyManagementException e) {
	    logger.error(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): Problem with SSL Key Management:\n")
		    .append(StackTraceTools.stackTrace2String(e)).toString());
	    throw new HTTPUtilException("BasicHTTPClientSocket.connect(): Problem with SSL Key Management:", e);
	} catch (UnknownHostException u) {
	    logger.error(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): Cannot resolve host ").append(
		    targetHost).toString());
	    throw new HTTPUtilException(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): Cannot resolve host ").append(
		    targetHost).toString(), u);
	} catch (IOException i) {
	    logger.error(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): IOException connecting to ").append(
		    targetHost).append(":").append(targetPort).append("\n").append(
		    StackTraceTools.stackTrace2String(i)).toString());
	    throw new HTTPUtilException(new StringBuffer(
		    "BasicHTTPClientSocket.connect(): IOException connecting to ").append(
		    targetHost).append(":").append(targetPort)
		    .toString(), i);
	}
    }

    /**
     * Socket.isConnected stays true after close once a connection was made, so use isClosed to
     * detect a closed socket.
     */
    public boolean isConnected() {
	if (sock == null) {
	    return false;
	}
	return sock.isConnected();
    }

    /**
     * sock is left non-null after close; isClosed then reports true, and checkConnection discards
     * and replaces it.
     */
    public boolean close() throws HTTPUtilException {
	logger.debug("BasicHTTPClientSocket.close(): called");
	if (sock == null) {
	    return true;
	}
	try {
	    sock.close();
	} catch (IOException e) {
	    throw new HTTPUtilException("BasicHTTPClientSocket.close(): ", e);
	}
	return true;
    }

    public boolean isClosed() {
	if (sock == null) {
	    return true;
	}
	return sock.isClosed();
    }

    public Socket getTCPSocket() {
	return sock;
    }

    public SSLSocket getSSLSocket() {
    	return sslSock;
    }
    
    /**
     * Adopts an externally created socket. If its streams cannot be obtained, both are nulled, and
     * request then throws ProtocolException instead of writing.
     */
    public void setSSLSocket(SSLSocket s) {
    	sslSock = s;
    	sock = sslSock;
    	try {
    	    sockOut = sock.getOutputStream();
    	    sockIn = new PushbackInputStream(sock.getInputStream(), 1);
    	} catch (IOException e) {
    	    sockOut = null;
    	    sockIn = null;
    	}
    }

    /**
     * Discards a socket that is closed or has either direction shut down, then reconnects; connect
     * may throw HTTPUtilException.
     */
    protected boolean checkConnection() throws HTTPUtilException {
	if (sock == null || sock.isClosed() || sock.isInputShutdown()
		|| sock.isOutputShutdown()) {
	    if (sock != null) {
		try {
		    sock.close();
		} catch (IOException e) {
		}
	    }
	    sock = null;
	}
	if (sock == null) {
	    connect();
	}

	if (sock.isConnected()) {
	    return true;
	}
	if (!sock.isConnected()) {
	    connect();
	}
	return sock.isConnected();
    }

    /**
     * Buffers the whole body in memory. A missing Content-Type counts as "text/xml": "image/png"
     * gives a byte[] body, while "Text/HTML; charset=utf-8" is lowercased and gives a String
     * decoded with the platform default charset.
     */
    public HTTPResponse request(HTTPRequest req) throws ProtocolException, HTTPUtilException {
	ByteArrayOutputStream rawbody = new ByteArrayOutputStream();
	HTTPResponse resp = request(req, rawbody);
	String ct = StringTools.check(resp.getHeaderField("Content-Type"), "text/xml")
		.toLowerCase();
	if (!StringTools.isEmpty(ct) && !ct.startsWith("text/")) {
	    resp.setBody(rawbody.toByteArray());
	} else {
	    resp.setBody(rawbody.toString());
	}
	return resp;
    }

    /**
     * The body goes only to bodystream; the returned response carries a placeholder body instead.
     */
    public HTTPResponse request(HTTPRequest req, OutputStream bodystream)
	    throws ProtocolException, HTTPUtilException {
	String desc;
	// we will definitively return a response or throw an exception

	if (!checkConnection() || sockIn == null || sockOut == null) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.request(): Could not connect to ").append(
		    targetHost).append(":").append(targetPort).toString();
	    throw new ProtocolException(desc);
	}
	try {
	    sockOut.write(req.getMessageAsByteArray());
	    sockOut.flush();
	} catch (IOException e2) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.request(): IO problem sending this request:\n")
		    .append(req.getStartline()).append("\n[...]").append(
			    StackTraceTools.stackTrace2String(e2)).toString();
	    // Closing and nulling sock here makes the next request start with a fresh connection.
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
	String respStartLine = readLineFromByteStream(sockIn);
	/* if we got a zero-length line, we reconnect */
	if (StringTools.isEmpty(respStartLine)) {
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    if (!checkConnection() || sockIn == null || sockOut == null) {
		desc = new StringBuffer(
			"BasicHTTPClientSocket.request(): Could not reconnect to ")
			.append(targetHost).append(":").append(targetPort).toString();
		throw new ProtocolException(desc);
	    }
	    // resend the request
	    try {
		sockOut.write(req.getMessageAsByteArray());
		sockOut.flush();
	    } catch (IOException e2) {
		desc = new StringBuffer(
			"BasicHTTPClientSocket.request(): IO problem sending this request:\n")
			.append(req.getStartline()).append("\n[...]").append(
				StackTraceTools.stackTrace2String(e2)).toString();
		try {
		    sock.close();
		} catch (IOException ioe) {
		}
		sock = null;
		throw new ProtocolException(desc);
	    }
	    // try read again
	    respStartLine = readLineFromByteStream(sockIn);
	}
	HTTPResponse resp = new HTTPResponse();
	try {
	    resp.parseStartLine(respStartLine);
	} catch (ProtocolException e1) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.request(): Protocol Exception parsing response line 1\n")
		    .append(StackTraceTools.stackTrace2String(e1)).toString();
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
	// Reads header lines up to the first empty line and parses them into resp.
	readHeaderLines(sockIn, resp, req);
	// check transfer encoding
	// only the transfer encoding "chunked" is handled
	String transferCoding = StringTools.check(resp.getHeaderField("Transfer-Encoding"),
		"");
	// String.matches needs the whole value to match, so only "chunked" with optional leading
	// whitespace qualifies; "gzip, chunked" or "chunked " falls through to Content-Length or
	// read-to-end.
	if (transferCoding.toLowerCase().matches("^\\s*chunked")) {
	    readBodyChunks(sockIn, bodystream, resp, req);
	} else if (StringTools.isInteger(resp.getHeaderField("Content-Length"))) {
	    long contentLength = StringTools.getLongValue(resp.getHeaderField("Content-Length"));
	    readNBodyBytes(sockIn, bodystream, contentLength, resp, req);
	} else {
	    // With neither chunked coding nor a numeric Content-Length, the body ends only when the
	    // server closes the stream.
	    readAllBodyBytes(sockIn, bodystream, resp, req);
	}
	lastSockUsage = System.currentTimeMillis();

	String ct = StringTools.check(resp.getHeaderField("Content-Type"), "text/xml")
		.toLowerCase();
	// The placeholder type follows the same Content-Type rule as request(req), so that method's
	// setBody replaces it with a body of the same kind.
	if (!StringTools.isEmpty(ct) && !ct.startsWith("text/")) {
	    // non-textual type--assume binary
	    resp.setBody("- (written to bodystream)".getBytes());
	} else {
	    resp.setBody("- (written to bodystream)");
	}
	return resp;
    }

    protected void readHeaderLines(PushbackInputStream fromStream, HTTPResponse forResponse,
	    HTTPRequest forRequest) throws ProtocolException {
	String nextHeaderLine;
	String desc;
	try {
	    nextHeaderLine = readLineFromByteStream(sockIn);
	    StringBuffer sb = new StringBuffer();
	    // The loop also ends at end of stream, because readLineFromByteStream returns "" there, so
	    // a cut-off header block is parsed as it stands.
	    while (nextHeaderLine.length() > 0) {
		sb.append(nextHeaderLine).append("\n");
		nextHeaderLine = readLineFromByteStream(sockIn);
	    }
	    // The collected lines are joined with "\n" and parsed only when at least one header line
	    // came in.
	    if (sb.length() > 0) {
		forResponse.parseHeader(sb.toString());
	    }
	} catch (ProtocolException e1) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.readHeaderLines(): Protocol Exception parsing header\n")
		    .append(StackTraceTools.stackTrace2String(e1)).toString();
	    logger.error(desc);
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
    }

    /**
     * Each chunk-size line is parsed as hex, its data is copied to toStream, and a size of 0 ends
     * the loop before any trailer lines are read.
     */
    protected void readBodyChunks(PushbackInputStream fromStream, OutputStream toStream,
	    HTTPResponse forResponse, HTTPRequest forRequest) throws ProtocolException {
	while (true) {
	    // first determine the length of the next chunk:
	    String lengthLine = readLineFromByteStream(fromStream);
	    /* take the leading hex digits and parse them with Integer.parseInt(...,16): */
	    String lengthHex = "";
	    final String hexDigits = "0123456789ABCDEFabcdef";
	    // Only the leading hex digits count, so an extension is dropped: "1a;name=x" gives "1a",
	    // which is 26 bytes.
	    for (int i = 0; i < lengthLine.length(); i++) {
		char c = lengthLine.charAt(i);
		if (hexDigits.indexOf(c) == -1) {
		    break;
		}
		lengthHex += c;
	    }
	    int chunkLength;
	    try {
		// No leading digits gives parseInt(""), and a size above Integer.MAX_VALUE such as
		// "80000000" also throws; both become ProtocolException.
		chunkLength = Integer.parseInt(lengthHex.toUpperCase(), 16);
	    } catch (NumberFormatException e) {
		String desc = new StringBuffer(
			"BasicHTTPClientSocket.readBodyChunks(): Bad chunk length line: ").append(
			lengthLine).toString();
		logger.error(desc);
		try {
		    sock.close();
		} catch (IOException ioe) {
		}
		sock = null;
		throw new ProtocolException(desc);
	    }
	    if (chunkLength == 0) {
		// that is the end
		break;
	    }
	    readNBodyBytes(fromStream, toStream, chunkLength, forResponse, forRequest);
	    // skip the line end following the chunk data
	    readLineFromByteStream(fromStream);
	}
	// here we have the last chunk "0" and maybe trailing header-lines
	readHeaderLines(fromStream, forResponse, forRequest);
    }

    /**
     * Reads exactly contentLength bytes and never more, so a following chunk line stays unread.
     * For 2500, reads ask for at most 1024, 1024, then 452 bytes; read may return fewer, and the
     * loop repeats. contentLength 0 or less returns at once.
     */
    protected void readNBodyBytes(InputStream fromStream, OutputStream toStream,
	    long contentLength, HTTPResponse forResponse, HTTPRequest forRequest)
	    throws ProtocolException {
	int bufferlength = 1024;
	int bytesGot = 0;
	int bytesRead = 0;
	String desc;
	try {
	    byte[] bytebuffer = new byte[bufferlength];
	    while (true) {
		if (bytesGot >= contentLength) {
		    // done
		    break;
		}
		long restLen = contentLength - bytesGot;
		if (restLen > bufferlength) {
		    bytesRead = fromStream.read(bytebuffer);
		} else {
		    bytesRead = fromStream.read(bytebuffer, 0, (int) restLen);
		}
		// End of stream before contentLength bytes arrived means a truncated body.
		if (bytesRead == -1) {
		    desc = "BasicHTTPClientSocket.readNBodyBytes(): finished reading body, read() returned -1";
		    logger.error(desc);
		    try {
			sock.close();
		    } catch (IOException ioe) {
		    }
		    sock = null;
		    throw new ProtocolException(desc);
		}
		bytesGot += bytesRead;
		toStream.write(bytebuffer, 0, bytesRead);
		// isClosed is also true once a read failure elsewhere has nulled sock.
		if (isClosed()) {
		    desc = "BasicHTTPClientSocket.readNBodyBytes(): finished reading body, socket closed";
		    logger.error(desc);
		    if (sock != null) {
			try {
			    sock.close();
			} catch (IOException ioe) {
			}
		    }
		    sock = null;
		    throw new ProtocolException(desc);
		}
	    }
	} catch (IOException e) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.getNBodyBytes(): IO problem getting body\n")
		    .append(StackTraceTools.stackTrace2String(e)).toString();
	    logger.error(desc);
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
    }

    /**
     * Copies until read returns -1, and stops early if the socket is found closed after a write.
     */
    protected void readAllBodyBytes(InputStream fromStream, OutputStream toStream,
	    HTTPResponse forResponse, HTTPRequest forRequest) throws ProtocolException {
	int bufferlength = 1024;
	int bytesRead;
	String desc;
	try {
	    byte[] bytebuffer = new byte[bufferlength];
	    while (true) {
		bytesRead = fromStream.read(bytebuffer);
		if (bytesRead == -1) {
		    break;
		}
		toStream.write(bytebuffer, 0, bytesRead);
		if (isClosed()) {
		    break;
		}
	    }
	} catch (IOException e) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.readAllBodyBytes(): IO problem getting body\n").append(
		    StackTraceTools.stackTrace2String(e)).toString();
	    logger.error(desc);
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
    }

    /**
     * Reads one byte at a time so no body bytes are consumed past the line end. LF, CRLF and a
     * lone CR all end a line: "abc\r\nX" and "abc\rX" both return "abc" with X left unread, the
     * second by pushing X back. At end of stream the partial line, or "", is returned; bytes are
     * decoded with the platform default charset.
     */
    public String readLineFromByteStream(PushbackInputStream fromStream) throws ProtocolException {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	String desc;
	byte[] oneByte = new byte[1];
	int readBytes;
	boolean got0D = false;
	try {
	    while (true) {
		readBytes = fromStream.read(oneByte, 0, 1);
		if (readBytes == -1) {
		    break;
		}
		// Checked before the CR flag, so "\r\n" and even "\r\r\n" end as one line terminator.
		if (oneByte[0] == '\n') {
		    break;
		} else if (oneByte[0] == '\r') {
		    got0D = true;
		    continue;
		} else if (got0D) {
		    fromStream.unread(oneByte);
		    break;
		}
		baos.write(oneByte);
	    }
	} catch (IOException e) {
	    desc = new StringBuffer(
		    "BasicHTTPClientSocket.readLineFromByteStream(): IO problem reading text line\n")
		    .append(StackTraceTools.stackTrace2String(e)).toString();
	    logger.error(desc);
	    try {
		sock.close();
	    } catch (IOException ioe) {
	    }
	    sock = null;
	    throw new ProtocolException(desc);
	}
	return baos.toString();
    }

    public Logger getLogger() {
	return logger;
    }

    public void setLogger(Logger logger) {
	this.logger = logger;
    }

    public synchronized SSLContext getSSLContext() {
	return sslContext;
    }

    /**
     * Takes effect only while no socket factory is cached, because connect builds the factory from
     * the context once.
     */
    public synchronized void setSSLContext(SSLContext sslContext) {
	this.sslContext = sslContext;
    }

    public synchronized SSLSocketFactory getSSLSockFactory() {
	return sslSockFactory;
    }

    /**
     * A factory set here is used on the next connect, and sslContext is then not consulted.
     */
    public synchronized void setSSLSockFactory(SSLSocketFactory sslSockFactory) {
	this.sslSockFactory = sslSockFactory;
    }

    public synchronized String getRemoteHost() {
	return targetHost;
    }

    public String[] getEnabledCipherSuites() {
	return cipherSuites;
    }

    /**
     * The array is stored as given and applied when the next secure socket is created.
     */
    public void setEnabledCipherSuites(String[] cipherSuites) {
	this.cipherSuites = cipherSuites;
    }

}
