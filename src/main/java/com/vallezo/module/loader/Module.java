/*
 * Manages one module's life cycle: the constructor binds a ModuleMBean under the descriptor id in
 * a JNDI "module" context that all instances share, and reports creation to the optional listener.
 * setParent builds the module's class loader on top of the parent module's loader, or on
 * OnyxClassLoader when there is no parent. It reads the parent's loader at that moment, so the
 * parent's setParent should run first. start and stop launch a ModuleThread, flip the running flag
 * and then wait a fixed time instead of joining the thread. destroy stops a running module and
 * unbinds it. Each stage is reported to the listener.
 */
package com.vallezo.module.loader;

import com.vallezo.module.classloader.ModuleClassLoader;
import com.vallezo.module.classloader.OnyxClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A basic module
 */
public class Module {
	
	/** The logger */
	protected static Logger logger = Logger.getLogger(Module.class.getName());
	
	/** The module jndi context */
	protected static Context moduleContext = null;
	
	/** The descriptor */
	protected ModuleDescriptor descriptor = null;
	
	/** The parent module */
	protected Module parent = null;
	
	/** The classloader */
	protected ModuleClassLoader moduleClassLoader = null;
	
	/** The listener */
	protected ModuleListener listener = null;

	/** The plugin running state */
	private boolean running = false;
	
	/**
	 * The constructor
	 */
	public Module(ModuleDescriptor descriptor, 
			ModuleListener listener) {
		logger.log(Level.INFO, "Creating a new Module");
		this.descriptor = descriptor;
		this.listener = listener;
		// moduleContext is static, so it is resolved once for every Module in the JVM; if
		// resolving fails it stays null and the next constructor tries again.
		if (moduleContext == null) {
			try {
				logger.log(Level.INFO, "Loading the module context");
				Hashtable<String,Object> env = new Hashtable<String,Object>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
				InitialContext context = new InitialContext(env);
				try {
					// An existing "module" subcontext is reused, and it is created only when the
					// lookup reports it missing.
					moduleContext = (Context)context.lookup("module");
				} catch (NameNotFoundException nnfe) {
					moduleContext = context.createSubcontext("module");
				}
			} catch (NamingException ne) {
				logger.log(Level.WARNING, "Could not load the module context", ne);
			}
		}
		logger.log(Level.INFO, "Binding the module to the Module Context");
		try {
			// Each module is bound under its descriptor id, so a second module with the same id
			// fails to bind; that failure is only logged, as is a missing module context.
			if (moduleContext == null) throw new NamingException("No module context");
			moduleContext.bind(descriptor.getId(), new ModuleMBean(this));
		} catch (NamingException e) {
			logger.log(Level.WARNING, "Could not bind the module to the Module Context", e);
		}
		if (listener != null) {
			listener.module_created(this);
		}
	}

	/**
	 * Gets the parent module
	 */
	public Module getParent() {
		return parent;
	}
	
