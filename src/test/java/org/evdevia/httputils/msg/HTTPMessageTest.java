/*
 * Checks how HTTP messages are written and read: start line, header folding, Content-Length and
 * body on output; name case, continuation lines and malformed input on parsing.
 */
package org.evdevia.httputils.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;

import org.junit.Test;

public class HTTPMessageTest {

	@Test
	public void serialisesStartLineFoldedHeadersAndBody() throws Exception {
		HTTPRequest req = new HTTPRequest();
		req.init("post", "/form", "1.1", "localhost");
		// A newline inside a value must come out as CRLF plus a space, a folded continuation line.
		req.setHeaderField("X-Note", "one\ntwo");
		// Content-Length 3 is added from the three-byte body.
		req.setBody("a=1");
		for (String message : new String[] { req.getMessageAsString(), new String(req.getMessageAsByteArray()) }) {
			assertTrue(message.startsWith("POST /form HTTP/1.1\r\n"));
			assertTrue(message.contains("\r\nX-Note: one\r\n two\r\n"));
			assertTrue(message.contains("\r\nContent-Length: 3\r\n"));
			assertTrue(message.endsWith("\r\n\r\na=1"));
		}
	}

	@Test
	public void parsesHeadersAndRejectsMalformedOnes() throws Exception {
		HTTPResponse resp = new HTTPResponse();
		// The tab-started line continues X-Long and is joined with one space; field names are
		// looked up regardless of case.
		resp.parseHeader("Content-type: text/plain\r\nX-Long: first\r\n\tsecond\r\n");
		assertEquals("first second", resp.getHeaderField("X-Long"));
		assertEquals("text/plain", resp.getHeaderField("Content-Type"));
		try {
			resp.parseHeaderLine("NoSeparator here");
			fail("a header line with no colon was accepted");
		} catch (ProtocolException e) {
			// expected
		}
		try {
			// No blank line closes this header, so the message is rejected.
			resp.parseFullMessage("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n");
			fail("a message with no blank line was accepted");
		} catch (ProtocolException e) {
			// expected
		}
	}
}
