package com.vallezo.log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class is responsible to activate the logging
 * 
 */
public class OnyxLoggerManager {
	  
    /**
     * LOG_FILENAME
     */
    private static final String LOG_FILENAME = "./log.properties";
        	
	/**
	 * LogManager instance
	 */
	protected LogManager logManager = null;

    /**
     * Construct the logger manager
     */
    public OnyxLoggerManager ( ) {
    	logManager = LogManager.getLogManager();
    }
    
    /**
     * Load the logging configuration and log the onyx properties
     */
    public void run ( ) {
    	try (InputStream in = OnyxLoggerManager.class.getClassLoader().getResourceAsStream(LOG_FILENAME)) {
	        // The file is looked up on the classpath, not in the working directory; a missing file or
	        // a read error is only printed and startup goes on.
	        if (in == null) throw new FileNotFoundException(LOG_FILENAME);
	        logManager.readConfiguration(in);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        logOnyxProperties();
    }

      
    /**
     * Log the onyx properties
     */
    public void logOnyxProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("System Properties\n");
		sb.append("--------------------------------------\n");
		sb.append("JAVA_HOME:" + System.getenv("JAVA_HOME") + "\n");
		sb.append("JAVA_OPTS:" + System.getenv("JAVA_OPTS") + "\n");
		sb.append("CLASSPATH:" + System.getenv("CLASSPATH") + "\n"); 
		sb.append("ONYX_HOME:" + System.getenv("ONYX_HOME") + "\n");
		sb.append("ONYX_VERSION:" + System.getenv("ONYX_VERSION") + "\n");
		sb.append("--------------------------------------");
		System.out.println(sb.toString());
		// Written to stdout and to the root logger; an unset variable prints as "null".
		Logger.getLogger("").log(Level.INFO, sb.toString());
    }

}
