package org.evdevia.httputils.util;

/**
 * Simple dummy class used for determining the current caller context in a
 * stack strace.
 * 
 */
public class DummyException extends Exception {

    /**
     * Fixed value so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2008091101L;

}
