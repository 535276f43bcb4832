package com.vallezo.module.loader;

import com.vallezo.OnyxException;

/**
 * A plugin exception
 */
public class ModuleException extends OnyxException {

	/** The version of the class */
	static final long serialVersionUID = 4560361355365051961L;
	
	/**
	 * The constructor
	 */
	public ModuleException(String pluginName, String pluginDir, String message) {
		// Message format: "*** name (dir) *** message". The descriptor passes an empty name, which
		// gives "***  (dir) *** ...".
		super("*** "+pluginName+" ("+pluginDir+") *** " + message);
	}

	/**
	 * the consctructor
	 */
	public ModuleException(String pluginName, String pluginDir, String message, Throwable cause) {
		super("*** "+pluginName+" ("+pluginDir+") *** " + message, cause);
	}
}
