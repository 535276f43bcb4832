package com.vallezo.service;

import java.util.Properties;

/**
 * The interface of a module (com.vallezo.module.loader.ModuleMBean) handed out by a naming lookup
 * of "module/<id>".
 */
public interface ModuleMBean {

	/**
	 * Start the Module.
	 * @return True if the Module was started, false otherwise.
	 */
	public boolean start();

	/**
	 * Stop the Module.
	 * @return True if the Module was stopped
	 */
	public boolean stop();

	/**
	 * Return the Properties associated to this Module.
	 * @return The Properties associated to this Module.
	 */
	public Properties getProperties();

	/**
	 * Check if the module is started or not.
	 * @return True if the Module is started, false otherwise.
	 */
	public boolean isStarted();
}
