package org.evdevia.httputils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.evdevia.httputils.client.HTTPClientSocket;
import org.evdevia.httputils.msg.HTTPRequest;
import org.evdevia.httputils.msg.HTTPResponse;
import org.evdevia.httputils.util.HTTPTools;
import org.evdevia.httputils.util.StackTraceTools;
import org.evdevia.httputils.util.StringTools;

/**
 * A class that expectes a list of URLs as command line arguments, retrieves them by HTTP/HTTPS and stores them in
 * appropriate local files.
 */
public abstract class GetURL {
    protected static Vector<String> urlsToGet = null;
    protected static String httpVersion = "1.0";
    protected static int exitCode = 0;
    protected static String version = "0.1.x";
    private final static int EXITCODE_OK = 0;
    private final static int EXITCODE_SYNTAXERROR = 1;
    private final static int EXITCODE_NOCONNECTION = 2;
    private final static int EXITCODE_MALFORMEDURL = 4;
    private final static int EXITCODE_PROTOCOLERROR = 8;

    /**
     * Created on the first HTTP 1.1 request and shared by all later URLs, so a host:port pair
     * keeps a single socket for the whole run.
     */
    protected static HashMap<String, HTTPClientSocket> http11SocksByHostPort = null;

    protected static Logger logger = null;

    protected static final String fullSyntax = "\n" // 
            + "GetURL, part of IBCL's free HTTPUtils\n" //
            + "\n" //
            + "  java org.evdevia.httputils.GetURL -?|-h|--help\n" //
            + "  java org.evdevia.httputils.GetURL -v|--version\n" //
            + "  java org.evdevia.httputils.GetURL [-1.0|-10|-11|-1.1] [-d ...] [-q] url ...\n" //
            + "\n";

    /**
     * Failures do not stop the run. Each failure kind sets its own exit code bit, so an exit code
     * of 6 means at least one URL was malformed and at least one host could not be reached.
     */
    public static void main(String args[]) throws HTTPUtilException {
        // Set up logging
        logger = Logger.getRootLogger();
        logger.setLevel(Level.INFO);
        logger.addAppender(new ConsoleAppender(new SimpleLayout()));

        int i;
        int argCount = args.length;
        String curArg;
        urlsToGet = new Vector<String>();
        int syntaxErrors = 0;
        boolean showSyntax = false;
        boolean showVersion = false;
        // Options are applied in order, so the last of -10/-11 wins, and -q turns off logging that
        // an earlier -d raised. Starting from INFO, "-d -d" gives ALL, and "-q -d -d" gives ERROR.
        for (i = 0; i < argCount; i++) {
            curArg = args[i];
            if (curArg.startsWith("-")) {
                // Commandline option found
                if (curArg.equalsIgnoreCase("-11") || curArg.equalsIgnoreCase("-1.1")) {
                    // Request HTTP 1.1 connection
                    httpVersion = "1.1";
                } else if (curArg.equalsIgnoreCase("-10") || curArg.equalsIgnoreCase("-1.0")) {
                    // Request HTTP 1.0 connection
                    httpVersion = "1.0";
                } else if (curArg.equalsIgnoreCase("-d")) {
                    // Increase debug level by one
                    if (logger.getEffectiveLevel() == Level.OFF) {
                        logger.setLevel(Level.FATAL);
                    } else if (logger.getEffectiveLevel() == Level.FATAL) {
                        logger.setLevel(Level.ERROR);
                    } else if (logger.getEffectiveLevel() == Level.ERROR) {
                        logger.setLevel(Level.WARN);
                    } else if (logger.getEffectiveLevel() == Level.WARN) {
                        logger.setLevel(Level.INFO);
                    } else if (logger.getEffectiveLevel() == Level.INFO) {
                        logger.setLevel(Level.DEBUG);
                    } else if (logger.getEffectiveLevel() == Level.DEBUG) {
                        logger.setLevel(Level.ALL);
                    }
                } else if (curArg.equalsIgnoreCase("-?") || curArg.equalsIgnoreCase("-h")
                        || curArg.equalsIgnoreCase("--help")) {
                    showSyntax = true;
                } else if (curArg.equalsIgnoreCase("-v") || curArg.equalsIgnoreCase("--version")) {
                    showVersion = true;
                } else if (curArg.equalsIgnoreCase("-q")) {
                    logger.setLevel(Level.OFF);
                } else {
                    // Unknown Option found
                    logger.fatal(new StringBuffer("Syntax Error: Unkown Option: ").append(curArg).toString());
                    syntaxErrors++;
                    exitCode |= EXITCODE_SYNTAXERROR;
                }
            } else {
                // URL was found, add it to the ToDo-list
                urlsToGet.add(curArg);
            }
        } // for

        // Help is checked before version and before syntax errors, so "-h -x" still exits with 0
        // and fetches nothing.
        if (showSyntax) {
            logger.info(fullSyntax);
            System.exit(EXITCODE_OK);
        }

        if (showVersion) {
            logger.info(version);
            System.exit(EXITCODE_OK);
        }

        if (syntaxErrors > 0) {
            logger.info("Syntax Errors have occured, aborting.");
            System.exit(EXITCODE_SYNTAXERROR);
        }

        getURLs();

        System.exit(exitCode);
    } // main

