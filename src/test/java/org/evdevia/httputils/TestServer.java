package org.evdevia.httputils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Shared by the tests: an in-process web server on the loopback address, and GetURL run as a
 * child process. A path ending in ".bin" is served as application/octet-stream; a path starting
 * with "/chunked" is sent chunked to HTTP/1.1 and closed by the server for HTTP/1.0.
 */
public class TestServer implements HttpHandler {
	/**
	 * A relative path, so tests must run with the project root as the working directory.
	 */
	public static final File KEYSTORE = new File("src/test/resources/localhost.p12");
	public static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Keyed by request path; any other path is answered with "ok".
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Each request as its URI and the client's port. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile, because the server thread writes it and the test thread reads it.
	 */
	public volatile byte[] lastRequestBody;
	public final HttpServer server;
	public final int port;

	public TestServer(boolean secure) throws Exception {
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (secure) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this);
		server.start();
		// The real port is known only after binding, so it is read here.
		port = server.getAddress().getPort();
	}

	public String url(String path) {
		// The host is named localhost to match the test certificate; connecting by address fails
		// the host name check.
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + port + path;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestURI() + " " + ex.getRemoteAddress().getPort());
		// The body is read whole before answering, so a POST body can be checked afterwards.
		lastRequestBody = ex.getRequestBody().readAllBytes();
		byte[] body = files.getOrDefault(path, "ok".getBytes());
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".bin") ? "application/octet-stream" : "text/plain");
		// A length of 0 means a body of unknown length: chunked for HTTP/1.1, ended by closing for
		// 1.0. An empty entry in files would go out the same way.
		ex.sendResponseHeaders(200, path.startsWith("/chunked") ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public void stop() {
		// Zero delay, so stopping does not wait for open exchanges.
		server.stop(0);
	}

	/** A context that holds the test certificate for localhost as its key and as its only trusted one. */
	public static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so the self-issued certificate is the only one
		// trusted.
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * Runs GetURL as its users do, in dir, with the test key store as its
	 * trust store; its output goes to output.
	 * 
	 * @return its exit code.
	 */
	public static int runGetURL(File dir, StringBuilder output, String... args) throws Exception {
		// Same JVM and class path as the test run; a fixed UTF-8 encoding lets the output be
		// decoded below.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
				"-Djavax.net.ssl.trustStore=" + KEYSTORE.getAbsolutePath(),
				"-Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD),
				"-cp", System.getProperty("java.class.path"), "org.evdevia.httputils.GetURL"));
		command.addAll(Arrays.asList(args));
		// The working directory is dir, so files are saved under dir; stderr is merged so error
		// messages land in output.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		output.append(new String(process.getInputStream().readAllBytes(), "UTF-8"));
		return process.waitFor();
	}
}
