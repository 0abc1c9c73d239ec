package org.evdevia.httputils.msg;

import java.net.ProtocolException;

import org.evdevia.httputils.util.StringTools;

/**
 * Basic HTTP Server Response Bean. This data structure is for putting out HTTP
 * responses on a TCP/IP Socket as well as to read them from a socket.
 * 
 */
public class HTTPResponse extends HTTPMessage {

    protected String httpVersion = null;
    protected int responseCode = -1;
    protected String reasonPhrase = null;

    /**
     * Parses startline of a HTTP response.
     * @param sl the first line of the HTTP response.
     * @throws ProtocolException Is thrown when sl is not a valid HTTP Reponse's startline.
     */
    public void parseStartLine(String sl) throws ProtocolException {
        if (StringTools.isEmpty(sl))
            throw new ProtocolException( "HTTPResponse.parseStartLine(): Reponse's startline is empty.");
        
        // Splits into at most three parts, so the reason phrase keeps its inner spaces, e.g.
        // "HTTP/1.1 404 Not Found".
        String[] startLineFields = sl.split("\\s+", 3);
        
        // A start line with no reason phrase, e.g. "HTTP/1.1 200", is rejected.
        if (startLineFields.length < 3)
            throw new ProtocolException( "HTTPResponse.parseStartLine(): Reponse's startline is too short: " + sl);
        
        if( !StringTools.isInteger( startLineFields[1]) )
            throw new ProtocolException( "HTTPResponse.parseStartLine(): Reponse code is not numeric: " + startLineFields[1]);
        
        int respCode = StringTools.getIntValue( startLineFields[1], -1);
        
        // Only three-digit codes are accepted; isInteger alone would allow e.g. "42" or "1000".
        if( respCode < 100 || respCode > 999)
            throw new ProtocolException( "HTTPResponse.parseStartLine(): Reponse code is illegal: " + respCode);
        
        // Fields are assigned only after all checks pass, so a rejected line leaves the earlier
        // state as it was.
        httpVersion = startLineFields[0];
        responseCode = respCode;
        reasonPhrase = startLineFields[2];
    }
    
    
    /**
     * Tries to guess the content length of a HTTP message body
     * from the information in the response header - i.e. repsonse code,
     * method of the request to match with (in case of "HEAD" requests)
     *
     * @param concerningReq Request which provoked this response.
     * @return -1 in case we can't guess the context length, the length in bytes otherwise.
     */
    public long guessContentLengthFromHeader( HTTPRequest concerningReq) {
        // cl is always -1 here, so this check never returns and the outcome rests on the response
        // code alone.
        int cl = -1;
        
        if( cl != -1)
            return cl;

        // Throws if the request has a null start line.
        boolean reqWasHEAD = concerningReq.getStartline().startsWith("HEAD ");
        // A HEAD reply never has a body, whatever its code.
        if (reqWasHEAD && this.responseCode != -1)
            return 0;
        
        switch( this.responseCode) {
        
            // -1 means parseStartLine has not succeeded on this object.
            case -1:
                // No response code parsed
                return -1;

            case 100:
                return 0;
            
            case 101:
                return 0;

            case 201:
                return -1;

            case 202:
                return -1;

            case 204:
                return 0;

            case 205:
                // No message body
                return 0;

            case 206:
                return -1;
            
            case 301:
                // Usually has HTML page, so we can't save much.
                return -1;

            case 302:
                // Usually has HTML page, so we can't save much.
                return -1;

            case 303:
                // Usually has HTML page, so we can't save much.
                return -1;
                
            case 304:
                return 0;

            case 305:
                return 0;

            case 306:
                return 0;

            case 307:
                // Usually has HTML page, so we can't save much.
                return -1;
                
            case 402:
                return -1;

            // For other codes a HEAD reply is taken to have no body; otherwise the length is
            // unknown.
            default:
                if (reqWasHEAD)
                    return 0;
                else
                    return -1;
        }       
    }
    
    
    /**
     * Indicates wether a response with given response code should contain a HTTP body.
     * @param rc Response code to check for.
     * @return always true.
     */
    public static boolean reponseCodeHasBody( int rc) {
        return true;
    }


    /**
     * Gives the HTTP protocol version returned by the remote server.
     * @return HTTP protocol version returned by the remote server, e.g. "1.0"
     */
    public synchronized String getHttpVersion() {
        return httpVersion;
    }


    /**
     * Returns the HTTP reason phrase provided by the remote server, e.g. "Not Found".
     * @return the HTTP reason phrase provided by the remote server, e.g. "Not Found".
     */
    public synchronized String getReasonPhrase() {
        return reasonPhrase;
    }


    /**
     * Returns the HTTP response code returned by the remote server, e.g. "404".
     * @return the HTTP response code returned by the remote server, e.g. "404".
     */
    public synchronized int getResponseCode() {
        return responseCode;
    }

}