    /**
     * Actually get the URLs and store the recieved content in appropriate files on the local system.
     * <ul>
     * <li>HTTP 1.0: A new connection will be opened to get each separate HTTP Resource, and closed afterwards.</li>
     * <li>HTTP 1.1: The connection will be opened once and reused for every HTTP Ressource using this host.</li>
     * </ul>
     * 
     * Files will be stored on the local system using the hostname as directory name and the HTTP path (from the last
     * slash to a potential {@code &}) as filename.
     * 
     * @return The number of successfully retrieved ressources.
     */
    protected static int getURLs() throws HTTPUtilException {
        // URLs are fetched in the order they appeared on the command line.
        Enumeration<String> urlEnum = urlsToGet.elements();
        int getErrors = 0;
        int urlsGot = 0;
        while (urlEnum.hasMoreElements() && getErrors == 0) {
            String curURL = urlEnum.nextElement();
            if (getURL(curURL))
                urlsGot++;
        }

        // Counts only the URLs for which getURL returned true; main does not use this value.
        return (urlsGot);
    } // getURLs

    /**
     * Convert a {@code String} representing a URL to a {@code URL} Object and contact the appropriate webserver,
     * establish a connection and request the content.
     * 
     * Do not fail if the URL cannot be converted, or if the server cannot be contacted, rather inform the user about
     * this, set the exit code and return {@code false}.
     * 
     * @param urlString The string representation of the URL to get
     * 
     * @return  {@code true} if the ressource was retrieved and saved locally.
     */
    protected static boolean getURL(String urlString) throws HTTPUtilException {
        try {
            // An HTTPUtilException from the fetch is not caught here and goes on out of main.
            return getURL(new URL(urlString));
        } catch (MalformedURLException e) {
            logger.fatal(new StringBuffer("Malfromed URL: ").append(urlString).toString());
            exitCode |= EXITCODE_MALFORMEDURL;
            return false;
        }
    } // getURL

    /**
     * Contact the appropriate webserver, establish a connection and request the content.
     * 
     * Do not fail if the webserver cannot be contacted, rather set the exit code and return {@code false}.
     * 
     * @param url The URL to get
     * 
     * @return  {@code true} if the ressource was retrieved and saved locally.
     */
    protected static boolean getURL(URL url) throws HTTPUtilException {
        HTTPClientSocket sock = null;
        if (httpVersion.equals("1.0")) {
            if (url.getProtocol().equalsIgnoreCase("https")) {
                sock = HTTPTools.getSecureClientSocket("1.0");
            } else {
                sock = HTTPTools.getClientSocket("1.0");
            }
        } else if (httpVersion.equals("1.1")) {
            if (http11SocksByHostPort == null) {
                http11SocksByHostPort = new HashMap<String, HTTPClientSocket>();
            }
            // The key is protocol://host:port, so http and https never share a socket. URL.getPort()
            // returns -1 when the URL has no explicit port, so "host" and "host:80" get different keys.
            sock = http11SocksByHostPort.get(new StringBuffer(url.getProtocol()).append("://")
                    .append(url.getHost()).append(":").append(url.getPort()).toString());
            // A cached socket is reused only while it is still open; otherwise a new one replaces
            // it under the same key.
            if (sock == null || sock.isClosed()) {
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    sock = HTTPTools.getSecureClientSocket("1.1");
                } else {
                    sock = HTTPTools.getClientSocket("1.1");
                }
            }
            if (sock != null) {
                http11SocksByHostPort.put(new StringBuffer(url.getProtocol()).append("://").append(url.getHost())
                        .append(":").append(url.getPort()).toString(), sock);
            }
        }

