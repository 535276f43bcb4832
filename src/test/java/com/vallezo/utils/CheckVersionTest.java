/*
 * Publishes version 9.9.9 under www/onyx, serves www with the file server on a free port, and
 * points proxy.host and proxy.port of the home's onyx.properties at it. The server, started with
 * home first on its class path, must call itself obsolete and still finish starting.
 */
package com.vallezo.utils;

import static org.junit.Assert.assertTrue;

import com.vallezo.JavaProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CheckVersionTest {

	@Test
	public void anotherPublishedVersionIsReportedThroughTheProxy() throws Exception {
		File home = Files.createTempDirectory("onyx").toFile();
		new File(home, "modules").mkdir();
		new File(home, "www/onyx").mkdirs();
		Files.write(new File(home, "www/onyx/onyx.version").toPath(), "9.9.9\n".getBytes());
		int port = JavaProcess.freePort();
		Files.write(new File(home, "onyx.properties").toPath(),
				("module.directory=modules\nproxy.host=localhost\nproxy.port=" + port + "\n").getBytes());
		JavaProcess updates = new JavaProcess(home, new File("stubs/FileServer.java").getAbsolutePath(), "" + port, "www");
		try {
			assertTrue(updates.output(), updates.waitFor("FileServer serving", 30000));
			JavaProcess onyx = new JavaProcess(home, "-cp", home + File.pathSeparator + JavaProcess.CLASSES, "com.vallezo.main.Onyx");
			try {
				assertTrue(onyx.output(), onyx.waitFor("is obsolete, please upgrade to version: 9.9.9", 60000));
				assertTrue(onyx.output(), onyx.waitFor("ONYX STARTED", 60000));
			} finally {
				onyx.stop();
			}
		} finally {
			// The nested finally blocks stop the server before the file server, even when an
			// assertion fails.
			updates.stop();
		}
	}
}
