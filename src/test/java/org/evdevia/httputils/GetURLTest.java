/*
 * Runs GetURL as a child process against a fresh plain test server per test and checks its exit
 * code, its output, the requests the server logged and the files it saved under the temporary
 * folder. Paths not put into server.files are answered with the body "ok", which several tests
 * compare against.
 */
package org.evdevia.httputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetURLTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;
	private File dir;
	private StringBuilder output = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		server = new TestServer(false);
		dir = folder.getRoot();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Saved files are expected under a directory named after the host, with the last path segment
	 * as the file name, so /dir/b.html lands in localhost/b.html.
	 */
	private byte[] saved(String name) throws Exception {
		return Files.readAllBytes(new File(dir, "localhost/" + name).toPath());
	}

	private int contentLengthLines(String name) throws Exception {
		// Counts Content-length fields, ignoring case; the -1 limit keeps a trailing empty piece,
		// so one match always yields two pieces and a count of 1.
		return new String(saved(name + ".header"), "UTF-8").split("(?i)content-length:", -1).length - 1;
	}

	@Test
	public void fetchesTwoTextUrls() throws Exception {
		server.files.put("/a.txt", "hello äö\n".getBytes("UTF-8"));
		server.files.put("/dir/b.html", "<p>b</p>\r\n".getBytes("UTF-8"));
		assertEquals(0, TestServer.runGetURL(dir, output, server.url("/a.txt"), server.url("/dir/b.html")));
		assertArrayEquals(server.files.get("/a.txt"), saved("a.txt"));
		assertArrayEquals(server.files.get("/dir/b.html"), saved("b.html"));
		// The length is in bytes: "hello äö\n" has 9 characters but 11 UTF-8 bytes.
		assertTrue(new String(saved("a.txt.header"), "UTF-8").contains("Content-length: 11"));
		assertEquals(1, contentLengthLines("a.txt"));
		assertEquals(1, contentLengthLines("b.html"));
	}

	@Test
	public void options() throws Exception {
		assertEquals(0, TestServer.runGetURL(dir, output, "-h"));
		assertTrue(output.toString().contains("GetURL [-1.0|-10|-11|-1.1] [-d ...] [-q] url ..."));
		output.setLength(0);
		assertEquals(0, TestServer.runGetURL(dir, output, "-v"));
		assertTrue(output.toString().contains("0.1.x"));
		assertEquals(1, TestServer.runGetURL(dir, output, "-x", server.url("/a.txt")));
		assertFalse(new File(dir, "localhost").exists());
		// An empty argument gives exit code 4, yet the URL after it is still fetched and saved.
		assertEquals(4, TestServer.runGetURL(dir, output, "", server.url("/a.txt")));
		assertArrayEquals("ok".getBytes(), saved("a.txt"));
		output.setLength(0);
		assertEquals(0, TestServer.runGetURL(dir, output, "-q", server.url("/a.txt")));
		assertEquals("", output.toString());
		assertEquals(0, TestServer.runGetURL(dir, output, "-d", server.url("/a.txt")));
		assertTrue(output.toString().contains("DEBUG - "));
	}

	@Test
	public void sendsTheQuery() throws Exception {
		assertEquals(0, TestServer.runGetURL(dir, output, server.url("/q.txt?x=1&y=2")));
		// The logged URI is followed by a space and the client port, so the trailing space proves
		// the query ends there; the saved file name drops it.
		assertTrue(server.requests.get(0).startsWith("/q.txt?x=1&y=2 "));
		assertArrayEquals("ok".getBytes(), saved("q.txt"));
	}

	@Test(timeout = 20000)
	public void http11KeepsOneConnectionForBinaryAndChunkedBodies() throws Exception {
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		server.files.put("/b.bin", bytes);
		server.files.put("/chunked.txt", "a chunked body\n".getBytes());
		// /b.bin holds all 256 byte values; /chunked.txt is sent chunked with no Content-Length,
		// yet both saved headers must hold exactly one.
		assertEquals(0, TestServer.runGetURL(dir, output, "-11", server.url("/b.bin"), server.url("/chunked.txt")));
		assertArrayEquals(bytes, saved("b.bin"));
		assertArrayEquals(server.files.get("/chunked.txt"), saved("chunked.txt"));
		assertEquals(1, contentLengthLines("b.bin"));
		assertEquals(1, contentLengthLines("chunked.txt"));
		// Each log entry ends with the client port, so the same port on both requests means one
		// shared connection.
		String port = server.requests.get(0).split(" ")[1];
		assertEquals("/chunked.txt " + port, server.requests.get(1));
	}

	@Test
	public void savesAnEmptyPathAsIndexHtml() throws Exception {
		assertEquals(0, TestServer.runGetURL(dir, output, server.url("")));
		assertTrue(server.requests.get(0).startsWith("/ "));
		assertArrayEquals("ok".getBytes(), saved("index.html"));
	}

	@Test
	public void http11NeverSendsAnHttpsUrlOverAPlainSocket() throws Exception {
		// The https URL targets the plain server's port; only one logged request shows it was
		// never sent over the kept plain connection.
		assertEquals(2, TestServer.runGetURL(dir, output, "-11", server.url("/a.txt"),
				"https://localhost:" + server.port + "/b.txt"));
		assertEquals(1, server.requests.size());
		assertFalse(new File(dir, "localhost/b.txt").exists());
	}

	@Test
	public void goesOnPastAnUnreachableHostAndAMalformedUrl() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves nothing listening, so the first
		// URL cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(6, TestServer.runGetURL(dir, output, "http://localhost:" + closed.getLocalPort() + "/x.txt",
				"foo://x", server.url("/good.txt")));
		assertArrayEquals("ok".getBytes(), saved("good.txt"));
		assertTrue(output.toString().contains("Cannot connect to localhost:" + closed.getLocalPort()));
	}

	@Test
	public void fetchesOverHttps() throws Exception {
		// The finally stops this TLS server even when an assertion fails.
		TestServer secure = new TestServer(true);
		try {
			secure.files.put("/s.txt", "secret\n".getBytes());
			assertEquals(0, TestServer.runGetURL(dir, output, secure.url("/s.txt")));
			assertArrayEquals(secure.files.get("/s.txt"), saved("s.txt"));
		} finally {
			secure.stop();
		}
	}
}
