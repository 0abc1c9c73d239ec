package org.evdevia.httputils.client;

import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.evdevia.httputils.HTTPUtilException;
import org.evdevia.httputils.msg.HTTPRequest;
import org.evdevia.httputils.msg.HTTPResponse;

/**
 * An HTTP client bound to one remote host and port, reusing its connection for successive
 * requests.
 */
public interface HTTPClientSocket {

    public String getHttpVersion();
    public String getRemoteHost();

    public void init(String remoteHost, int remotePort);
    public void init(String remoteHost);
    public void init(int remotePort);
    public void init();

    /**
     * Takes host and port from the URL. A URL without a port uses the implementation's default
     * port.
     */
    public void init(URL url);

    public boolean connect() throws HTTPUtilException;
    public boolean isConnected() throws HTTPUtilException;
    public boolean close() throws HTTPUtilException;
    public boolean isClosed();
    
    public Socket getTCPSocket();

    public HTTPResponse request(HTTPRequest req) throws ProtocolException, HTTPUtilException;
    /**
     * Writes the response body to bodystream instead of storing it in the returned response.
     */
    public HTTPResponse request(HTTPRequest req, OutputStream bodystream) throws ProtocolException, HTTPUtilException;


    /**
     * Access to internal logger
     */
    public Logger getLogger();
    /**
     * Access to internal logger
     */
    public void setLogger(Logger logger);

    /**
     * Use this to get your SSL context if you set a custom one.
     */
    public SSLContext getSSLContext();

    /**
     * Use this to set your own SSL context. You may need this to set
     * different TrustManagers or listeners.
     */
    public void setSSLContext(SSLContext sslContext);

    /**
     * For unlimited possibilities, you can get your own sslSocketFactory if
     * you set one.
     */
    public SSLSocketFactory getSSLSockFactory();

    /**
     * For unlimited possibilities, you can set a totally customized
     * sslSocketFactory attribute. This might be the most useful way to
     * implicate custom CipherSuites, Client Authentication and so on.
     */
    public void setSSLSockFactory(SSLSocketFactory sslSockFactory);
    
    /**
     * Takes effect for sockets created after this call; null keeps the factory's defaults.
     */
    public void setEnabledCipherSuites(String[] cipherSuites);

}
