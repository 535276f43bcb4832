/*
 * Runs CleanCache as a separate JVM and checks its exit code and output in three setups: a home
 * with a module directory, a settings file without a module directory, and a class path lacking
 * the settings files.
 */
package com.vallezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallezo.JavaProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CleanCacheTest {

	@Test
	public void deletesTheTempDirectoryOnly() throws Exception {
		File home = Files.createTempDirectory("onyx").toFile();
		// temp holds both a subdirectory and a file, while hello sits beside it and must survive
		// the clean.
		new File(home, "modules/temp/123").mkdirs();
		new File(home, "modules/temp/temp.dat").createNewFile();
		new File(home, "modules/hello").mkdirs();
		JavaProcess clean = JavaProcess.run(home, "com.vallezo.main.CleanCache");
		assertEquals(clean.output(), 0, clean.exitCode());
		assertTrue(clean.output().contains("Task Complete"));
		assertFalse(new File(home, "modules/temp").exists());
		assertTrue(new File(home, "modules/hello").isDirectory());
	}

	@Test
	public void exitsWithThreeWithoutModuleDirectory() throws Exception {
		File conf = Files.createTempDirectory("conf").toFile();
		Files.write(new File(conf, "onyx.properties").toPath(), "onyx.version=1.0.0\n".getBytes());
		// conf goes before the compiled classes, so a class-path lookup of onyx.properties finds
		// the file written above, which names no module directory; exit code 3 is expected.
		JavaProcess clean = JavaProcess.run(conf, "-cp", conf + File.pathSeparator + JavaProcess.CLASSES, "com.vallezo.main.CleanCache");
		assertEquals(clean.output(), 3, clean.exitCode());
	}

	@Test
	public void exitsWithTwoWithoutSettings() throws Exception {
		// Both jndi.properties and onyx.properties are left out, and the expected exit code is 2
		// with a message about the jndi properties.
		File classes = JavaProcess.classesWithout("jndi.properties", "onyx.properties");
		JavaProcess clean = JavaProcess.run(classes, "-cp", classes.getPath(), "com.vallezo.main.CleanCache");
		assertEquals(clean.output(), 2, clean.exitCode());
		assertTrue(clean.output(), clean.output().contains("Could not load the jndi properties"));
	}
}
