package com.vallezo.module.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The classloader of a module: a class is loaded from the module parents first then local.
 */
public class ModuleClassLoader extends URLClassLoader {

	/** The logger */
	protected static Logger logger = Logger.getLogger(ModuleClassLoader.class.getName());

	/** The classloaders of the started modules, in the order they were added */
	protected static List<ClassLoader> classLoaders = new Vector<ClassLoader>();

	/**
	 * The constructor, with no URL yet
	 * @param parent the parent classloader
	 */
	public ModuleClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/**
	 * Add an URL to the classpath
	 * @param url the URL
	 */
	public void addURLToClassPath(URL url) {
		logger.log(Level.INFO, "Adding " + url + " to the module classpath");
		addURL(url);
	}

	/**
	 * Add every jar file of the directory and below it to the classpath
	 * @param directory the directory
	 */
	public void scanDirectory(File directory) {
		File[] files = directory.listFiles(new ExtensionFileFilter(".jar", true, true));
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanDirectory(file);
			} else {
				try {
					addURLToClassPath(file.toURI().toURL());
				} catch (MalformedURLException mue) {
					logger.log(Level.WARNING, "Could not add the file " + file + " to the classpath", mue);
				}
			}
		}
	}

	/**
	 * Add a classloader to the list of the started modules classloaders
	 * @param classLoader the classloader
	 */
	public static void addClassLoader(ClassLoader classLoader) {
		classLoaders.add(classLoader);
	}

	/**
	 * Remove a classloader from the list of the started modules classloaders
	 * @param classLoader the classloader
	 */
	public static void removeClassLoader(ClassLoader classLoader) {
		classLoaders.remove(classLoader);
	}

	/**
	 * Return the classloaders of the started modules, in the order they were added
	 * @return ClassLoader[]
	 */
	public static ClassLoader[] getClassLoaders() {
		return classLoaders.toArray(new ClassLoader[0]);
	}
}
