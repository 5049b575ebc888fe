/*
 * Exercises PageHelper against an in-process HTTP server on a free loopback port: GET with
 * charsets, headers and referer, redirects for GET and each kind of POST, the retry helpers
 * against a closed port, form, JSON, XML and multipart bodies, basic authentication and cookies.
 * The server starts once for the class and every test shares it. Each test builds its own
 * PageHelper, and /echo sends the request back so a test can read what went out.
 */
package poseidon.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PageHelperTest {

	static HttpServer server;

	static String base;

	static void answer(HttpExchange ex, int status, String location, byte[] body) throws java.io.IOException {
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		// HttpServer reads -1 as no body and a positive length as a fixed Content-Length, so an
		// empty array gives a reply with no body rather than a chunked one.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Registers a path that answers every request with the same status, Location and body; the
	 * context is returned so a caller can add an authenticator.
	 */
	static HttpContext page(String path, final int status, final String location, final byte[] body) {
		return server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				answer(ex, status, location, body);
			}
		});
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// answers with the request's referer, X-Test header, content type and body, one a line
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					body.write(b);
				}
				// A missing header concatenates as the text null, so each of the four lines is
				// always present.
				String text = ex.getRequestHeaders().getFirst("Referer") + "\n" + ex.getRequestHeaders().getFirst("X-Test") + "\n"
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
				answer(ex, 200, null, text.getBytes("UTF-8"));
			}
		});
		// Stored as GBK bytes, so the text reads back right only when the GBK charset is used to
		// decode it.
		page("/gbk", 200, null, "中文页面".getBytes("GBK"));
		page("/page", 200, null, "landing".getBytes());
		// Redirect fixtures: /moved gives a root-relative target, /loop points at itself,
		// /postmoved and /dir/postmoved give a bare name that must resolve against the requesting
		// directory, /absolute gives a full URL and has a body of its own, and /nowhere is a 302
		// with no Location.
		page("/moved", 302, "/page", new byte[0]);
		page("/loop", 302, "/loop", new byte[0]);
		page("/postmoved", 302, "page", new byte[0]);
		page("/absolute", 302, base + "/page", "moved".getBytes());
		page("/nowhere", 302, null, "no location".getBytes());
		page("/dir/page", 200, null, "landing in dir".getBytes());
		page("/dir/postmoved", 302, "page", new byte[0]);
		page("/missing", 404, null, "gone".getBytes());
		page("/secret", 200, null, "behind auth".getBytes()).setAuthenticator(new BasicAuthenticator("poseidon") {
			public boolean checkCredentials(String user, String password) {
				return user.equals("spider") && password.equals("secret");
			}
		});
		server.createContext("/cookie", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Path=/ covers the whole site, so the cookie is stored for later lookups by name.
				ex.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
				answer(ex, 200, null, "ok".getBytes());
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * A limit of 4 keeps any newlines in the echoed body inside the last element: referer, X-Test,
	 * content type, then body.
	 */
	static String[] echoed(PageHelper page) throws Exception {
		return page.getBody("UTF-8").split("\n", 4);
	}

	@Test
	public void getsWithEncodingHeadersAndReferer() throws Exception {
		PageHelper page = new PageHelper();
		assertEquals("中文页面", page.doGet(base + "/gbk", "GBK"));
		// The header stays set, so it is expected on the following request to /echo.
		page.setHeader("X-Test", "header value");
		String[] request = page.doGet(base + "/echo", base + "/from", "UTF-8").split("\n");
		assertEquals(base + "/from", request[0]);
		assertEquals("header value", request[1]);
	}

	@Test
	public void followsRedirectsAndStopsALoop() throws Exception {
		PageHelper page = new PageHelper();
		page.get(base + "/moved", null);
		// getLocation is expected to give the Location value as sent, not the resolved URL.
		assertEquals("/page", page.getLocation());
		assertEquals("landing", page.getBody());
		// A self-redirect must end rather than loop; the last 302 has no body, so zero bytes
		// remain.
		page.get(base + "/loop", null);
		assertEquals(0, page.getBodyBytes().length);
		page.get(base + "/absolute", null);
		assertEquals("landing", page.getBody());
		// The target page resolves against /dir/, so it reaches /dir/page rather than /page.
		page.get(base + "/dir/postmoved", null);
		assertEquals("landing in dir", page.getBody());
		// A 302 without Location is not followed, so its own body is kept.
		page.get(base + "/nowhere", null);
		assertEquals("no location", page.getBody());
		// /absolute has a body of its own, so the flag is visible: true reaches /page, false keeps
		// the body of the 302.
		page.doGet(base + "/absolute", true);
		assertEquals("landing", page.getBody());
		page.doGet(base + "/absolute", false);
		assertEquals("moved", page.getBody());
	}

	@Test
	public void retriesGiveUp() throws Exception {
		PageHelper page = new PageHelper();
		assertTrue(page.TryOpen(base + "/page"));
		assertFalse(page.TryOpen(base + "/missing"));
		// Binding port 0 and closing the socket gives a port with no listener, so connections to
		// it are refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		// CanOpen, given a count of 2, must give up and answer false rather than throw.
		assertFalse(page.CanOpen("http://127.0.0.1:" + closedPort + "/", 2));
		// The posting methods pass the connection failure on as IOException instead.
		assertThrows(IOException.class, () -> page.doPost(new HTMLForm("http://127.0.0.1:" + closedPort + "/", null), "UTF-8"));
		assertThrows(IOException.class, () -> page.doPostWebService("http://127.0.0.1:" + closedPort + "/", "<a/>"));
		assertTrue(page.CanOpen(base + "/page", 2));
	}

	@Test
	public void postsFormFields() throws Exception {
		PageHelper page = new PageHelper();
		// With the content charset set to UTF-8, the form body is percent-encoded from UTF-8
		// bytes, which URLDecoder with UTF-8 turns back into the original text.
		page.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
		page.doPost(base + "/echo", base + "/form", new NameValuePair[] { new NameValuePair("user", "张三"), new NameValuePair("n", "1") });
		String[] request = echoed(page);
		assertEquals(base + "/form", request[0]);
		assertTrue(request[2].startsWith("application/x-www-form-urlencoded"));
		assertEquals("user=张三&n=1", URLDecoder.decode(request[3], "UTF-8"));

		HTMLForm form = new HTMLForm(base + "/echo", null);
		form.addField("user", "李四");
		form.addField("city", "北京");
		page = new PageHelper();
		// Field values go out as their UTF-8 bytes, so decoding the echoed body with UTF-8 gives
		// the text back.
		page.doPost(form, "UTF-8");
		assertEquals("user=李四&city=北京", URLDecoder.decode(echoed(page)[3], "UTF-8"));
		// Posting the same form again after adding a field sends all three fields in the order
		// they were added.
		form.addField("data", "YQ==");
		page.doPost(form, "UTF-8");
		assertEquals("user=李四&city=北京&data=YQ==", URLDecoder.decode(echoed(page)[3], "UTF-8"));
	}

	@Test
	public void postsJsonXmlAndMultipart() throws Exception {
		PageHelper page = new PageHelper();
		page.doPostJson(base + "/echo", null, "{\"key\":\"值\"}");
		String[] request = echoed(page);
		assertTrue(request[2].startsWith("application/json"));
		assertEquals("{\"key\":\"值\"}", request[3]);

		page.doPostWebService(base + "/echo", "<a>值</a>");
		request = echoed(page);
		assertTrue(request[2].startsWith("text/xml"));
		assertEquals("<a>值</a>", request[3]);

		// The URL and referer come from the form, and the parts come from the pairs.
		page.doMultiPartPost(new HTMLForm(base + "/echo", base + "/form"),
				new NameValuePair[] { new NameValuePair("first", "one"), new NameValuePair("second", "two") });
		request = echoed(page);
		assertEquals(base + "/form", request[0]);
		assertTrue(request[2].startsWith("multipart/form-data"));
		// (?s) lets . cross line breaks; each part needs its name in a header, a blank line, then
		// its value ended by CRLF, in order.
		assertTrue(request[3].matches("(?s).*name=\"first\".*\r\n\r\none\r\n.*name=\"second\".*\r\n\r\ntwo\r\n.*"));
	}

	@Test
	public void followsAPostRedirectToARelativePath() throws Exception {
		PageHelper page = new PageHelper();
		// /postmoved answers with the bare name page, which resolves against / to /page.
		page.doPost(base + "/postmoved", null, new NameValuePair[] { new NameValuePair("a", "1") });
		assertEquals("landing", page.getBody());
	}

	@Test
	public void followsEachPostRedirectToItsTarget() throws Exception {
		// Each row pairs a redirecting path with the body of the page it leads to: a
		// root-relative, an absolute and a directory-relative target.
		String[][] redirects = { { "/moved", "landing" }, { "/absolute", "landing" }, { "/dir/postmoved", "landing in dir" } };
		for (String[] redirect : redirects) {
			PageHelper page = new PageHelper();
			// Every kind of post (form, pairs, JSON, multipart) must follow the same 302; the path
			// is the assertion message, so a failure names its case.
			page.doPost(new HTMLForm(base + redirect[0], null), "UTF-8");
			assertEquals(redirect[0], redirect[1], page.getBody());
			page.doPost(base + redirect[0], null, new NameValuePair[0]);
			assertEquals(redirect[0], redirect[1], page.getBody());
			page.doPostJson(base + redirect[0], null, "{}");
			assertEquals(redirect[0], redirect[1], page.getBody());
			page.doMultiPartPost(new HTMLForm(base + redirect[0], null), new NameValuePair[0]);
			assertEquals(redirect[0], redirect[1], page.getBody());
		}
	}

	@Test
	public void authenticatesAndKeepsCookies() throws Exception {
		PageHelper page = new PageHelper();
		int port = server.getAddress().getPort();
		// Host, port and realm must match the server's context for the credentials to be sent; the
		// protected body comes back on success.
		assertEquals("behind auth", page.doBasicAuthentication(base + "/secret", "spider", "secret", "127.0.0.1", port, "poseidon"));
		// No cookie exists until a response has set one.
		assertNull(page.getCookieStr("sid"));
		page.doGet(base + "/cookie", "UTF-8");
		assertEquals("abc123", page.getCookieStr("sid"));
	}
}
