/*
 * Runs a module's load or unload step on its own thread by calling load(Properties) or
 * unload(Properties) on the entry-point object of the module's root ancestor. The instance and
 * both methods are built once per root id and kept in a static table shared by all threads. If the
 * entry-point class is not found through the module's class loader, jar locations read from the
 * root's provider URLs are added to that loader before retrying. Every failure is caught at the
 * end of run and only logged.
 */
package com.vallezo.module.loader;

import com.vallezo.module.classloader.ModuleClassLoader;

import java.io.BufferedInputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleThread extends Thread {
	
	protected static Logger logger = Logger.getLogger(ModuleThread.class.getName());	
	
	public static final String METHOD_LOAD   = "load";
	public static final String METHOD_UNLOAD = "unload";

	/**
	 * Keyed by root module id; each list holds the entry-point instance, the load method and the
	 * unload method, in the order read back below.
	 */
	protected static Hashtable<String,ArrayList<Object>> masterEntryPoints = new Hashtable<String, ArrayList<Object>>();
	
	protected Module module  = null;
	protected boolean toLoad = false;
	
	public ModuleThread(Module module, boolean toLoad) {
		logger.log(Level.INFO, "Creating a new ModuleThread");
		this.module = module;
		this.toLoad = toLoad;
	}
	
	public void run() {	
		
		try {
			
			this.setName(this.module.getDescriptor().getId());
			
			logger.log(Level.INFO, "Configuring the thread for " + this.module.getDescriptor().getId());
			logger.log(Level.INFO, "Attaching the Thread Context Classloader: " + this.module.getClassLoader());
			// Set before any class lookup or invocation so the entry-point code sees the module's
			// loader as its context loader.
			this.setContextClassLoader(this.module.getClassLoader());
			
			Module masterModule = this.module;
			
	        logger.log(Level.INFO, "Looking for Master Module");
			
			// Walks the parent chain up to the module without a parent; a module with no parent is
			// its own root.
			while (masterModule.getParent() != null)
				masterModule = masterModule.getParent();
			
			Object  masterEntryPoint = null;
			Method  masterLoadMethod    = null;
			Method  masterUnloadMethod  = null;
			
			logger.log(Level.INFO, "Picking up Master Module details");
			masterEntryPoint      = masterEntryPoints.get(masterModule.getDescriptor().getId());
			
			if (masterEntryPoint == null) {
				Class clazz = null;
				try {
					clazz = Class.forName(masterModule.getDescriptor().getEntryPoint(), false, this.module.getClassLoader());	
				} catch (ClassNotFoundException cfe) {
					logger.log(Level.WARNING, "Could not find the entry-point class");
					logger.log(Level.INFO, "Looking for the class using the provider-url ("+ masterModule.getDescriptor().getProviderURL() + ")");
					
					ModuleClassLoader moduleClassLoader = this.module.getClassLoader();
					// Provider URLs are comma separated; provider starts as the first one so the
					// default paths below have a base even if none works.
					String[] providerUrls = masterModule.getDescriptor().getProviderURL().split(",");
					String provider = providerUrls[0];
					for (String providerUrl : providerUrls) {
						try {
							// Each provider P must serve a comma separated listing at P/<module
							// id>; entries ending in .jar, in any case, are added as P/<module
							// id>/<entry>.
							URL url2Read = new URL(providerUrl + "/" + this.module.getDescriptor().getId());
							String filesStr = "";
							try (BufferedInputStream input = new BufferedInputStream(url2Read.openStream())) {
								int read;
								while ((read = input.read()) != -1)
									filesStr+=(char)read;
							}
							String[] files = filesStr.split(",");
							for(String f : files) {
								if (f.toLowerCase().endsWith(".jar")) {
									try {
										moduleClassLoader.addURLToClassPath(new URL(providerUrl + "/" + this.module.getDescriptor().getId() + "/" + f));
									} catch (Exception ex) {
										logger.log(Level.SEVERE, "Could add the url " + providerUrl + "/" + this.module.getDescriptor().getId() + "/" + f + " to the module classpath", ex);
									} 
								}
							}							
							// The first provider whose listing was read becomes the base, is
							// itself added to the class path and ends the search; a failing
							// provider is logged and the next one tried.
							provider = providerUrl;
							moduleClassLoader.addURLToClassPath(new URL(provider));
							break;
						} catch (Exception e) {
							logger.log(Level.WARNING, "The provider '" + providerUrl + "' is invalid", e);
						}
					}
					
					try {
						logger.log(Level.INFO, "Adding the default path to the module classpath");
						// For provider P, module m, root Core, version 1.0 and type JAR these add
						// P/m/Core-1.0.jar, P/m/core-1.0.jar, P/m/Core.jar and P/m/core.jar.
						moduleClassLoader.addURLToClassPath(new URL(provider + "/" + this.module.getDescriptor().getId() + "/" + masterModule.getDescriptor().getId() + "-" + masterModule.getDescriptor().getVersion() + "." + masterModule.getDescriptor().getType().toLowerCase()));
						moduleClassLoader.addURLToClassPath(new URL(provider + "/" + this.module.getDescriptor().getId() + "/" + masterModule.getDescriptor().getId().toLowerCase() + "-" + masterModule.getDescriptor().getVersion() + "." + masterModule.getDescriptor().getType().toLowerCase()));
						moduleClassLoader.addURLToClassPath(new URL(provider + "/" + this.module.getDescriptor().getId() + "/" + masterModule.getDescriptor().getId() + "." + masterModule.getDescriptor().getType().toLowerCase()));
						moduleClassLoader.addURLToClassPath(new URL(provider + "/" + this.module.getDescriptor().getId() + "/" + masterModule.getDescriptor().getId().toLowerCase() + "." + masterModule.getDescriptor().getType().toLowerCase()));
						clazz = Class.forName(masterModule.getDescriptor().getEntryPoint(), false, moduleClassLoader);	
					} catch (MalformedURLException mue) {
						logger.log(Level.WARNING, "Error during addition of provider url in the classpath", mue);
					}
				}
						
			    // Both methods must be public and take exactly one Properties argument, or
			    // getMethod throws and the error is logged below.
			    masterEntryPoint      = clazz.newInstance();
				masterLoadMethod      = masterEntryPoint.getClass().getMethod(METHOD_LOAD, new Class[]{ Properties.class });
				masterUnloadMethod    = masterEntryPoint.getClass().getMethod(METHOD_UNLOAD, new Class[]{ Properties.class });
				
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(masterEntryPoint);
				list.add(masterLoadMethod);
				list.add(masterUnloadMethod);
				
				logger.log(Level.INFO, "Storing Master Module details");
				masterEntryPoints.put(masterModule.getDescriptor().getId(), list);
			}
			
			logger.log(Level.INFO, "Retrieving Master Module Entry-Point Methods");
			// Reading back from the table handles a freshly built entry and one cached by an
			// earlier thread the same way.
			ArrayList<Object> list = masterEntryPoints.get(masterModule.getDescriptor().getId());
			masterEntryPoint  = list.get(0);
			masterLoadMethod     = (Method)list.get(1);
			masterUnloadMethod   = (Method)list.get(2);
			
			if (this.toLoad) {
				logger.log(Level.INFO, "Calling the load method");
				ModuleClassLoader.addClassLoader(this.module.getClassLoader());
				masterLoadMethod.invoke(masterEntryPoint, new Object[]{ this.module.getProperties() });
				
			} else {
				logger.log(Level.INFO, "Calling the unload method");
				ModuleClassLoader.removeClassLoader(this.module.getClassLoader());
				masterUnloadMethod.invoke(masterEntryPoint, new Object[]{ this.module.getProperties() });
				// The removed entry is keyed by this module's own id, which equals the caching key
				// only when the module has no parent.
				masterEntryPoints.remove(this.module.getDescriptor().getId());
			}
		
		} catch (Throwable t) {
				logger.log(Level.SEVERE, "Error when calling the " + (this.toLoad ? METHOD_LOAD : METHOD_UNLOAD) + " method of the master module", t);
				// Reflective invocation wraps errors thrown by the entry point, so the cause is
				// logged separately to show the underlying failure.
				if (t.getCause() != null)
					logger.log(Level.SEVERE, "Caused by " + t.getCause().getClass(), t.getCause());
		}	
	}	
}