	/**
	 * Sets the parent module
	 */
	public void setParent(Module module) {
		this.parent = module;
		// With no parent module, the root loader is the OnyxClassLoader singleton.
		ClassLoader parentCl = OnyxClassLoader.getInstance();
		if (parent != null) {
			parentCl = module.getClassLoader();
		}
		moduleClassLoader = new ModuleClassLoader(parentCl);
		try {
			// The module directory itself is always added to the classpath, ahead of any listed
			// entries or scanned jars.
			moduleClassLoader.addURLToClassPath(descriptor.getDirectory().toURI().toURL());
		} catch (MalformedURLException mue) {
			logger.log(Level.WARNING, "Could not add the module path to the classpath", mue);
		}
		logger.log(Level.INFO, "Defining the classpath for the module classloader");
		// The "classpath" property is a comma-separated list, and each entry is resolved by the
		// first rule that matches. An entry starting with "http" in any case (so "https" too) is
		// used as a URL. Otherwise an existing path relative to the working directory is used,
		// then one under the module directory. For example, "lib/a.jar" missing from the working
		// directory but present under the module directory is added from there. Unresolved or
		// failing entries are logged and skipped without stopping the rest.
		if (descriptor.properties.getProperty("classpath") != null) {
			logger.log(Level.INFO, "Overriding the class with the descriptor classpath");
			String[] classpath = descriptor.properties.getProperty("classpath").split(",");
			for (String file : classpath) {
				try {
					if (file.toLowerCase().startsWith("http")) {
						moduleClassLoader.addURLToClassPath(new URL(file));
					} else if (new File(file).exists()) {
						moduleClassLoader.addURLToClassPath(new File(file).toURI().toURL());
					} else if (new File(descriptor.getDirectory() + "/" + file).exists()) {
						moduleClassLoader.addURLToClassPath(new File(descriptor.getDirectory() + "/" + file).toURI().toURL());
					} else {
						logger.log(Level.SEVERE, "Did not manage to add the file ["+file+"] into the module classloader classpath");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error when adding the file ["+file+"] into the module classloader classpath", e);
				}
			}
		} else {
			logger.log(Level.INFO, "Scanning in the module directory for jar files and adding them to the classpath");
			// Directory scanning happens only when no "classpath" property is given.
			moduleClassLoader.scanDirectory(descriptor.getDirectory());
		}
	}
	
	/**
	 * Gets the plugin descriptor
	 */
	public ModuleDescriptor getDescriptor() {
		return descriptor;
	}
	
	/**
	 * Gets the plugin properties
	 */
	public Properties getProperties() {
		return descriptor.properties;
	}
	
	/**
	 * Is the plugin started ?
	 */
	public boolean isStarted() {
		return running;
	}

	/**
	 * Gets the plugin classloader
	 */
	public ModuleClassLoader getClassLoader() {
		return moduleClassLoader;
	}
	
	/**
	 * Load the module
	 */
	public boolean start() {
		logger.log(Level.INFO, "Starting the module ["+descriptor.getId()+"]");
		// Both start and stop report a wrong state by returning false rather than throwing.
		if (isStarted()) {
			logger.log(Level.WARNING, "The Module ["+descriptor.getId()+"] is already started");
			return false;
		}
		// Testing each parent has been started
		logger.log(Level.INFO, "Looking for the master loader module");
		// Walks up the parent chain, requiring every ancestor to be started. For C -> B -> A it
		// checks B, then A, and ends with A as the master; a module with no parent is its own
		// master.
		Module masterModule = this;
		while (masterModule.getParent() != null) {
			masterModule = masterModule.getParent();
			if (!masterModule.isStarted()) {
				logger.log(Level.WARNING, "The parent module " + masterModule.getDescriptor().getId() + " is not started");
				logger.log(Level.WARNING, "The module " + this.getDescriptor().getId() + " cannot start");
				return false;
			}
		}
		if (listener != null) {
			listener.module_starting(this);
		}
		logger.log(Level.INFO, "Ensuring the master module is from a correct type");
		// Compared ignoring case, so "onyxjar" passes. A parentless module must itself be of type
		// ONYXJAR, and because module_starting was already sent, this failure leaves listeners
		// without a matching module_started.
		if (!masterModule.getDescriptor().getType().equalsIgnoreCase("ONYXJAR")) {
			logger.log(Level.WARNING, "The master module ["+masterModule.getDescriptor().getId()+"] is from a wrong type ("+masterModule.getDescriptor().getType()+")");
			return false;
		}
		logger.log(Level.INFO, "Checking if the module is a remote module");
		// A module whose directory holds only the descriptor file is marked remote. The name
		// comparison here is case-sensitive, unlike ModuleDescriptorFilter. The result is written
		// into the descriptor's own properties.
		String[] files = this.getDescriptor().getDirectory().list();
		if (files.length == 1 && files[0].equals(ModuleDescriptorFilter.PLUGIN_DESCRIPTOR_FILENAME)) {
			logger.log(Level.INFO, "This module is a remote module");
			this.getProperties().setProperty("remote", "true");
		} else {
			logger.log(Level.INFO, "This module is a local module");
			this.getProperties().setProperty("remote", "false");
		}
		try {
			logger.log(Level.INFO, "Running the loading thread");
			new ModuleThread(this, true).start();
			// running becomes true once the thread is launched, not when its work finishes.
			running = true;
			logger.log(Level.INFO, "Main Thread waiting...");
			Thread.yield();
			// loading-time is in milliseconds and defaults to 2000. For example, "500" makes the
			// caller wait half a second before module_started is sent.
			int loadingTime = Integer.parseInt(descriptor.properties.getProperty("loading-time", "2000"));
			Thread.sleep(loadingTime);
			logger.log(Level.INFO, "--=== MODULE "+descriptor.getId()+" STARTED ===-");
			if (listener != null) {
				listener.module_started(this);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error when loading the module (reflection)",e);
			return false;
		}
	}
	
	/**
	 * Unload the module
	 */
	public boolean stop() {
		logger.log(Level.INFO, "Stopping the module ["+descriptor.getId()+"]");
		if (!isStarted()) {
			logger.log(Level.WARNING, "The Module ["+descriptor.getId()+"] is already stopped");
			return false;
		}
		if (listener != null) {
			listener.module_stopping(this);
		}
		try {
			logger.log(Level.INFO, "Running the unloading thread");
			new ModuleThread(this, false).start();
			// The flag is cleared before the wait, so isStarted() is already false while the
			// unloading thread may still run.
			running = false;
			logger.log(Level.INFO, "Main Thread waiting...");
			Thread.yield();
			int loadingTime = Integer.parseInt(descriptor.properties.getProperty("loading-time", "2000"));
			Thread.sleep(loadingTime);
			logger.log(Level.INFO, "-=== MODULE "+descriptor.getId()+" STOPPED ===-");
			if (listener != null) {
				listener.module_stopped(this);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error when loading the module (reflection)",e);
			return false;
		}
	}
	
	/**
	 * Destroy the module
	 */
	public boolean destroy() {
		logger.log(Level.INFO, "Destroying the module ["+descriptor.getId()+"]");
		// The result of stop() is ignored, and destroy always returns true.
		if (isStarted()) {
			stop();
		}
		logger.log(Level.INFO, "UnBinding the module from the Module Context");
		try {
			// Unbinds the same descriptor id that the constructor bound.
			moduleContext.unbind(descriptor.getId());
		} catch (NamingException e) {
			logger.log(Level.WARNING, "Could not unbind the module to the Module Context", e);
		}
		if (listener != null) {
			listener.module_destroyed(this);
		}
		return true;
	}
	
}