        // Runs for every URL, including on a reused HTTP 1.1 socket.
        sock.init(url);
        // A reused socket that is still connected skips connect, which keeps the HTTP 1.1
        // connection alive between requests.
        try {
            if (!sock.isConnected()) {
                sock.connect();
            }
        } catch (HTTPUtilException e) {
            // A refused connection or TLS handshake leaves the socket unconnected or closed.
            sock.close();
        }
        if (!sock.isConnected() || sock.isClosed()) {
            logger.fatal(new StringBuffer("Cannot connect to ").append(url.getHost()).append(":").append(url.getPort())
                    .toString());
            exitCode |= EXITCODE_NOCONNECTION;
            return false;
        }

        HTTPRequest req = new HTTPRequest();
        req.init("GET", url, sock.getHttpVersion(), url.getHost());
        HTTPResponse resp = null;
        try {
            resp = sock.request(req);
        } catch (ProtocolException e) {
            // A protocol error is handled the same way as an empty response and sets the protocol
            // error bit.
            resp = null;
        }
        if (resp == null) {
            exitCode |= EXITCODE_PROTOCOLERROR;
            return false;
        }

        // Under HTTP 1.1 the socket stays open in the map for later URLs on the same host:port.
        if (httpVersion.equals("1.0")) {
            sock.close();
        }

        // Write errors are only logged here, so the URL still counts as retrieved.
        saveContent(url, resp);

        return true;
    } // getURL

    /**
     * Save the content received from the webserver in a local file.
     * 
     * @param url The URL the content was taken from.
     * @param response The reponse object the content will be fetched from.
     */
    protected static void saveContent(URL url, HTTPResponse response) {
        String subdirName = url.getHost();
        File subdir = new File(subdirName);
        // mkdir creates one level, relative to the working directory, named after the host.
        if (!subdir.exists()) {
            subdir.mkdir();
        }
        if (!subdir.exists()) {
            // Could not create subdirectory, abort
            logger.error(new StringBuffer("Directory ").append(subdirName)
                    .append(" does not exist and could not be created.").toString());
            return;
        }
        if (!subdir.isDirectory()) {
            // something that is not a directory already exists with that name, abort
            logger.error(new StringBuffer(subdirName).append(" does exist but is not a directory.")
                    .toString());
            return;
        }
        String filePath = url.getPath();
        // If a parameter list follows after the file name, we will cut it by replacing everything after & with nothing.
        // A path that is empty or ends with a slash is saved as index.html.
        String fileName = StringTools.check(filePath.replaceAll(".*/", "").replaceAll("&.*", ""), "index.html");
        File bodyfile = new File(new StringBuffer(subdirName).append("/").append(fileName).toString());
        try {
            if (response.bodyIsBinary()) {
                try (FileOutputStream fos = new FileOutputStream(bodyfile)) {
                    fos.write(response.getBinaryBody());
                }
            } else {
                try (FileWriter fw = new FileWriter(bodyfile)) {
                    fw.write(response.getTextBody());
                }
            }
        } catch (FileNotFoundException e) {
            logger.error(new StringBuffer("Could not write body file ").append(subdirName).append("/")
                    .append(fileName).append("\n").append(StackTraceTools.stackTrace2String(e)).toString());
        } catch (IOException e) {
            logger.error(new StringBuffer("Could not write file").append(subdirName).append("/").append(fileName)
                    .append("\n").append(StackTraceTools.stackTrace2String(e)).toString());
        }
        // For example, "index.html" gets "index.html.header". The header file is written even when
        // writing the body failed.
        String headerFileName = new StringBuffer(fileName).append(".header").toString();
        File headerfile = new File(new StringBuffer(subdirName).append("/").append(headerFileName)
                .toString());
        try {
            try (FileWriter hfw = new FileWriter(headerfile)) {
                hfw.write(response.getHeaderString());
            }
        } catch (FileNotFoundException e) {
            logger.error(new StringBuffer("Could not write header file ").append(subdirName).append("/")
                    .append(headerFileName).append("\n").append(StackTraceTools.stackTrace2String(e)).toString());
        } catch (IOException e) {
            logger.error(new StringBuffer("Could not write header file").append(subdirName).append("/")
                    .append(headerFileName).append("\n").append(StackTraceTools.stackTrace2String(e)).toString());
        }

    } // saveContent
} // GetURL
