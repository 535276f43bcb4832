/*
 * Checks the JMX side of the naming service, with the test jndi.properties serving an RMI registry
 * on port 18001. Each context bound through the local root gets its own connector server,
 * registered in that registry under the context's path. Each bound object appears on its context's
 * server as an MBean named Onyx:service=<name>, with a classname attribute and the object's
 * methods as operations. The Greeter fixtures are bound once before the tests, and every
 * connection logs in with a user and password pair.
 */
package com.vallezo.jndi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JMX connector of the test jndi.properties (RMI registry on port 18001) */
public class JmxConnectorTest {

	@BeforeClass
	public static void bind() throws Exception {
		// The "jmx" prefix keeps these names apart from those the other test classes bind into the
		// same naming state, where binding a taken name fails.
		LocalNamingTest.bindGreeters("jmx");
	}

	static JMXConnector connect(String context, String user, String password) throws Exception {
		// The credentials go as a two-element String array, the form the standard JMX RMI
		// connector hands to its authenticator.
		Map<String, Object> env = Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { user, password });
		// The context name ends the JNDI path, so "root" reaches the top context and "jmxSub"
		// reaches its subcontext.
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:18001/" + context), env);
	}

	@Test
	public void boundObjectsAreMBeansOfTheirContexts() throws Exception {
		try (JMXConnector connector = connect("root", "admin", "admin")) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName("Onyx:service=jmxGreeter");
			assertEquals(Greeter.class.getName(), server.getAttribute(name, "classname"));
			// The signature names the parameter types, and "int" matches the primitive parameters
			// of add. The result comes back boxed, so 2 + 3 compares equal to 5.
			assertEquals(5, server.invoke(name, "add", new Object[] { 2, 3 }, new String[] { "int", "int" }));
		}
		try (JMXConnector connector = connect("jmxSub", "admin", "admin")) {
			assertEquals("Hello you", connector.getMBeanServerConnection().invoke(new ObjectName("Onyx:service=jmxInner"), "hello",
					new Object[] { "you" }, new String[] { String.class.getName() }));
		}
	}

	@Test
	public void rebindAndDestroySubcontextReachTheMBeans() throws Exception {
		InitialContext context = LocalNamingTest.local();
		context.bind("jmxRebound", new Greeter());
		context.rebind("jmxRebound", new ArrayList<Object>());
		context.rebind("jmxNew", new Greeter());
		context.createSubcontext("jmxOuter");
		context.createSubcontext("jmxOuter/inner").bind("jmxGone", new Greeter());
		// jmxGone was bound only inside jmxOuter/inner. Destroying that context must remove its
		// connector server, so the later root bind of the same name makes a separate root MBean
		// and jmxOuter never shows one.
		context.destroySubcontext("jmxOuter/inner");
		context.bind("jmxGone", new ArrayList<Object>());
		try (JMXConnector connector = connect("root", "admin", "admin")) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			assertEquals(ArrayList.class.getName(), server.getAttribute(new ObjectName("Onyx:service=jmxRebound"), "classname"));
			assertEquals(Greeter.class.getName(), server.getAttribute(new ObjectName("Onyx:service=jmxNew"), "classname"));
			assertEquals(ArrayList.class.getName(), server.getAttribute(new ObjectName("Onyx:service=jmxGone"), "classname"));
		}
		try (JMXConnector connector = connect("jmxOuter", "admin", "admin")) {
			assertFalse(connector.getMBeanServerConnection().isRegistered(new ObjectName("Onyx:service=jmxGone")));
		}
		try {
			// Connecting to the destroyed context must fail with an IOException; if a connection
			// does succeed, it is closed before the test fails.
			connect("jmxOuter/inner", "admin", "admin").close();
			fail("the connector server of a destroyed context still runs");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aWrongLoginIsRefused() throws Exception {
		try {
			// A wrong password is refused while connecting, and the refusal arrives as a
			// SecurityException.
			connect("root", "admin", "wrong").close();
			fail("wrong login accepted");
		} catch (SecurityException expected) {
		}
	}
}
