/*
 * Checks parsing of a response start line, that a rejected line leaves the earlier parsed fields
 * unchanged, and the body length guessed from status code and request method.
 */
package org.evdevia.httputils.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ProtocolException;

import org.junit.Test;

public class HTTPResponseTest {

	@Test
	public void parsesStartLineAndKeepsStateOnRejectedLines() throws Exception {
		HTTPResponse resp = new HTTPResponse();
		resp.parseStartLine("HTTP/1.1 404 Not Found");
		// An empty line, a missing reason, a non-numeric code and a two-digit code are each
		// rejected; the 404 values must survive, so parsing may only assign fields once the whole
		// line passes.
		for (String bad : new String[] { "", "HTTP/1.1 200", "HTTP/1.1 abc OK", "HTTP/1.1 42 Short" }) {
			try {
				resp.parseStartLine(bad);
				fail("accepted: " + bad);
			} catch (ProtocolException e) {
				assertEquals("HTTP/1.1", resp.getHttpVersion());
				assertEquals(404, resp.getResponseCode());
				assertEquals("Not Found", resp.getReasonPhrase());
			}
		}
	}

	@Test
	public void guessesContentLengthFromCodeAndMethod() throws Exception {
		HTTPRequest get = new HTTPRequest();
		get.init("GET", "/", "1.1", "localhost");
		HTTPRequest head = new HTTPRequest();
		head.init("HEAD", "/", "1.1", "localhost");
		HTTPResponse resp = new HTTPResponse();
		resp.parseStartLine("HTTP/1.1 204 No Content");
		// One response object is re-parsed between checks, so each guess uses the latest start
		// line: 0 for 204 to GET and for 200 and 301 to HEAD, -1 for 200 and 206 to GET.
		assertEquals(0, resp.guessContentLengthFromHeader(get));
		resp.parseStartLine("HTTP/1.1 200 OK");
		assertEquals(0, resp.guessContentLengthFromHeader(head));
		assertEquals(-1, resp.guessContentLengthFromHeader(get));
		resp.parseStartLine("HTTP/1.1 206 Partial Content");
		assertEquals(-1, resp.guessContentLengthFromHeader(get));
		resp.parseStartLine("HTTP/1.1 301 Moved Permanently");
		assertEquals(0, resp.guessContentLengthFromHeader(head));
	}
}
