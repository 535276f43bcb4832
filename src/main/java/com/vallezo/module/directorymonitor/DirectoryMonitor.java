package com.vallezo.module.directorymonitor;

import com.vallezo.module.directorymonitor.FileChangeEvent.EventType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks a directory on a background thread every period and tells its listeners which of its
 * entries were added, deleted or changed since the last check. The first check reports every
 * entry already there as added.
 */
public class DirectoryMonitor {

	/** The logger */
	protected static Logger logger = Logger.getLogger(DirectoryMonitor.class.getName());

	/** The monitored directory */
	protected File directory = null;

	/** The period between two checks in milliseconds */
	protected int period = 0;

	/** The entries left out */
	protected List<File> excludedDirectories = new Vector<File>();

	/** The listeners */
	protected List<FileChangeListener> listeners = new Vector<FileChangeListener>();

	/** The last modification time of each entry at the last check */
	protected Map<File, Long> entries = new HashMap<File, Long>();

	/** The background thread */
	protected Timer timer = null;

	/**
	 * The constructor
	 * @param directory the directory to monitor
	 * @param period the period between two checks in milliseconds
	 */
	public DirectoryMonitor(String directory, int period) {
		logger.log(Level.INFO, "Creating a directory monitor on " + directory);
		this.directory = new File(directory);
		this.period = period;
	}

	/**
	 * Leave an entry of the directory out of the checks
	 * @param file the entry
	 */
	public void excludeDirectory(File file) {
		excludedDirectories.add(file.getAbsoluteFile());
	}

	/**
	 * Add a listener
	 * @param listener the listener
	 */
	public void addFileChangeListener(FileChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Start the checks
	 */
	public synchronized void startMonitor() {
		if (timer == null) {
			timer = new Timer("DirectoryMonitor", true);
			timer.schedule(new TimerTask() {
				public void run() {
					check();
				}
			}, 0, period);
		}
	}

	/**
	 * Stop the checks
	 */
	public synchronized void stopMonitor() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Compare the entries of the directory with the last check and tell the listeners
	 */
	protected void check() {
		Map<File, Long> current = new HashMap<File, Long>();
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!excludedDirectories.contains(file.getAbsoluteFile())) {
					current.put(file, calculateLastModified(file));
				}
			}
		}
		List<FileChangeEvent> events = new ArrayList<FileChangeEvent>();
		for (File file : entries.keySet()) {
			if (!current.containsKey(file)) {
				events.add(new FileChangeEvent(file, EventType.FILE_DELETED));
			}
		}
		for (Map.Entry<File, Long> entry : current.entrySet()) {
			Long lastModified = entries.get(entry.getKey());
			if (lastModified == null) {
				events.add(new FileChangeEvent(entry.getKey(), EventType.FILE_ADDED));
			} else if (!lastModified.equals(entry.getValue())) {
				events.add(new FileChangeEvent(entry.getKey(), EventType.FILE_CHANGED));
			}
		}
		entries = current;
		for (FileChangeEvent event : events) {
			for (FileChangeListener listener : listeners) {
				try {
					listener.fileChange(event);
				} catch (RuntimeException re) {
					logger.log(Level.WARNING, "Error when handling " + event, re);
				}
			}
		}
	}

	/**
	 * Return the newest last modification time of the file, or of the directory and everything
	 * below it
	 * @param file the file or directory
	 * @return long
	 */
	public static long calculateLastModified(File file) {
		long lastModified = file.lastModified();
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				lastModified = Math.max(lastModified, calculateLastModified(child));
			}
		}
		return lastModified;
	}
}
