package com.vallezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: runs a class of target/classes (or a stub source file) in its own Java process, as
 * its users do, and collects what it prints.
 */
public class JavaProcess {

	/** The classes of the build */
	public static final String CLASSES = new File("target/classes").getAbsolutePath();

	protected Process process = null;
	protected final StringBuffer output = new StringBuffer();

	/**
	 * Start java in the directory with the arguments (a -cp is added in front of a class name)
	 */
	public JavaProcess(File directory, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		if (!args[0].startsWith("-") && !args[0].endsWith(".java")) {
			command.add("-cp");
			command.add(CLASSES);
		}
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
		process = builder.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					output.append(line).append('\n');
				}
			} catch (IOException ignore) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Wait until the output holds the text, false after the timeout */
	public boolean waitFor(String text, long timeoutMillis) throws InterruptedException {
		return waitFor(text, timeoutMillis, 0);
	}

	/** Wait until the output after the mark holds the text, false after the timeout */
	public boolean waitFor(String text, long timeoutMillis, int mark) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (output.indexOf(text, mark) == -1 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return output.indexOf(text, mark) != -1;
	}

	/** The current end of the output, to wait for what comes after it */
	public int mark() {
		return output.length();
	}

	/** Wait for the end of the process and return its exit code */
	public int exitCode() throws InterruptedException {
		int code = process.waitFor();
		Thread.sleep(200);
		return code;
	}

	/** Send SIGTERM (keeping the output open) and wait for the end */
	public int stop() throws InterruptedException {
		process.toHandle().destroy();
		return exitCode();
	}

	public String output() {
		return output.toString();
	}

	/** A free port of this machine */
	public static int freePort() throws IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A copy of the classes of the build without the given resources */
	public static File classesWithout(String... resources) throws IOException {
		Path from = new File(CLASSES).toPath();
		Path to = Files.createTempDirectory("classes");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				String name = from.relativize(path).toString();
				if (!path.equals(from) && !Arrays.asList(resources).contains(name)) {
					Files.copy(path, to.resolve(name));
				}
			}
		}
		return to.toFile();
	}

	/** Run to the end and return the exit code */
	public static JavaProcess run(File directory, String... args) throws Exception {
		JavaProcess p = new JavaProcess(directory, args);
		p.exitCode();
		return p;
	}
}
