/*
 * Drives the REST connector on port 18000 with raw HTTP/1.0 GET requests written to a socket, then
 * checks the status line and fragments of the page or call result that come back. get builds the
 * request line, the Host header and an optional Basic Authorization header. send binds the socket
 * to a chosen loopback source address, writes the request, half-closes the socket and reads until
 * the server closes. The greeter objects are bound once, before any test runs.
 */
package com.vallezo.jndi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST connector of the test jndi.properties (port 18000). Each request is sent from a chosen
 * loopback address, since a good login opens a session for the client address, which must not
 * stand for the login of later requests.
 */
public class RestConnectorTest {

	@BeforeClass
	public static void bind() throws Exception {
		// The tests below expect restGreeter and restSub/restInner to be reachable after this
		// call.
		LocalNamingTest.bindGreeters("rest");
	}

	/** Send GET path from the local address with the login (user:password or null) */
	static String get(String from, String path, String login) throws Exception {
		// The headers are left open here; the extra CRLF added when send is called is the blank
		// line that ends them.
		String request = "GET " + path + " HTTP/1.0\r\nHost: localhost:18000\r\n";
		if (login != null) {
			request += "Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes()) + "\r\n";
		}
		return send(from, request + "\r\n");
	}

	/** Send the request from the local address, end the output and read the whole answer */
	static String send(String from, String request) throws Exception {
		try (Socket socket = new Socket()) {
			// Port 0 lets the system pick the local port, while the address fixes the client
			// address the server sees, and so which session a request can fall into.
			socket.bind(new InetSocketAddress(from, 0));
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress("127.0.0.1", 18000));
			socket.getOutputStream().write(request.getBytes());
			// Half-closing tells the server that no more bytes follow, while the input stays open.
			// transferTo then returns only when the server closes its side, and a silent server
			// makes the read throw SocketTimeoutException after the 10 s set above.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	@Test
	public void pagesListTheContextAndDescribeTheObject() throws Exception {
		String root = get("127.0.0.1", "/", "admin:admin");
		assertTrue(root, root.startsWith("HTTP/1.0 200") && root.contains("restGreeter") && root.contains("<td align=\"left\" bgcolor=\"#efefef\" width=\"35%\">admin</td>"));
		String sub = get("127.0.0.1", "/restSub", "admin:admin");
		assertTrue(sub, sub.startsWith("HTTP/1.0 200") && sub.contains("restInner") && !sub.contains("restGreeter"));
		String object = get("127.0.0.1", "/restGreeter", "admin:admin");
		assertTrue(object, object.startsWith("HTTP/1.0 200") && object.contains("public int add(int i,int i);")
				&& object.contains("value='hello'") && object.contains("function add($int,$int)")
				&& object.contains("Greeter restGreeter = (Greeter) context.lookup(\"restGreeter\");"));
	}

	@Test
	public void callsAnswerTheResult() throws Exception {
		// The body is exactly the result text, right after the blank line that ends the headers:
		// add(2,3) gives 5, and sum(7) gives 7 from a single value.
		assertTrue(get("127.0.0.1", "/restGreeter.add(2,3)", "admin:admin").endsWith("\r\n\r\n5"));
		assertTrue(get("127.0.0.1", "/restGreeter.sum(7)", "admin:admin").endsWith("\r\n\r\n7"));
		assertTrue(get("127.0.0.1", "/restSub/restInner.hello(you)", "admin:admin").endsWith("\r\n\r\nHello you"));
		assertTrue(get("127.0.0.1", "/restGreeter.pair(2,3)", "admin:admin").endsWith("\r\n\r\n2, 3"));
	}

	@Test
	public void unknownObjectsAndMethodsAnswer400WithAnError() throws Exception {
		String object = get("127.0.0.1", "/restNothing.add(2,3)", "admin:admin");
		assertTrue(object, object.startsWith("HTTP/1.0 400") && object.contains("Error: REST Connector Error (No object bound to restNothing)"));
		String method = get("127.0.0.1", "/restGreeter.nothing()", "admin:admin");
		assertTrue(method, method.startsWith("HTTP/1.0 400") && method.contains("Error: REST Connector Error (No method found"));
		String page = get("127.0.0.1", "/restNothing", "admin:admin");
		assertTrue(page, page.startsWith("HTTP/1.0 400") && page.contains("Error: Error when looking up for the object (restNothing)"));
		// A first segment that is unbound and one that is bound to an object rather than a context
		// both fail with the same subcontext error naming that segment.
		for (String context : new String[] { "restNothing", "restGreeter" }) {
			String answer = get("127.0.0.1", "/" + context + "/x", "admin:admin");
			assertTrue(answer, answer.startsWith("HTTP/1.0 400") && answer.contains("Error: Error when looking up for the subcontext(" + context + ")"));
		}
	}

	@Test
	public void noLoginOrAWrongOneAnswer401() throws Exception {
		assertTrue(get("127.0.0.2", "/", null).startsWith("HTTP/1.0 401"));
		assertTrue(get("127.0.0.2", "/", "admin:wrong").startsWith("HTTP/1.0 401"));
		assertTrue(get("127.0.0.2", "/restSub", "bob:secret").startsWith("HTTP/1.0 401"));
		assertTrue(get("127.0.0.3", "/", "admin:admin").startsWith("HTTP/1.0 200"));
		assertTrue(get("127.0.0.3", "/", "admin:wrong").startsWith("HTTP/1.0 401"));
		// A credential holding a second colon is accepted here, on an address used nowhere else,
		// so no earlier session can explain the 200.
		assertTrue(get("127.0.0.4", "/restSub", "dave:pw:x").startsWith("HTTP/1.0 200"));
	}

	@Test
	public void aClientThatStopsBeforeTheEndOfItsHeadersIsClosed() throws Exception {
		// Only the request line is sent before the half-close, so the headers never end and the
		// server must close without writing a byte.
		assertEquals("", send("127.0.0.1", "GET / HTTP/1.0\r\n"));
	}
}
