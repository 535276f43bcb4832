package com.vallezo.jndi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JMX connector of the test jndi.properties (RMI registry on port 18001) */
public class JmxConnectorTest {

	@BeforeClass
	public static void bind() throws Exception {
		LocalNamingTest.bindGreeters("jmx");
	}

	static JMXConnector connect(String context, String user, String password) throws Exception {
		Map<String, Object> env = Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { user, password });
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:18001/" + context), env);
	}

	@Test
	public void boundObjectsAreMBeansOfTheirContexts() throws Exception {
		try (JMXConnector connector = connect("root", "admin", "admin")) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName("Onyx:service=jmxGreeter");
			assertEquals(Greeter.class.getName(), server.getAttribute(name, "classname"));
			assertEquals(5, server.invoke(name, "add", new Object[] { 2, 3 }, new String[] { "int", "int" }));
		}
		try (JMXConnector connector = connect("jmxSub", "admin", "admin")) {
			assertEquals("Hello you", connector.getMBeanServerConnection().invoke(new ObjectName("Onyx:service=jmxInner"), "hello",
					new Object[] { "you" }, new String[] { String.class.getName() }));
		}
	}

	@Test
	public void aWrongLoginIsRefused() throws Exception {
		try {
			connect("root", "admin", "wrong").close();
			fail("wrong login accepted");
		} catch (SecurityException expected) {
		}
	}
}
