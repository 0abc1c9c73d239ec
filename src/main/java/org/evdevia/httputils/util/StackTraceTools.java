package org.evdevia.httputils.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Contains some helper routines for stack trace processing.
 * 
 */
public class StackTraceTools {

    /**
     * Converts an exception's stack trace into a string.
     * 
     * @param e
     *            Exception to print the trace from.
     * @return Stack trace of Exception e
     */
    public static String stackTrace2String(Exception e) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stack trace goes into an in-memory buffer and is decoded with the platform
            // default charset.
            e.printStackTrace(new PrintStream(baos));
            return new String(baos.toByteArray());
        }
        catch (Exception ie) {
            // A failure while formatting gives a short text in place of the trace, so callers
            // always get a string.
            return "Nested Exception: " + ie;
        }
    }

    /**
     * Converts current stack trace to string. Can be used for debugging
     * purposes.
     * 
     * @return Current stack trace
     */
    public static String stackTrace2String() {

        StackTraceTools dummyInstance = new StackTraceTools();

        return dummyInstance.dynStackTrace2String();
    }

    /**
     * Converts current stack trace to string. Can be used for debugging
     * purposes.
     * 
     * @return Current stack trace
     */
    public String dynStackTrace2String() {
        // The new exception captures the current call stack, so its trace shows this method and
        // its callers.
        return stackTrace2String(new DummyException());
    }
}
