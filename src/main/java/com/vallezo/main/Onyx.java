/*
 * Boots and holds the Onyx server. main refuses to start if the configured REST or JMX port is
 * already bound. startup then configures logging, builds the single Onyx instance from
 * onyx.properties, sets the proxy system properties, launches the version check thread and
 * registers the shutdown hook. It loads and starts every Controller found by ServiceLoader, binds
 * an OnyxBean under "Onyx" in JNDI and then blocks the main thread. The static controllers field
 * is shared with shutdown, getControllers and getController, so those expect startup to have
 * filled it. Stopping goes through the shutdown hook, which calls shutdown to stop each
 * controller.
 */
package com.vallezo.main;

import com.vallezo.Controller;
import com.vallezo.OnyxBean;
import com.vallezo.OnyxShutDownHook;
import com.vallezo.log.OnyxLoggerManager;
import com.vallezo.utils.CheckVersion;
import com.vallezo.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is the Server class that give access to all the services
 *
 */
public class Onyx {

    /**
     * Logger
     */
    protected static Logger logger = Logger.getLogger(Onyx.class.getName());

    /**
     * The System properties names
     */
    private static final String PROP_PROXY_HOST = "proxy.host";
    private static final String PROP_PROXY_HOST_DEFAULT_VALUE = "";    
    private static final String PROP_PROXY_PORT = "proxy.port";
    /**
     * The port is kept as a string because it is copied straight into the http.proxyPort system
     * property.
     */
    private static final String PROP_PROXY_PORT_DEFAULT_VALUE = "80";    
    
    /**
     * The onyx version
     */
    private static final String PROP_ONYX_VERSION = "onyx.version";
    private static final String PROP_ONYX_VERSION_DEFAULT_VALUE = "1.0.0";    
    
    /**
     * Plug a shutdown hook so we can leave gracefully
     */
    protected static OnyxShutDownHook hook = new OnyxShutDownHook();

    /**
     * Onyx instance
     */
    private static Onyx onyx = null;

    /**
     * Controller list
     */
    protected static ServiceLoader<Controller> controllers = null;

    /**
     * Property about the server
     */
    protected Properties properties = null;

    /**
     * Main
     * @param args
     */
    public static void main(String[] args) {
    	System.out.println("Checking if the Onyx is not already running");

    	Properties jndiProperties = new Properties();
        try (InputStream in = Onyx.class.getClassLoader().getResourceAsStream("jndi.properties")) {
        	if (in == null) throw new FileNotFoundException("jndi.properties");
        	jndiProperties.load(in);
	        boolean ok = true;
	        String connectors = jndiProperties.getProperty("service.connectors", "");
	        int restPort = Integer.parseInt(jndiProperties.getProperty("service.rest.port", "0"));
	        int jmxPort = Integer.parseInt(jndiProperties.getProperty("service.jmx.port", "0"));
	        // This is the same probe as the cache cleaner uses: the REST port wins, and the JMX
	        // port is checked only when REST is not listed or has port 0.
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
	        	// This exit runs before getInstance installs the security manager, so it still
	        	// ends the process.
	        	System.exit(1);
	        }
        } catch (IOException ioe) {
        	// Without jndi.properties the check is skipped and startup still proceeds.
        	System.out.println("Could not load the jndi properties");
        	ioe.printStackTrace();
        }
    	
