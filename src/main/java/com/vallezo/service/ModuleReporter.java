package com.vallezo.service;

/**
 * The interface of the module reporter (com.vallezo.module.loader.service.ModuleReporter) handed
 * out by a naming lookup of "controller/moduleReporter".
 */
public interface ModuleReporter {

	/**
	 * Return the ids of the registered modules
	 * @return String[]
	 */
	public String[] getModules();

	/**
	 * Is the module started ?
	 * @param id the module id
	 * @return boolean
	 */
	public boolean isRunning(String id);

	/**
	 * Start the module
	 * @param id the module id
	 * @return true if the module was started
	 */
	public boolean start(String id);

	/**
	 * Stop the module
	 * @param id the module id
	 * @return true if the module was stopped
	 */
	public boolean stop(String id);

	/**
	 * Return a property of the module descriptor
	 * @param id the module id
	 * @param key the property name
	 * @return String
	 */
	public String getModuleProperty(String id, String key);
}
