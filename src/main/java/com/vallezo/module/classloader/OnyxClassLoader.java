package com.vallezo.module.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The classloader shared by the master modules. Its own parent is the classloader of the server
 * classes; each URL of its classpath is read through its own loader so that it can be removed.
 */
public class OnyxClassLoader extends ClassLoader {

	/** The logger */
	protected static Logger logger = Logger.getLogger(OnyxClassLoader.class.getName());

	/** The instance */
	private static OnyxClassLoader instance = null;

	/** The classpath, a reader per URL */
	protected Map<URL, URLClassLoader> classpath = new LinkedHashMap<URL, URLClassLoader>();

	/**
	 * The constructor
	 */
	private OnyxClassLoader() {
		super(OnyxClassLoader.class.getClassLoader());
	}

	/**
	 * Get the instance
	 * @return OnyxClassLoader
	 */
	public static synchronized OnyxClassLoader getInstance() {
		if (instance == null) {
			instance = new OnyxClassLoader();
		}
		return instance;
	}

	/**
	 * Add an URL to the classpath
	 * @param url the URL
	 */
	public synchronized void addURLToClassPath(URL url) {
		logger.log(Level.INFO, "Adding " + url + " to the Onyx classpath");
		removeURLToClassPath(url);
		classpath.put(url, new URLClassLoader(new URL[] { url }, null));
	}

	/**
	 * Remove an URL from the classpath
	 * @param url the URL
	 */
	public synchronized void removeURLToClassPath(URL url) {
		URLClassLoader reader = classpath.remove(url);
		if (reader != null) {
			logger.log(Level.INFO, "Removing " + url + " from the Onyx classpath");
			try {
				reader.close();
			} catch (IOException ioe) {
				logger.log(Level.WARNING, "Could not close the classpath entry " + url, ioe);
			}
		}
	}

	/**
	 * Add the jar files of the directory, and below it when recursive, to the classpath
	 * @param directory the directory
	 * @param recursive scan the sub-directories
	 */
	public void scanDirectory(File directory, boolean recursive) {
		File[] files = directory.listFiles(new ExtensionFileFilter(".jar", recursive, true));
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanDirectory(file, true);
			} else {
				try {
					addURLToClassPath(file.toURI().toURL());
				} catch (MalformedURLException mue) {
					logger.log(Level.WARNING, "Could not add the file " + file + " to the classpath", mue);
				}
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		URL url = findResource(name.replace('.', '/') + ".class");
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			InputStream in = connection.getInputStream();
			byte[] bytes = in.readAllBytes();
			in.close();
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException ioe) {
			throw new ClassNotFoundException(name, ioe);
		}
	}

	@Override
	protected synchronized URL findResource(String name) {
		for (URLClassLoader reader : classpath.values()) {
			URL url = reader.findResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	@Override
	protected synchronized Enumeration<URL> findResources(String name) throws IOException {
		List<URL> urls = new ArrayList<URL>();
		for (URLClassLoader reader : classpath.values()) {
			urls.addAll(Collections.list(reader.findResources(name)));
		}
		return Collections.enumeration(urls);
	}
}
