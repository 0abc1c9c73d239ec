/*
 * Makes the HTTP/1.0 client connect over TLS, defaulting to the secure port.
 */
package org.evdevia.httputils.client;

import org.evdevia.httputils.util.HTTPTools;

public class BasicSecureHTTP10ClientSocket extends BasicHTTP10ClientSocket {
    
    public BasicSecureHTTP10ClientSocket() {
	connectSecure = true;
	defaultTargetPort = HTTPTools.DEFAULT_SECURE_PORT;
    }

}
