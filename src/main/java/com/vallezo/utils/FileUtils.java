package com.vallezo.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class FileUtils {

	/**
	 * Delete the directory and everything below it, does nothing if it does not exist
	 * @param directory File
	 */
	public static void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		directory.delete();
	}

	/**
	 * Copy the whole tree of the source directory into the target directory, creating it
	 * @param source File
	 * @param target File
	 * @throws IOException
	 */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new IOException("Could not create the directory " + target);
			}
			for (String name : source.list()) {
				copyDirectory(new File(source, name), new File(target, name));
			}
		} else {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
