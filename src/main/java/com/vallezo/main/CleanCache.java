/*
 * Clears the Onyx temporary cache as a standalone command. It first refuses to run while a server
 * seems to be up, judged by whether the REST or JMX port from jndi.properties can still be bound.
 * It then reads module.directory from onyx.properties and deletes its temp subdirectory. Each
 * stopping failure prints a reason and exits with its own status: 1 when the server looks alive, 2
 * when onyx.properties can't be read, and 3 when module.directory is absent.
 */
package com.vallezo.main;

import com.vallezo.utils.FileUtils;
import com.vallezo.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class clean the Onyx temporary cache, it should be called when Onyx is shutdown
 * 
 */
public class CleanCache {

	/**
	 * Main
	 * 
	 * @param args - unused
	 */
	public static void main(String[] args) {
		
		System.out.println("Cleaning the onyx temporary cache directory...");
		
		System.out.println("Checking that Onyx is not running");
	    Properties jndiProperties = new Properties();
        try (InputStream in = Onyx.class.getClassLoader().getResourceAsStream("jndi.properties")) {
        	if (in == null) throw new FileNotFoundException("jndi.properties");
        	jndiProperties.load(in);
	        boolean ok = true;
	        String connectors = jndiProperties.getProperty("service.connectors", "");
	        int restPort = Integer.parseInt(jndiProperties.getProperty("service.rest.port", "0"));
	        int jmxPort = Integer.parseInt(jndiProperties.getProperty("service.jmx.port", "0"));
	        // Only one port is probed. With connectors "REST,JMX" and both ports set, only the
	        // REST port is tried; the JMX port is used only when REST is not listed or its port is
	        // 0. A port that cannot be bound is taken as a running server.
	        if (connectors.indexOf("REST") != -1 && restPort != 0) {
        		if (!Utils.checkAvailablePort(restPort)) ok = false;	        	
	        } else if (connectors.indexOf("JMX") != -1 && jmxPort != 0) {
        		if (!Utils.checkAvailablePort(jmxPort)) ok = false;	        			           	
	        } else {
	        	System.out.println("Unable to do the check"); 
	        }
	        if (ok) {
	        	System.out.println("Check complete");
	        } else {
	        	System.out.println("Onyx is running, cannot continue");
	        	System.out.println("Quitting");
	        	System.exit(1);
	        }
        } catch (IOException ioe) {
        	// A missing or unreadable jndi.properties skips the running check, and the cleanup
        	// still goes ahead.
        	System.out.println("Could not load the jndi properties");
        	ioe.printStackTrace();
        }

		System.out.println("Loading the Onyx properties");
		String moduleDirectory = null;
		try (InputStream in = Onyx.class.getClassLoader().getResourceAsStream("onyx.properties")) {
			if (in == null) throw new FileNotFoundException("onyx.properties");
			Properties onyxProperties = new Properties();
			onyxProperties.load(in);
			moduleDirectory = onyxProperties.getProperty("module.directory");
		} catch (IOException ioe) {
			System.out.println("Could not load the onyx properties");
			System.out.println("Quitting");
			System.exit(2);
		}
		if (moduleDirectory == null) {
			System.out.println("Could not find the module directory from the onyx properties");
			System.out.println("Quitting");
			System.exit(3);			
		}

		System.out.println("Emptying the cache directory");
		// With module.directory set to "modules", the directory removed is modules/temp, resolved
		// against the working directory because the path is relative.
		FileUtils.deleteDirectory(new File(moduleDirectory, "temp"));
			
		System.out.println("Task Complete");		
	}
}
