/*
 * Runs lookups through remote contexts, where the scheme of the provider URL picks the connector:
 * rest and http reach port 18000, jmx and onyx reach port 18001, and each logs in as admin. Calls
 * on the returned proxies run on the Greeter objects bound before the tests.
 */
package com.vallezo.jndi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Remote naming against the connectors of the test jndi.properties */
public class RemoteNamingTest {

	@BeforeClass
	public static void bind() throws Exception {
		LocalNamingTest.bindGreeters("remote");
	}

	public static InitialContext remote(String url) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		return new InitialContext(env);
	}

	@Test
	public void lookupsCallTheObjectOverRestAndJmx() throws Exception {
		for (String url : new String[] { "rest://localhost:18000", "jmx://localhost:18001", "onyx://localhost:18001" }) {
			com.vallezo.service.Greeter greeter = (com.vallezo.service.Greeter) remote(url).lookup("remoteGreeter");
			assertEquals(url, 5, greeter.add(2, 3));
			assertEquals(url, "Hello you", greeter.hello("you"));
			// The argument mixes space, slash, comma, ?, #, % and +, checking that each transport
			// returns it unchanged.
			assertEquals(url, "Hello a b/c,d?e#f%g+h", greeter.hello("a b/c,d?e#f%g+h"));
		}
		// A path after the host makes the remote context start at that subcontext, so remoteInner
		// is found without its parent's name.
		for (String url : new String[] { "http://localhost:18000/remoteSub", "jmx://localhost:18001/remoteSub" }) {
			assertEquals(url, 7, ((com.vallezo.service.Greeter) remote(url).lookup("remoteInner")).add(3, 4));
		}
	}

	@Test
	public void theEnvironmentGivesTheHttpHeaders() throws Exception {
		for (String url : new String[] { "http://localhost:18000", "rest://localhost:18000" }) {
			// Over HTTP the environment carries the response headers, each value held as a list,
			// hence the bracketed text.
			assertEquals(url, "[text/html]", remote(url).getEnvironment().get("Content-type"));
		}
	}

	@Test
	public void writesAndMissingServersThrow() throws Exception {
		try {
			// Remote contexts only read, so a bind throws a NamingException.
			remote("rest://localhost:18000").bind("remoteNew", new Greeter());
			fail("bound remotely");
		} catch (NamingException expected) {
		}
		try {
			// The connection is made when the context is built, so a port with no server fails in
			// the constructor itself.
			remote("rest://localhost:1");
			fail("no server there");
		} catch (NamingException expected) {
			assertEquals("Cannot connect the remote context", expected.getMessage());
		}
	}
}
