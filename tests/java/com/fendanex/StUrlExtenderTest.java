package com.fendanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendanex.host.Runner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads through the host stand-in from a server, and a proxy, on the loopback address. */
public class StUrlExtenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] data = new byte[300_000];
	private final String loopback = InetAddress.getLoopbackAddress().getHostAddress();
	private final List<String> proxied = new CopyOnWriteArrayList<>();
	private HttpServer origin, proxy;
	private String url;

	@Before
	public void serve() throws Exception {
		new Random(7).nextBytes(data);
		origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		origin.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/data.bin");
			ex.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
			if (found)
				ex.getResponseBody().write(data);
			ex.close();
		});
		origin.start();
		url = "http://" + loopback + ":" + origin.getAddress().getPort() + "/data.bin";

		// a proxy that asks for Basic credentials, notes the user and hands the request on
		proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			if (auth == null) {
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				ex.sendResponseHeaders(407, -1);
				ex.close();
				return;
			}
			String user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			proxied.add(user + " " + ex.getRequestURI());
			forward(ex);
		});
		proxy.start();
	}

	private static void forward(HttpExchange ex) throws java.io.IOException {
		HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
		int code = c.getResponseCode();
		byte[] body = code == 200 ? c.getInputStream().readAllBytes() : new byte[0];
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@After
	public void stop() {
		origin.stop(0);
		proxy.stop(0);
		System.clearProperty("http.nonProxyHosts");
	}

	private static int run(String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = "-quiet";
		System.arraycopy(args, 0, all, 1, args.length);
		return Runner.run(all);
	}

	@Test
	public void saveToFileSavesServedFile() throws Exception {
		File out = new File(tmp.getRoot(), "saved.bin");
		assertEquals(0, run("com.fendanex.StUrlExtender", "saveToFile", url, out.getPath()));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void saveToFileMissingFileAndBreak() throws Exception {
		File out = new File(tmp.getRoot(), "saved.bin");
		assertEquals(404, run("com.fendanex.StUrlExtender", "saveToFile", url.replace("data.bin", "none.bin"), out.getPath()));
		assertEquals(1, run("-break-after", "1000", "com.fendanex.StUrlExtender", "saveToFile", url, out.getPath()));
		assertTrue(out.length() < data.length);
	}

	@Test
	public void backgroundDownloadSavesServedFileOnItsThread() throws Exception {
		File out = new File(tmp.getRoot(), "bg.bin"), none = new File(tmp.getRoot(), "none.bin");
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		assertEquals(0, run("com.fendanex.StWebTools", "doBackgroundDownload", url, out.getPath()));
		assertEquals(0, run("com.fendanex.StWebTools", "doBackgroundDownload", url.replace("data.bin", "none.bin"), none.getPath()));
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && !t.isDaemon())
				t.join(20_000);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		assertFalse(none.exists());
	}

	@Test
	public void downloadGoesThroughProxyWithUser() throws Exception {
		// an empty list lets loopback requests use the proxy too
		System.setProperty("http.nonProxyHosts", "");
		File out = new File(tmp.getRoot(), "proxied.bin");
		assertEquals(0, run("-proxy", loopback + ":" + proxy.getAddress().getPort(), "-proxy-user", "alice:secret",
				"com.fendanex.StUrlExtender", "saveToFile", url, out.getPath()));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		assertEquals("alice:secret " + url, proxied.get(0));
	}
}
