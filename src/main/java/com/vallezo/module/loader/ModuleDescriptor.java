/*
 * Holds a module's metadata in a Properties table, built either from explicit arguments or from an
 * XML properties file. In both cases the id comes from the caller and the directory is stored with
 * forward slashes. Both constructors validate the id, and the file constructor also requires the
 * description, version, type and entry-point keys. The parentReadOnly flag locks the parent id
 * when the file declares it. Module reads and writes the properties field directly, for example
 * the "remote" and "classpath" keys.
 */
package com.vallezo.module.loader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plugin descriptor
 */
public class ModuleDescriptor {

    /** The logger */
	protected transient static Logger logger = Logger.getLogger(ModuleDescriptor.class.getName());
	
    /** The plugin directory */
    protected File directory = null;
    
    /** The original location of the directory (for uninstalling) */
    protected File originalLocation = null;
    
    /** The plugin class loader properties */
    protected Properties properties = null;
    
    /** The plugin constants */
    private static final String PROP_ID 		= "id";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_VERSION 	= "version";
    public static final String PROP_ENTRY_POINT = "entry-point";
    public static final String PROP_TYPE 		= "type";
    public static final String PROP_REGISTER 	= "register";
    public static final String PROP_PROVIDER_URL = "provider-url";
    private static final String PROP_DIRECTORY 	= "directory";
    private static final String PROP_PARENT_ID 	= "parent";
    private static final String PROP_STARTUP_TYPE = "startup-type";
    /**
     * The constructor
     * Creates a Physical Plugin from a Plugin descriptor
     */
    public ModuleDescriptor(String id, 
    		String description, 
    		String version, 
    		String type,
    		String entryPoint,
    		File directory) 
    			throws ModuleException {
        try {
            properties = new Properties();
        	// Properties rejects null values with a NullPointerException. That exception, like an
        	// invalid id or a null directory, is rewrapped as a ModuleException that keeps only
        	// its message.
        	properties.put(PROP_ID, id);
        	properties.put(PROP_DESCRIPTION, description);
        	properties.put(PROP_VERSION, version);
        	properties.put(PROP_ENTRY_POINT, entryPoint);
        	properties.put(PROP_TYPE, type);
        	// Backslashes become slashes, so C:\mods\a is stored as C:/mods/a.
        	properties.put(PROP_DIRECTORY, directory.getAbsolutePath().replace('\\','/'));
            this.directory = directory;
            checkIdConsistency(id);
        } catch (Exception e) {
            throw new ModuleException("", (directory == null) ? "" : directory.getName(), e.getMessage());
        }
        // Descriptors built from arguments never lock the parent id.
        parentReadOnly = false;
    }

    /**
     * The parentReadOnly flag
     */
    private boolean parentReadOnly = false;
    
    /**
     * The constructor
     * Creates a Physical Plugin from a Plugin descriptor
     */
    public ModuleDescriptor(String uuid, 
            File file) 
        throws ModuleException {
    	logger.log(Level.INFO, "Creating a PluginDescriptor from " + file.getName());
    	// The directory is the folder holding the descriptor file.
    	directory = file.getParentFile();
    	logger.log(Level.INFO, "Loading descriptor infos");
        try {
            properties = new Properties();
            // The file must use the Java XML properties format. The id and directory put right
            // after it overwrite any values the file declares.
            properties.loadFromXML(new BufferedInputStream(new FileInputStream(file)));
            properties.put(PROP_ID, uuid);
            properties.put(PROP_DIRECTORY, directory.getAbsolutePath().replace('\\','/'));
            checkIdConsistency(uuid);
        } catch (Exception e) {
            throw new ModuleException("", file.getParent(), e.getMessage());
        }
        logger.log(Level.INFO, "Checking compulsary properties");
        // The id key is always present at this point, so in practice this checks the other four. A
        // report reads, for example,
        // [id:true,description:false,version:true,type:true,entry-point:true].
        if (  !properties.containsKey(PROP_ID)
        	|| !properties.containsKey(PROP_DESCRIPTION)
        	|| !properties.containsKey(PROP_VERSION)
        	|| !properties.containsKey(PROP_TYPE)
        	|| !properties.containsKey(PROP_ENTRY_POINT)) {
            String checkReport =  "[" + PROP_ID 			+ ":" + properties.containsKey(PROP_ID) + ","
            					+ PROP_DESCRIPTION 			+ ":" + properties.containsKey(PROP_DESCRIPTION) + ","
             					+ PROP_VERSION 				+ ":" + properties.containsKey(PROP_VERSION) + ","
             					+ PROP_TYPE					+ ":" + properties.containsKey(PROP_TYPE) + ","
             					+ PROP_ENTRY_POINT			+ ":" + properties.containsKey(PROP_ENTRY_POINT) + "]";
            throw new ModuleException("", file.getParent(), "The descriptor file does not contain all compulsary informations "+checkReport);
        }
        // A parent named in the file cannot later be changed through setParentId.
        parentReadOnly = properties.getProperty(PROP_PARENT_ID) != null;
        logger.log(Level.INFO, "Plugin descriptor (" + properties.get(PROP_ID) + ") loaded");
    }
    
