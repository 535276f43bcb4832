package com.vallezo.module.loader;

/**
 * The listener
 */
public interface ModuleListener {

	/**
	 * Plugin created
	 */
	void module_created(Module plugin);
	
	/**
	 * Plugin starting
	 */
	void module_starting(Module plugin);
	
	/**
	 * Plugin started
	 */
	void module_started(Module plugin);

	/**
	 * Plugin stopping
	 */
	void module_stopping(Module plugin);
	
	/**
	 * Plugin stopped
	 */
	void module_stopped(Module plugin);
	
	/**
	 * Plugin destroyed
	 */
	void module_destroyed(Module plugin);

}