        // Start the system
    	startup(args);
    }
  
    /**
     * Private constructor
     */
    private Onyx ( ) {
    	logger.log(Level.INFO, "Creating the Onyx Server");

        // Create the properties
        properties = new Properties();
        // If onyx.properties is missing, properties stays empty and every getProperty call falls
        // back to the default value it is given.
        try (InputStream in = Onyx.class.getClassLoader().getResourceAsStream("onyx.properties")) {
        	if (in == null) throw new FileNotFoundException("onyx.properties");
        	properties.load(in);
        } catch (IOException ioe) {
        	logger.log(Level.WARNING, "Could not load the onyx properties (loading default properties)", ioe);
        }     
    	
    	// Lock-down the security
    	SecurityManager sm = new SecurityManager() {
    		@Override
    		public void checkExit(int status) {
    			throw new SecurityException("Operation Exit Not Allowed");
    		}
    		@Override
    		public void checkPermission(Permission perm) {	    			
    		}
    		@Override
    		public void checkPermission(Permission perm, Object context) {	    			
    		}
    	};
    	// The installed manager allows every permission except exit. From here on, any System.exit
    	// call in the process throws SecurityException instead of ending the JVM.
    	System.setSecurityManager(sm);    	
    }
      
    /**
     * Get the Onyx instance
     * @return Onyx
     */
    public static Onyx getInstance ( ) {
        // The instance is created on the first call and reused afterwards. That first call also
        // has the side effect of installing the security manager.
        if (onyx == null) {
            onyx = new Onyx();
        }
        return onyx;
    }

    /**
     * Get the requested property
     * @param key String
     * @param defaultValue String
     * @return String
     */
    public String getProperty( String key, String defaultValue) {
        return properties.getProperty( key, defaultValue);
    }
    
    /**
     * Return an interator on all controllers
     * @return Iterator<Controller>
     */
    public Iterator<Controller> getControllers ( ) {
        // controllers is null until startup assigns it, so calling this earlier throws
        // NullPointerException.
        return controllers.iterator();
    }

    /**
     * Return the server properties
     * @return Properties
     */
    public Properties getProperties ( ) {
    	return properties;
    }
    
    /**
     * Startup the system
     */
    public static void startup(String[] args) {
        
    	/**
         * Starting the logging system
         */
    	OnyxLoggerManager loggerManager = new OnyxLoggerManager();
    	// Logging is configured before anything else so that later log records follow
    	// log.properties.
    	loggerManager.run();
    		
        logger.log(Level.INFO,"--------------------- Onyx Starting up -------------------------");
                
    	// Get the onyx server
    	Onyx onyx = getInstance();

    	// Set the global system properties
        logger.log(Level.INFO, "Setting the system properties");
        Properties systemSettings = System.getProperties();
        // Proxy settings are applied only when proxy.host is non-empty; proxy.port then defaults
        // to 80.
        if (!"".equals(onyx.getProperty(PROP_PROXY_HOST, PROP_PROXY_HOST_DEFAULT_VALUE))) {
	        systemSettings.put("http.proxyHost", onyx.getProperty(PROP_PROXY_HOST, PROP_PROXY_HOST_DEFAULT_VALUE));
	        systemSettings.put("http.proxyPort", onyx.getProperty(PROP_PROXY_PORT, PROP_PROXY_PORT_DEFAULT_VALUE));
	        System.setProperties(systemSettings);
        }
        
        // Verify if this version of Onyx is up to date
        CheckVersion checkVersion = new CheckVersion(onyx.getProperty(PROP_ONYX_VERSION, PROP_ONYX_VERSION_DEFAULT_VALUE));
        // The check runs on its own thread, so a slow or failing remote lookup does not hold up
        // startup.
        checkVersion.start();
        
        try {
	            
            /**
             * Plug the ShutDown hook
             */
            Runtime.getRuntime().addShutdownHook(hook);
	            
	        // Load and start the controllers
	        logger.log(Level.INFO, "Loading controllers...");
	        // ServiceLoader creates providers lazily as the loop below iterates and caches them.
	        // This means shutdown and getController later see the same instances that were started
	        // here.
	        controllers = ServiceLoader.load(Controller.class);
	        int count = 0;
	        for (Controller controller:controllers) {
	        	logger.log(Level.INFO, "Loading controller " + controller.getClass().getSimpleName());
	        	// An exception from startControl ends this loop and reaches the outer catch, which
	        	// only logs it. The remaining controllers are not started and startup returns.
	        	controller.startControl();
	        	count++;
	        }
	        logger.log(Level.INFO, count + " controllers loaded.");
		        
			// Bind Onyx to the JNDI context
        	logger.log(Level.INFO, "Binding Onyx to the root context");
			Hashtable<String, Object> env = new Hashtable<>();
			env.put("java.naming.factory.initial", "com.vallezo.jndi2.ServiceInitialContextFactory");
			try {
				InitialContext context = new InitialContext(env);
				context.bind("Onyx", new OnyxBean());
			} catch (NamingException e) {
	        	// A binding failure is only logged; startup continues without the JNDI entry.
	        	logger.log(Level.WARNING, "Could not bind Onyx to the Context", e);	
			}

        	logger.log(Level.INFO, "****** ONYX STARTED *******");  
            Object lock = new Object();
        	synchronized (lock) {
				// lock is local and nothing else can notify it, so the main thread waits here
				// until the JVM exits or the thread is interrupted. An interrupt lands in the
				// catch below and skips the shutdown call.
				lock.wait();
			}         	        
            shutdown(null);
        } catch (Throwable t) {
        	logger.log(Level.SEVERE, "Unexpected Error", t);
        }   
    }

    /**
     * Shutdown the system
     * @param args String[]
     */	    
    public static void shutdown (String[] args) {
        logger.log(Level.INFO, "Onyx Shutting down, this can take a while, please wait...");
        logger.log(Level.INFO, "Stopping Controllers, please wait ...");
        // Controllers are stopped in the same load order in which they were started.
        for (Controller controller:controllers) {
        	controller.stopControl();
        }
        System.out.println("****** ONYX STOPPED *******");
    }
    
    /**
     * Return a controller based on his name
     * @param id
     * @return Controller
     */
    public Controller getController(String id) {
    	for (Controller controller:controllers) {
    		// Matching uses the end of the fully qualified class name and returns the first hit in
    		// load order. For example, id "JmxController" matches both a class JmxController and a
    		// class MyJmxController. The method returns null when nothing matches.
    		if (controller.getClass().getName().endsWith(id)) {
    			return controller;
    		}
    	}
    	return null;
    }   
}