    /**
     * Check the conformity of the plugin id
     */
    private void checkIdConsistency(String id) throws IllegalArgumentException {
    	// Rejects null, empty, ids containing a literal space or a comma, and "onyx" in any case.
    	// For example, "my mod" and "Onyx" both fail, while a tab is not checked.
    	if (id == null) {
    		throw new IllegalArgumentException("A module id cannot be null");
    	}
    	if (id.length() == 0) {
    		throw new IllegalArgumentException("A module id cannot be empty");
    	}
    	if (id.indexOf(" ") != -1) {
    		throw new IllegalArgumentException("A module id cannot contain whitespaces and commas");
    	}
    	if (id.indexOf(",") != -1) {
    		throw new IllegalArgumentException("A module id cannot contain whitespaces and commas");
    	}

    	if (id.equalsIgnoreCase("ONYX") ) {
    		throw new IllegalArgumentException("A module id cannot be the same as the Root (Onyx)");
    	}
    }    
    
    /**
     * Set the parent id 
     */
    public void setParentId(String parentId) {
    	// When the parent is locked, the call is silently ignored. Otherwise a null argument
    	// removes the parent.
    	if (!parentReadOnly) {
    		if (parentId == null) {
    			properties.remove(PROP_PARENT_ID);
    		} else {
    			properties.put(PROP_PARENT_ID, parentId);
    		}
    	}
    }

    /**
     * Get the parent id 
     */
    public String getParentId() {
    	// Returns an empty string, not null, when no parent is set.
    	return properties.getProperty(PROP_PARENT_ID, "");
    }

    /**
     * Set the original location
     */
    public void setOriginalLocation(File originalLocation) {
    	this.originalLocation = originalLocation;
    	try {
			// Stores the canonical path with forward slashes under "original-location". If
			// resolving the path fails, only the property is left unset, while the field is
			// already assigned.
			properties.put("original-location", originalLocation.getCanonicalPath().replace('\\','/'));
		} catch (IOException ioe) {
			logger.log(Level.WARNING, "Unable to add the original location in the descriptor properties", ioe);
		}
    }

    
    /**
     * Gets the startup type
     */
    public boolean isAutomaticStartup() {
    	// Only the exact, case-sensitive value "manual" disables automatic startup. An absent
    	// value or "Manual" counts as automatic.
    	return !properties.getProperty(PROP_STARTUP_TYPE, "").equals("manual");
    }
    
    /** 
     * get the original location
     */
    public File getOriginalLocation() {
    	return originalLocation;
    }
    
    /** 
     * Get the directory where the module is deployed.
     */
    public File getDirectory() {
        return directory;
    }
    
    /**
     * Gets the id
     */
    public String getId() {
        return properties.getProperty(PROP_ID);
    }

    /**
     * Gets the description
     */
    public String getDescription() {
        return properties.getProperty(PROP_DESCRIPTION);
    }

    /**
     * Gets the version
     */
    public String getVersion() {
        return properties.getProperty(PROP_VERSION);
    }

    /**
     * Gets the provider URL
     */
    public String getProviderURL() {
    	return properties.getProperty(PROP_PROVIDER_URL);
    }
    
    /**
     * The entry point
     */
    public String getEntryPoint() {
    	return properties.getProperty(PROP_ENTRY_POINT);
    }
    
    /**
     * The type
     */
    public String getType() {
    	return properties.getProperty(PROP_TYPE);
    }

    /**
     * The extensions registered
     */
    public String[] getRegisteredExtensions() {
        // The split does not trim, so "a, b" yields "a" and " b". A missing key gives an empty
        // array.
        String register = properties.getProperty(PROP_REGISTER);
        if (register == null) {
        	return new String[0];
    	}
        return register.split(",");
    }

    /**
     * Gets the String definition
     */
    public String toString() {
    	// Extensions are joined with spaces inside braces: "x,y" gives {x y} and no extensions
    	// gives {}. Unset fields print as null.
    	String exts = " ";
    	for(String ext : getRegisteredExtensions()) {
    		exts += ext + " ";
    	}
    	exts = "{"+exts.trim()+"}";
        return getId() + " Type:" + getType() + "(" + getDescription() + ") [" + getVersion() + "," + getProviderURL() + "," + getEntryPoint() + "," + exts + "]";
    }
}
