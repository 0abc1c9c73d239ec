/*
 * Builds a five-deep cause chain under an HTTPUtilException and checks that describeStacktraces
 * starts with the message, numbers the first three causes as root causes and stops before the
 * fourth.
 */
package org.evdevia.httputils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.evdevia.httputils.util.StackTraceTools;
import org.junit.Test;

public class HTTPUtilExceptionTest {

	@Test
	public void describesUpToThreeRootCauses() {
		Exception cause = new IllegalStateException("cause 3", new Exception("cause 4"));
		// The chain now runs top, cause 1, cause 2, cause 3, cause 4.
		cause = new HTTPUtilException("top", new Exception("cause 1", new Exception("cause 2", cause)));
		String description = ((HTTPUtilException) cause).describeStacktraces();
		assertTrue(description.startsWith("top\nStack Trace:\n"));
		assertTrue(description.contains("\nRoot Cause 1:\njava.lang.Exception: cause 1"));
		assertTrue(description.contains("\nRoot Cause 3:\njava.lang.IllegalStateException: cause 3"));
		assertFalse(description.contains("Root Cause 4"));
		assertTrue(StackTraceTools.stackTrace2String(cause).startsWith(
				"org.evdevia.httputils.HTTPUtilException: top"));
	}
}
