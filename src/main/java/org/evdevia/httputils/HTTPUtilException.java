package org.evdevia.httputils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This exception does not contain actually much.
 */
public class HTTPUtilException extends Exception {
    /**
     * Keep this fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2008091101L;

    public HTTPUtilException() {
        super();
    }

    public HTTPUtilException(String s) {
        super(s);
    }

    public HTTPUtilException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * Provide the stack trace and up to three root causes.
     * 
     * @return a String where all the Stack traces are nicely printed on a log-file friendly way
     */
    public String describeStacktraces() {
        StringBuffer msg = new StringBuffer();
        // A null message is appended as the text "null".
        msg.append(this.getMessage());

        StringWriter sw = new StringWriter();

        // Print stack trace of the thrown exception
        printStackTrace(new PrintWriter(sw));
        msg.append("\nStack Trace:\n");
        msg.append(sw.getBuffer ().toString ());

        // Build a list with root causes, ordered from the first thrown
        // exception to the last rethrown :

        // First root cause.
        sw = new StringWriter();
        Throwable rootCause1 = this.getCause();
        if (rootCause1 != null) {
            rootCause1.printStackTrace(new PrintWriter(sw));
            msg.append("\nRoot Cause 1:\n");
            msg.append (sw.getBuffer().toString ());
        }

        // Second root cause.
        sw = new StringWriter();
        // The chain is followed only while each link exists, and never deeper than three causes.
        Throwable rootCause2 = ((rootCause1 != null) ? rootCause1.getCause() : null);
        if (rootCause2 != null) {
            rootCause2.printStackTrace(new PrintWriter(sw));
            msg.append("\nRoot Cause 2:\n");
            msg.append(sw.getBuffer().toString());
        }

        // Third root cause.
        sw = new StringWriter();
        Throwable rootCause3 = ((rootCause2 != null) ? rootCause2.getCause() : null);
        if (rootCause3 != null) {
            rootCause3.printStackTrace(new PrintWriter(sw));
            msg.append("\nRoot Cause 3:\n");
            msg.append(sw.getBuffer().toString());
        }

        return msg.toString();
    } // describeStacktraces
} // HTTPUtilException
