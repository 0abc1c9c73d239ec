/*
 * Presets the basic client socket to unencrypted HTTP 1.1.
 */
package org.evdevia.httputils.client;

import org.evdevia.httputils.util.HTTPTools;

public class BasicHTTP11ClientSocket extends BasicHTTPClientSocket {

    public BasicHTTP11ClientSocket() {
        super();
        this.httpVersion = "1.1";
        this.connectSecure = false;
        // Unlike the 1.0 class, this one sets the default target port explicitly, from the
        // unsecure-port constant in HTTPTools.
        this.defaultTargetPort = HTTPTools.DEFAULT_UNSECURE_PORT;
    }
}
