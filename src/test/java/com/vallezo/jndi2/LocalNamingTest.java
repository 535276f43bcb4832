/*
 * Exercises the local naming service reached through ServiceInitialContextFactory: binding,
 * lookup, subcontexts, listing, rebind, rename, unbind, name composition, environment changes, and
 * the errors for missing, reserved and duplicate names. A lookup gives a proxy of the interface
 * com.vallezo.service.<simple class name> that forwards calls to the bound object. That is why the
 * tests bind com.vallezo.jndi2.Greeter but cast what they look up to com.vallezo.service.Greeter.
 * Bindings outlive each InitialContext, so every test uses its own names with a "local" prefix.
 */
package com.vallezo.jndi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.Test;

public class LocalNamingTest {

	/** The local root context, which starts the connectors of the test jndi.properties */
	public static InitialContext local() throws NamingException {
		// No provider URL is set, so the factory gives the local root rather than a remote
		// context.
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
		return new InitialContext(env);
	}

	/** Bind a Greeter as <prefix>Greeter and another as <prefix>Sub/<prefix>Inner */
	public static void bindGreeters(String prefix) throws NamingException {
		InitialContext context = local();
		context.bind(prefix + "Greeter", new Greeter());
		context.createSubcontext(prefix + "Sub").bind(prefix + "Inner", new Greeter());
	}

	@Test
	public void aLookupGivesAProxyThatCallsTheBoundObject() throws Exception {
		InitialContext context = local();
		context.bind("localGreeter", new Greeter());
		com.vallezo.service.Greeter greeter = (com.vallezo.service.Greeter) context.lookup("localGreeter");
		assertEquals("Hello you", greeter.hello("you"));
		assertEquals(5, greeter.add(2, 3));
		// toString also reaches the bound object, giving Object's default text: the class name,
		// then "@" and a hash.
		assertTrue(greeter.toString().startsWith(Greeter.class.getName() + "@"));
		try {
			// The null array makes the loop in Greeter.sum throw, and the proxy passes the
			// NullPointerException through unwrapped.
			greeter.sum(null);
			fail("no values to sum");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void subcontextsListRebindRenameAndUnbind() throws Exception {
		InitialContext context = local();
		Context sub = context.createSubcontext("localSub");
		context.createSubcontext("localSub/inner");
		context.bind("localSub/inner/first", new Greeter());
		assertEquals(5, ((com.vallezo.service.Greeter) sub.lookup("inner/first")).add(2, 3));

		List<String> names = new ArrayList<String>();
		for (NameClassPair pair : Collections.list(context.list("localSub/inner"))) {
			// The listing reports the class of the bound object, not the proxy type.
			names.add(pair.getName() + "=" + pair.getClassName());
		}
		assertEquals(Collections.singletonList("first=" + Greeter.class.getName()), names);
		List<Binding> bindings = Collections.list(sub.listBindings(""));
		assertEquals(1, bindings.size());
		// The only binding directly under localSub is the subcontext inner, held as a
		// ServiceLocalInitialContext.
		assertTrue(bindings.get(0).getObject() instanceof ServiceLocalInitialContext);

		// rebind replaces a binding whatever its class, here from a Greeter to a list and back.
		context.rebind("localSub/inner/first", new ArrayList<Object>());
		context.rebind("localSub/inner/first", new Greeter());
		context.rename("localSub/inner/first", "localSub/inner/second");
		assertEquals("Hello x", ((com.vallezo.service.Greeter) context.lookup("localSub/inner/second")).hello("x"));
		assertLookupFails(context, "localSub/inner/first");

		context.unbind("localSub/inner/second");
		assertLookupFails(context, "localSub/inner/second");
		context.createSubcontext("localSub/other");
		// destroySubcontext removes localSub even though it still holds the subcontexts inner and
		// other.
		context.destroySubcontext("localSub");
		assertLookupFails(context, "localSub");

		// Binding under a missing parent creates localAuto on the way.
		context.bind("localAuto/first", new Greeter());
		assertEquals(5, ((com.vallezo.service.Greeter) context.lookup("localAuto/first")).add(2, 3));
	}

	@Test
	public void namesAndEnvironment() throws Exception {
		InitialContext context = local();
		context.createSubcontext("localEnv");
		// composeName puts the prefix "a" in front of the name "b".
		assertEquals("a/b", ((Context) context.lookup("localEnv")).composeName("b", "a"));
		// addToEnvironment returns the previous value, null for a new key, and
		// removeFromEnvironment returns the value it removed.
		assertNull(context.addToEnvironment("localKey", "value"));
		assertEquals("value", context.getEnvironment().get("localKey"));
		assertEquals("value", context.removeFromEnvironment("localKey"));
		assertFalse(context.getEnvironment().containsKey("localKey"));
	}

	@Test
	public void bindingErrors() throws Exception {
		InitialContext context = local();
		assertLookupFails(context, "localNothing");
		try {
			// "root" is reserved for the top context, so binding that name fails as already bound.
			context.bind("root", new Greeter());
			fail("root is reserved");
		} catch (NameAlreadyBoundException expected) {
		}
		context.bind("localTwice", new Greeter());
		try {
			context.bind("localTwice", new Greeter());
			fail("bound twice");
		} catch (NameAlreadyBoundException expected) {
		}
		context.bind("localList", new ArrayList<Object>());
		try {
			// Binding the list succeeds, but the lookup fails because no
			// com.vallezo.service.ArrayList interface exists to build the proxy from.
			context.lookup("localList");
			fail("no com.vallezo.service.ArrayList");
		} catch (NamingException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("please declare the interface"));
		}
	}

	/**
	 * Only a NameNotFoundException counts as a failed lookup; any other NamingException escapes
	 * and fails the calling test.
	 */
	static void assertLookupFails(Context context, String name) throws NamingException {
		try {
			context.lookup(name);
			fail(name + " is bound");
		} catch (NameNotFoundException expected) {
		}
	}
}
