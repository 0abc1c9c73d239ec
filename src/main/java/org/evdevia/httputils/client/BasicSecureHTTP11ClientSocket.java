/*
 * Makes the HTTP/1.1 client connect over TLS, defaulting to the secure port.
 */
package org.evdevia.httputils.client;

import org.evdevia.httputils.util.HTTPTools;

public class BasicSecureHTTP11ClientSocket extends BasicHTTP11ClientSocket {
    
    public BasicSecureHTTP11ClientSocket() {
	connectSecure = true;
	defaultTargetPort = HTTPTools.DEFAULT_SECURE_PORT;
    }

}
