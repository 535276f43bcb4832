/*
 * Starts one server process in a fresh home that holds only an empty modules directory, waits for
 * it to report startup, and runs every test against that running instance. The tests reach it over
 * port 8000, through WSUtils, a JNDI lookup and its console output. The class-level teardown stops
 * it and checks that it reported stopping. One test starts a second, separate server from a class
 * directory without settings files and stops it itself.
 */
package com.vallezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallezo.JavaProcess;
import com.vallezo.service.OnyxBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server started as its users start it, from an empty directory holding the module directory.
 */
public class OnyxServerTest {

	static File home;
	static JavaProcess onyx;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("onyx").toFile();
		new File(home, "modules").mkdir();
		onyx = new JavaProcess(home, "com.vallezo.main.Onyx");
		assertTrue(onyx.output(), onyx.waitFor("ONYX STARTED", 60000));
	}

	@AfterClass
	public static void stop() throws Exception {
		onyx.stop();
		assertTrue(onyx.output(), onyx.output().contains("ONYX STOPPED"));
	}

	@Test
	public void itStartsWithoutSettingsOrLogConfiguration() throws Exception {
		File classes = JavaProcess.classesWithout("jndi.properties", "onyx.properties", "log.properties");
		// This server runs with classes as its directory, not home, so it is kept apart from the
		// instance already running there.
		JavaProcess bare = new JavaProcess(classes, "-cp", classes.getPath(), "com.vallezo.main.Onyx");
		try {
			assertTrue(bare.output(), bare.waitFor("ONYX STARTED", 60000));
		} finally {
			bare.stop();
		}
	}

	@Test
	public void wsUtilsCallsTheControllersOfTheStartedServer() throws Exception {
		JavaProcess call = JavaProcess.run(home, "com.vallezo.utils.WSUtils", "http://localhost:8000/Onyx.getControllers()", "admin", "admin");
		assertEquals(call.output(), 0, call.exitCode());
		assertTrue(call.output(), call.output().contains("ServiceController") && call.output().contains("ModuleController"));
	}

	@Test
	public void wsUtilsPrintsTheUsageOrTheError() throws Exception {
		JavaProcess usage = JavaProcess.run(home, "com.vallezo.utils.WSUtils");
		assertEquals(1, usage.exitCode());
		assertTrue(usage.output(), usage.output().contains("Usage: WSUtils"));
		JavaProcess error = JavaProcess.run(home, "com.vallezo.utils.WSUtils", "http://localhost:8000/Nothing.call()", "admin", "admin");
		assertEquals(1, error.exitCode());
		assertTrue(error.output(), error.output().contains("Error: "));
	}

	@Test
	public void aSecondStartAndCleanCacheAreRefusedWhileItRuns() throws Exception {
		// Both commands run in the home of the live server. The second Onyx exits with 1 and names
		// the running instance, and CleanCache also exits with 1 and leaves modules/temp in place.
		JavaProcess second = JavaProcess.run(home, "com.vallezo.main.Onyx");
		assertEquals(1, second.exitCode());
		assertTrue(second.output(), second.output().contains("Onyx is running, cannot continue"));
		JavaProcess clean = JavaProcess.run(home, "com.vallezo.main.CleanCache");
		assertEquals(1, clean.exitCode());
		assertTrue(new File(home, "modules/temp").isDirectory());
	}

	@Test
	public void theVersionCheckIsByPassedWithoutUpdateServer() throws Exception {
		// No update server is started for this home, so the output must show, within 10 s, that
		// the version check was skipped.
		assertTrue(onyx.output(), onyx.waitFor("By-passing the test", 10000));
	}

	@Test
	public void theOnyxBeanIsAdministeredThroughARemoteLookup() throws Exception {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		// The lookup goes through the service naming factory to the HTTP endpoint on port 8000,
		// with admin/admin as principal and credentials, and its result is cast to OnyxBean.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
		env.put(Context.PROVIDER_URL, "http://localhost:8000");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		OnyxBean bean = (OnyxBean) new InitialContext(env).lookup("Onyx");
		assertTrue(Arrays.asList(bean.getControllers()).containsAll(Arrays.asList("ServiceController", "ModuleController")));
		assertEquals("modules", bean.getProperty("module.directory"));
	}
}
