package org.evdevia.httputils.client;

public class BasicSecureHTTP10ClientSocket extends BasicHTTP10ClientSocket {
    
    public BasicSecureHTTP10ClientSocket() {
	connectSecure = true;
	defaultTargetPort = 443;
    }

}
