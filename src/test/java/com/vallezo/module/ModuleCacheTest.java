/*
 * Runs the server twice on the same home and compares where each module was loaded from, read off
 * the LOAD lines that the test entry points print. app, a jar module, is unchanged between the
 * runs and must come from the same directory both times. web gets a new file between the runs and
 * must come from a new directory, with the old one gone.
 */
package com.vallezo.module;

import static com.vallezo.module.ModuleFixtures.descriptor;
import static com.vallezo.module.ModuleFixtures.entryPointJar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vallezo.JavaProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The module cache across two runs of the server.
 */
public class ModuleCacheTest {

	/** Start the server until the module web has started, stop it and return its output */
	static String run(File home) throws Exception {
		JavaProcess onyx = new JavaProcess(home, "com.vallezo.main.Onyx");
		try {
			assertTrue(onyx.output(), onyx.waitFor("MODULE web STARTED", 60000));
		} finally {
			onyx.stop();
		}
		// The second run begins only after the first one has printed ONYX STOPPED.
		assertTrue(onyx.output(), onyx.output().contains("ONYX STOPPED"));
		return onyx.output();
	}

	/** The directory that the entry point was loaded from */
	static String loadedFrom(String output, String loaded) {
		// Returns the rest of the line after the first occurrence of the marker: for LOAD web WEB
		// /x/y followed by a newline, and the marker LOAD web WEB with its trailing space, it
		// gives /x/y.
		int start = output.indexOf(loaded) + loaded.length();
		return output.substring(start, output.indexOf('\n', start));
	}

	@Test
	public void anUnchangedModuleIsReusedFromTheTempDirectoryAndAChangedOneCopiedAgain() throws Exception {
		File home = Files.createTempDirectory("onyx").toFile();
		File app = new File(home, "modules/app");
		entryPointJar(new File(app, "app.jar"), "Container");
		descriptor(app, "description", "master", "version", "1.0", "type", "ONYXJAR", "entry-point", "test.Container",
				"register", "WEB", "loading-time", "200");
		descriptor(new File(home, "modules/web"), "description", "child", "version", "1.0", "type", "WEB", "entry-point", "web",
				"loading-time", "200");

		String first = run(home);
		assertTrue(new File(home, "modules/temp/temp.dat").isFile());
		// Keeps the change to web at least a second after the first run ended.
		Thread.sleep(1000);
		Files.write(new File(home, "modules/web/changed.txt").toPath(), "changed".getBytes());
		String second = run(home);

		assertEquals(loadedFrom(first, "LOAD app ONYXJAR "), loadedFrom(second, "LOAD app ONYXJAR "));
		assertNotEquals(loadedFrom(first, "LOAD web WEB "), loadedFrom(second, "LOAD web WEB "));
		assertFalse(new File(loadedFrom(first, "LOAD web WEB ")).exists());
		assertTrue(new File(loadedFrom(second, "LOAD web WEB "), "changed.txt").isFile());
	}
}
