package com.vallezo;

import com.vallezo.main.Onyx;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class is responsible to close all the system component during the shutdown of the node.
 * </p>
 *
 */
public class OnyxShutDownHook extends Thread {
	
    /**
     * Logger
     */
    protected static Logger logger = Logger.getLogger(OnyxShutDownHook.class.getName());
    
    /**
     * Create the ShutDownHook.
     */
    public  OnyxShutDownHook() {
    	logger.log(Level.INFO, "Creating the ShutDownHook");
    }
    
    @Override
    public void run() {
    	System.out.println("******** Shuting down, please wait, This can take some minutes... ********");
    	// Runs on the JVM's shutdown thread and stops every loaded controller; null is passed
    	// because shutdown never reads its arguments.
    	Onyx.shutdown(null);
    	
    }
    
}
