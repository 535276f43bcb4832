package com.vallezo.module;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: module directories, descriptors, entry-point jars and zips.
 */
public class ModuleFixtures {

	/** Write module.xml in the directory from keys and values */
	public static File descriptor(File dir, String... keysAndValues) throws Exception {
		dir.mkdirs();
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "module.xml"))) {
			properties.storeToXML(out, "");
		}
		return dir;
	}

	/**
	 * Compile and jar entry-point classes of the package "test": each prints "LOAD id type directory"
	 * from load(Properties) and "UNLOAD id" from unload(Properties)
	 */
	public static File entryPointJar(File jar, String... classNames) throws Exception {
		File sources = Files.createTempDirectory("sources").toFile();
		String[] args = new String[classNames.length + 2];
		args[0] = "-d";
		args[1] = sources.getPath();
		for (int i = 0; i < classNames.length; i++) {
			File source = new File(sources, classNames[i] + ".java");
			Files.write(source.toPath(), ("package test;\npublic class " + classNames[i] + " {\n"
					+ "  public void load(java.util.Properties p) { System.out.println(\"LOAD \" + p.getProperty(\"id\") + \" \" + p.getProperty(\"type\") + \" \" + p.getProperty(\"directory\")); }\n"
					+ "  public void unload(java.util.Properties p) { System.out.println(\"UNLOAD \" + p.getProperty(\"id\")); }\n}\n").getBytes());
			args[i + 2] = source.getPath();
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
			throw new IllegalStateException("compilation failed");
		}
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String className : classNames) {
				out.putNextEntry(new ZipEntry("test/" + className + ".class"));
				out.write(Files.readAllBytes(new File(sources, "test/" + className + ".class").toPath()));
			}
		}
		return jar;
	}

	/** Zip the files of the directory and of its subdirectories, with no entries for the directories */
	public static File zip(File zip, File dir) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				Stream<Path> files = Files.walk(dir.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file));
			}
		}
		return zip;
	}
}
