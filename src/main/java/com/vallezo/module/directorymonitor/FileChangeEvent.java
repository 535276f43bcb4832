package com.vallezo.module.directorymonitor;

import java.io.File;

/**
 * A change of a file in a monitored directory
 */
public class FileChangeEvent {

	/**
	 * The kinds of change
	 */
	public enum EventType { FILE_ADDED, FILE_DELETED, FILE_CHANGED }

	/** The file */
	protected File file = null;

	/** The kind of change */
	protected EventType eventType = null;

	/**
	 * The constructor
	 * @param file the file
	 * @param eventType the kind of change
	 */
	public FileChangeEvent(File file, EventType eventType) {
		this.file = file;
		this.eventType = eventType;
	}

	/**
	 * Get the file
	 * @return File
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Get the kind of change
	 * @return EventType
	 */
	public EventType getEventType() {
		return eventType;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return eventType + " " + file.getPath();
	}
}
