/*
 * Builds a home with several kinds of module, starts a file server and then the server itself. It
 * checks deployment, stopping and starting through the module reporter, undeploy and reload when
 * files change, the handling of files dropped into the module directory, the shared class path,
 * and a module fetched from a remote provider. All tests share the one server, and later tests
 * depend on what earlier ones did, so they run in name order. Progress is checked by waiting for
 * lines in the server output: at searches from an index and returns where the line starts, so
 * nesting calls enforces an order.
 */
package com.vallezo.module;

import static com.vallezo.module.ModuleFixtures.descriptor;
import static com.vallezo.module.ModuleFixtures.entryPointJar;
import static com.vallezo.module.ModuleFixtures.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallezo.JavaProcess;
import com.vallezo.jndi2.RemoteNamingTest;
import com.vallezo.service.ModuleMBean;
import com.vallezo.service.ModuleQueueBean;
import com.vallezo.service.ModuleReporter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Modules deployed in the module directory of a server started as its users start it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModuleServerTest {

	static final long WAIT = 30000;
	static File home;
	static File modules;
	static JavaProcess onyx;
	static JavaProcess provider;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("onyx").toFile();
		modules = new File(home, "modules");
		File app = new File(modules, "app");
		entryPointJar(new File(app, "app.jar"), "Container");
		// app is the master module: it runs test.Container and registers WEB and JAR, and test b
		// expects the WEB module web to stop and be queued when app stops.
		descriptor(app, "description", "master", "version", "1.0", "type", "ONYXJAR", "entry-point", "test.Container",
				"register", "WEB,JAR", "loading-time", "200");
		File bin = new File(home, "bin");
		bin.mkdir();
		Files.write(new File(bin, "run.txt").toPath(), "binary".getBytes());
		// The archive holds run.txt, which test a expects under home/app, next to the generated
		// classpath scripts.
		zip(new File(app, "tools-bin.zip"), bin);
		descriptor(new File(modules, "web"), "description", "child", "version", "1.0", "type", "WEB", "entry-point", "web", "loading-time", "200");
		// With manual startup, test a expects this module to be listed but not running, and never
		// loaded.
		descriptor(new File(modules, "later"), "description", "manual", "version", "1.0", "type", "WEB", "entry-point", "later",
				"startup-type", "manual");
		descriptor(new File(modules, "suite/part"), "description", "nested", "version", "1.0", "type", "WEB", "entry-point", "part", "loading-time", "200");
		// lib is a bare jar in a directory without module.xml, which test a expects to be loaded
		// with type JAR.
		entryPointJar(new File(modules, "lib/lib-2.0.jar"), "Lib");

		int port = JavaProcess.freePort();
		entryPointJar(new File(home, "www/remote/remote.jar"), "Remote");
		provider = new JavaProcess(home, new File("stubs/FileServer.java").getAbsolutePath(), "" + port, "www");
		assertTrue(provider.output(), provider.waitFor("FileServer serving", WAIT));
		// The first provider URL points at port 1 of this machine and the second at the file
		// server; test f checks that the jar was requested from the file server.
		descriptor(new File(modules, "remote"), "description", "remote", "version", "1.0", "type", "ONYXJAR", "entry-point", "test.Remote",
				"provider-url", "http://localhost:1,http://localhost:" + port, "loading-time", "500");

		onyx = new JavaProcess(home, "com.vallezo.main.Onyx");
		assertTrue(onyx.output(), onyx.waitFor("ONYX STARTED", 60000));
	}

	@AfterClass
	public static void stop() throws Exception {
		onyx.stop();
		provider.stop();
		assertTrue(onyx.output(), onyx.output().contains("ONYX STOPPED"));
	}

	static ModuleReporter reporter() throws NamingException {
		return (ModuleReporter) RemoteNamingTest.remote("http://localhost:8000").lookup("controller/moduleReporter");
	}

	/** Move a file or directory built outside into the module directory */
	static void drop(File file) throws Exception {
		// Building the file elsewhere and then moving it makes the entry appear in the module
		// directory complete in one step, rather than being written there piece by piece.
		Files.move(file.toPath(), new File(modules, file.getName()).toPath());
	}

	static File staging(String name) throws Exception {
		return new File(Files.createTempDirectory("staging").toFile(), name);
	}

	@Test
	public void a_mastersChildrenAndDefaultDescriptorsAreDeployed() throws Exception {
		// Index 0 searches the whole output; the backslash in suite\part is the nested module's id
		// as printed.
		for (String id : new String[] { "app", "web", "suite\\part", "lib", "remote" }) {
			at("MODULE " + id + " STARTED", 0);
		}
		for (String loaded : new String[] { "LOAD app ONYXJAR", "LOAD web WEB", "LOAD suite\\part WEB", "LOAD lib JAR" }) {
			assertTrue(loaded, onyx.output().contains(loaded));
		}
		ModuleReporter reporter = reporter();
		assertTrue(Arrays.asList(reporter.getModules()).contains("later"));
		assertFalse(reporter.isRunning("later"));
		assertFalse(onyx.output().contains("LOAD later"));
		assertEquals("binary", new String(Files.readAllBytes(new File(home, "app/run.txt").toPath())));
		assertTrue(new String(Files.readAllBytes(new File(home, "app/classpath.sh").toPath())).contains("app.jar"));
		assertTrue(new String(Files.readAllBytes(new File(home, "app/classpath.bat").toPath())).contains("app.jar"));
	}

	@Test
	public void b_stoppingAMasterQueuesItsChildrenUntilItStartsAgain() throws Exception {
		ModuleReporter reporter = reporter();
		assertTrue(reporter.isRunning("web"));
		// Stopping the master app takes web down and puts it in the module queue; starting app
		// again restarts web and removes it from the queue.
		assertTrue(reporter.stop("app"));
		assertFalse(reporter.isRunning("web"));
		ModuleQueueBean queue = (ModuleQueueBean) RemoteNamingTest.remote("http://localhost:8000").lookup("ModuleQueue");
		assertTrue(Arrays.asList(queue.getQueue()).contains("web"));
		assertTrue(reporter.start("app"));
		assertTrue(reporter.isRunning("web"));
		assertFalse(Arrays.asList(queue.getQueue()).contains("web"));
		assertEquals("WEB", reporter.getModuleProperty("web", "type"));
		ModuleMBean web = (ModuleMBean) RemoteNamingTest.remote("jmx://localhost:8001/module").lookup("web");
		assertTrue(web.isStarted());
		assertEquals("child", web.getProperties().getProperty("description"));
	}

	/** Wait for the text in the output after the index and return where it stands */
	static int at(String text, int from) throws Exception {
		assertTrue(text + "\n" + onyx.output(), onyx.waitFor(text, WAIT, from));
		// waitFor has seen the text after from, so indexOf finds it and its position can serve as
		// the next from; at("b", at("a", m)) therefore needs a before b, both after m.
		return onyx.output().indexOf(text, from);
	}

	@Test
	public void c_deletingAModuleUndeploysItAndChangingItReloadsIt() throws Exception {
		int mark = onyx.mark();
		// A modification time one minute ahead marks the jar as changed; the nested waits require
		// UNLOAD lib, then LOAD lib JAR, then the cache being stored, in that order.
		new File(modules, "lib/lib-2.0.jar").setLastModified(System.currentTimeMillis() + 60000);
		at("Temporary cache file stored", at("LOAD lib JAR", at("UNLOAD lib", mark)));

		mark = onyx.mark();
		// Deleting the directory must unload web and store the cache, then drop web from the
		// reporter's list and from JNDI and remove its key from temp.dat.
		com.vallezo.utils.FileUtils.deleteDirectory(new File(modules, "web"));
		at("Temporary cache file stored", at("UNLOAD web", mark));
		assertFalse(Arrays.asList(reporter().getModules()).contains("web"));
		try {
			RemoteNamingTest.remote("http://localhost:8000").lookup("module/web");
			fail("module/web is still bound");
		} catch (NamingException expected) {
		}
		Properties cache = new Properties();
		try (FileInputStream in = new FileInputStream(new File(modules, "temp/temp.dat"))) {
			cache.loadFromXML(in);
		}
		assertTrue(cache.containsKey("app"));
		assertFalse(cache.containsKey("web"));
	}

	@Test
	public void d_droppedTextScriptsModuleZipsAndOtherFilesAreHandled() throws Exception {
		int mark = onyx.mark();
		File notes = staging("notes.txt");
		Files.write(notes.toPath(), "hello notes\n".getBytes());
		drop(notes);
		File script = staging("run.sh");
		Files.write(script.toPath(), "#!/bin/sh\necho script ran\n".getBytes());
		script.setExecutable(true);
		drop(script);
		File other = staging("picture.png");
		other.createNewFile();
		drop(other);
		// All three checks search from the same mark, so the dropped files may be handled in any
		// order.
		at("\"notes.txt\" hello notes", mark);
		at("\"run.sh\" script ran", mark);
		at("Unknown type of file (picture.png)", mark);

		File pack = staging("pack");
		descriptor(pack, "description", "pack", "version", "1.0", "type", "WEB", "entry-point", "pack", "owner", "me", "loading-time", "200");
		new File(pack, "docs").mkdir();
		Files.write(new File(pack, "docs/read.me").toPath(), "docs".getBytes());
		// A zip named id-version.module.zip must be deployed as module pack, removed, and unpacked
		// with its subdirectories; mark moves to the LOAD line so that the reload below is looked
		// for after it.
		drop(zip(staging("pack-1.0.module.zip"), pack));
		mark = at("LOAD pack WEB", mark);
		assertFalse(new File(modules, "pack-1.0.module.zip").exists());
		assertTrue(new File(modules, "pack/docs/read.me").isFile());

		// Version 1.1 leaves out owner and loading-time, yet after the reload module.xml has the
		// new version and still owner me.
		descriptor(pack, "description", "pack", "version", "1.1", "type", "WEB", "entry-point", "pack");
		drop(zip(staging("pack-1.1.module.zip"), pack));
		at("LOAD pack WEB", at("UNLOAD pack", mark));
		Properties updated = new Properties();
		try (FileInputStream in = new FileInputStream(new File(modules, "pack/module.xml"))) {
			updated.loadFromXML(in);
		}
		assertEquals("1.1", updated.getProperty("version"));
		assertEquals("me", updated.getProperty("owner"));
	}

	@Test
	public void e_droppedJarsJoinAndLeaveTheSharedClasspath() throws Exception {
		int mark = onyx.mark();
		// The jar carries test.Shared and test.Shared2; once it joins the shared class path, a
		// module naming test.Shared as its entry point loads.
		drop(entryPointJar(staging("shared.jar"), "Shared", "Shared2"));
		mark = at("to the Onyx classpath", mark);
		File uses = staging("usesShared");
		descriptor(uses, "description", "shared", "version", "1.0", "type", "ONYXJAR", "entry-point", "test.Shared", "loading-time", "200");
		drop(uses);
		at("LOAD usesShared ONYXJAR", mark);

		// With the jar deleted and removed from the class path, a module naming test.Shared2 must
		// fail in its load call and never print its LOAD line.
		new File(modules, "shared.jar").delete();
		mark = at("from the Onyx classpath", mark);
		File uses2 = staging("usesShared2");
		descriptor(uses2, "description", "shared", "version", "1.0", "type", "ONYXJAR", "entry-point", "test.Shared2", "loading-time", "200");
		drop(uses2);
		at("Error when calling the load method", mark);
		assertFalse(onyx.output().contains("LOAD usesShared2"));
	}

	@Test
	public void f_aRemoteModuleIsLoadedFromItsProvider() throws Exception {
		// The search starts from 0 because the remote module already started during startup; the
		// file server logs each request line, which shows where the jar came from.
		at("LOAD remote ONYXJAR", 0);
		assertTrue(provider.output(), provider.output().contains("GET /remote/remote.jar"));
	}
}
