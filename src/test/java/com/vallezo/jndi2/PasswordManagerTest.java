/*
 * Checks ServicePasswordManagerImpl, where a context accepts the logins declared for it and for
 * every context above it, up to the root named by "". The shared manager reads the test
 * jndi.properties. The last test starts from a missing file to check the default admin login, and
 * that each added or removed secure service is written back to the file.
 */
package com.vallezo.jndi2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

public class PasswordManagerTest {

	/** The logins of the test jndi.properties */
	ServicePasswordManagerImpl manager = new ServicePasswordManagerImpl("jndi.properties");

	@Test
	public void contextsInheritTheLoginsOfTheirParents() {
		assertTrue(manager.checkCredentials("secure/inner", "carol", "pw"));
		assertTrue(manager.checkCredentials("secure/inner", "bob", "secret"));
		// A leading slash and a trailing object.method() part still resolve to the context
		// secure/inner.
		assertTrue(manager.checkCredentials("/secure/inner/object.method()", "admin", "admin"));
		assertFalse(manager.checkCredentials("secure", "carol", "pw"));
		// Logins come innermost first: carol of secure/inner, bob of secure, then admin of the
		// root.
		assertArrayEquals(new String[] { "carol", "bob", "admin" }, manager.getAccessLogins("secure/inner"));
	}

	@Test
	public void digestAndPublicLogins() {
		assertTrue(manager.checkCredentials("", "admin", "admin"));
		assertFalse(manager.checkCredentials("", "admin", "wrong"));
		assertFalse(manager.checkCredentials("secure", "bob", "wrong"));
		// In the test configuration the context open takes any user and password, while the root
		// does not.
		assertTrue(manager.checkCredentials("open", "anybody", "anything"));
		assertFalse(manager.checkCredentials("", "anybody", "anything"));
	}

	@Test
	public void withoutRootLoginAdminIsCreatedAndChangesAreSaved() throws Exception {
		File file = new File(Files.createTempDirectory("jndi").toFile(), "passwords.properties");
		ServicePasswordManagerImpl created = new ServicePasswordManagerImpl(file.getAbsolutePath());
		assertTrue(created.checkCredentials("", "admin", "admin"));
		// The file stores the root password as an MD5-prefixed digest, not as plain text.
		assertEquals("MD5:21232F297A57A5A743894A0E4A801FC3", load(file).getProperty("service.root.password"));

		created.addSecureService("app/web", "dave", "pw");
		// A context path is saved under service.<path with dots>.username, so app/web becomes
		// service.app.web.username.
		assertEquals("dave", load(file).getProperty("service.app.web.username"));
		assertTrue(created.checkCredentials("app/web", "dave", "pw"));
		assertArrayEquals(new String[] { "dave", "admin" }, created.getAccessLogins("app/web"));
		assertEquals(new HashSet<String>(Arrays.asList("root", "app/web")), new HashSet<String>(Arrays.asList(created.getContexts())));

		created.removeSecureService("app/web");
		assertFalse(load(file).containsKey("service.app.web.username"));
		// After removal, the context keeps only the admin login it inherits from the root.
		assertArrayEquals(new String[] { "admin" }, created.getAccessLogins("app/web"));
		assertArrayEquals(new String[] { "root" }, created.getContexts());
	}

	/**
	 * Reads the file fresh on each call, so the asserts check what was actually saved on disk.
	 */
	static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
