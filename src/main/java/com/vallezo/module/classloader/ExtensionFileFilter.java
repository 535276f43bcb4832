package com.vallezo.module.classloader;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter accepting the files whose name ends with an extension
 */
public class ExtensionFileFilter implements FileFilter {

	/** The extension */
	protected String extension = null;

	/** Are the directories accepted ? */
	protected boolean acceptDirectories = false;

	/** Is the case ignored ? */
	protected boolean ignoreCase = false;

	/**
	 * The constructor
	 * @param extension the end of the accepted file names
	 * @param acceptDirectories accept the directories
	 * @param ignoreCase ignore the case of the file names
	 */
	public ExtensionFileFilter(String extension, boolean acceptDirectories, boolean ignoreCase) {
		this.extension = ignoreCase ? extension.toLowerCase() : extension;
		this.acceptDirectories = acceptDirectories;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return acceptDirectories;
		}
		String name = ignoreCase ? file.getName().toLowerCase() : file.getName();
		return name.endsWith(extension);
	}
}
