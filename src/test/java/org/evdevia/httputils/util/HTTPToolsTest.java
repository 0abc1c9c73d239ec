/*
 * Checks that HTTPTools hands out plain and secure client sockets for 1.0 and 1.1, each reporting
 * the version asked for, and null for 2.0 or 0.9.
 */
package org.evdevia.httputils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HTTPToolsTest {

	@Test
	public void handsOutSocketsForKnownVersionsOnly() {
		for (String version : new String[] { "1.0", "1.1" }) {
			assertEquals(version, HTTPTools.getClientSocket(version).getHttpVersion());
			assertEquals(version, HTTPTools.getSecureClientSocket(version).getHttpVersion());
		}
		assertNull(HTTPTools.getClientSocket("2.0"));
		assertNull(HTTPTools.getSecureClientSocket("0.9"));
	}
}
