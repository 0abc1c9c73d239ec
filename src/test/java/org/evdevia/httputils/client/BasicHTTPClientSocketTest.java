/*
 * Drives HTTPClientSocket directly against the plain test server, a TLS test server or a
 * hand-written raw socket, covering request bodies, bodies without a length, reconnecting after a
 * server close, host checking and a cut-off chunked body. Each test builds an HTTPRequest with
 * init on the socket, sends it with request and inspects the response or what the server logged.
 */
package org.evdevia.httputils.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.evdevia.httputils.HTTPUtilException;
import org.evdevia.httputils.TestServer;
import org.evdevia.httputils.msg.HTTPRequest;
import org.evdevia.httputils.msg.HTTPResponse;
import org.evdevia.httputils.util.HTTPTools;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BasicHTTPClientSocketTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sockets come from HTTPTools by version; init sets host and port before connect opens the
	 * connection.
	 */
	private HTTPClientSocket connected(String httpVersion) throws Exception {
		HTTPClientSocket sock = HTTPTools.getClientSocket(httpVersion);
		sock.init("localhost", server.port);
		sock.connect();
		return sock;
	}

	@Test
	public void postsANonAsciiBodyWhole() throws Exception {
		HTTPClientSocket sock = connected("1.1");
		HTTPRequest req = new HTTPRequest();
		req.init("POST", "/post", sock);
		// The body has 12 characters but 16 UTF-8 bytes, ü and ß taking two and € three; the
		// server's lastRequestBody must match all 16.
		req.setBody("Grüße, 10 €\n");
		assertEquals(200, sock.request(req).getResponseCode());
		assertArrayEquals("Grüße, 10 €\n".getBytes("UTF-8"), server.lastRequestBody);
		sock.close();
	}

	@Test
	public void streamsABodyWithNoLengthToItsEnd() throws Exception {
		// For HTTP/1.0 the test server closes the connection after a /chunked body, so the client
		// gets no length and must read until the close.
		server.files.put("/chunked.txt", "read until the server closes\n".getBytes());
		HTTPClientSocket sock = connected("1.0");
		HTTPRequest req = new HTTPRequest();
		req.init("GET", "/chunked.txt", sock);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HTTPResponse resp = sock.request(req, body);
		assertArrayEquals(server.files.get("/chunked.txt"), body.toByteArray());
		// When the body goes to a stream, the response keeps only this marker as its text.
		assertEquals("- (written to bodystream)", resp.getTextBody());
		sock.close();
	}

	@Test
	public void reconnectsWhenTheServerClosedAKeptAliveSocket() throws Exception {
		HTTPClientSocket sock = connected("1.1");
		HTTPRequest req = new HTTPRequest();
		req.init("GET", "/first.txt", sock);
		// Asking for close makes the server end the connection after the first reply.
		req.setHeaderField("Connection", "close");
		assertEquals("ok", sock.request(req).getTextBody());
		// Wait until the server's close has arrived; no data is left to read.
		assertEquals(-1, sock.getTCPSocket().getInputStream().read());
		req.init("GET", "/second.txt", sock);
		req.setHeaderField("Connection", "keep-alive");
		// The same socket must notice the closed connection and open a new one; two logged
		// requests prove the second arrived.
		assertEquals("ok", sock.request(req).getTextBody());
		assertEquals(2, server.requests.size());
		sock.close();
	}

	@Test
	public void refusesACertificateThatDoesNotNameTheHost() throws Exception {
		TestServer secure = new TestServer(true);
		// The context trusts the test certificate, so the failure can only come from the
		// certificate naming localhost rather than 127.0.0.1.
		HTTPClientSocket sock = HTTPTools.getSecureClientSocket("1.1");
		sock.setSSLContext(TestServer.sslContext());
		sock.init("127.0.0.1", secure.port);
		try {
			sock.connect();
			fail("connected to a host the certificate does not name");
		} catch (HTTPUtilException e) {
			// expected
		} finally {
			secure.stop();
		}
	}

	@Test
	public void sendsOverASocketThatWasSetLater() throws Exception {
		TestServer secure = new TestServer(true);
		try {
			// The socket is first connected to the plain server, then handed an SSL socket to the
			// TLS server; the request must travel only over the later socket.
			HTTPClientSocket sock = connected("1.1");
			((BasicHTTPClientSocket) sock).setSSLSocket((SSLSocket) TestServer.sslContext().getSocketFactory()
					.createSocket("localhost", secure.port));
			HTTPRequest req = new HTTPRequest();
			req.init("GET", "/s.txt", sock);
			assertEquals("ok", sock.request(req).getTextBody());
			assertEquals(1, secure.requests.size());
			assertEquals(0, server.requests.size());
			sock.close();
		} finally {
			secure.stop();
		}
	}

	@Test(expected = ProtocolException.class)
	public void reportsAChunkedBodyThatEndsEarly() throws Exception {
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Reads the request up to its blank line, answers with one 5-byte chunk but no closing
			// zero-size chunk, then closes, so the client meets end of stream mid-body.
			new Thread(() -> {
				try (Socket s = raw.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			HTTPClientSocket sock = HTTPTools.getClientSocket("1.1");
			sock.init("localhost", raw.getLocalPort());
			HTTPRequest req = new HTTPRequest();
			req.init("GET", "/", sock);
			sock.request(req);
		}
	}
}
