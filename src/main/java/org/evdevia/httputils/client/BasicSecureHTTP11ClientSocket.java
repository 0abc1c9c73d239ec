package org.evdevia.httputils.client;

public class BasicSecureHTTP11ClientSocket extends BasicHTTP11ClientSocket {
    
    public BasicSecureHTTP11ClientSocket() {
	connectSecure = true;
	defaultTargetPort = 443;
    }

}
