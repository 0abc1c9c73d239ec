/*
 * Presets the basic client socket to unencrypted HTTP 1.0 in its constructor.
 */
package org.evdevia.httputils.client;

public class BasicHTTP10ClientSocket extends BasicHTTPClientSocket {

    public BasicHTTP10ClientSocket() {
        super();
        this.httpVersion = "1.0";
        this.connectSecure = false;
    }

}
