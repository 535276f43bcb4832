package com.vallezo.module.directorymonitor;

/**
 * The behaviour of a listener to the changes of a monitored directory
 */
public interface FileChangeListener {

	/**
	 * A file of the monitored directory has been added, deleted or changed
	 * @param fileChangeEvent the event
	 */
	void fileChange(FileChangeEvent fileChangeEvent);
}
