/*
 * Keeps a record that survives restarts of where each module was unpacked and when its source last
 * changed, so modules that have not changed can be kept. store writes a new XML properties file
 * named temp.dat in the given directory, mapping each module id to its installed path and
 * last-modified time joined by '|'. load reads that file back and splits each value into the two
 * in-memory maps. All callers share one instance, obtained through getInstance.
 */
package com.vallezo.module;

import com.vallezo.module.directorymonitor.DirectoryMonitor;
import com.vallezo.module.loader.Module;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ModuleCache is class that is used by the module controller to detect if any
 * changes were made to a certain module while ONYX was not running.
 * 
 */
public class ModuleCache {

	public static final char separator = '|';
	public static final String TEMPORARY_FILENAME = "temp.dat";
	protected static Logger logger = Logger.getLogger(ModuleCache.class.getName( ));
	protected static ModuleCache instance = new ModuleCache( );

	protected Properties cache = null;
	/**
	 * Maps module id to the time read by load; only load fills it, and removeModule keeps it in
	 * step with cache.
	 */
	protected Map<String, Long> timeStamps = null;

	protected ModuleCache( ) {
		cache = new Properties( );
		timeStamps = new HashMap<String, Long>( );
	}
	public static ModuleCache getInstance( ) {
		return instance;
	}
	public void store(File output, List<Module> moduleList) {

		logger.log(Level.INFO, "Storing temporary cache file (" + output.getName( ) + ")");

		Properties prop = new Properties( );
		for (Module module : moduleList) {
			try {
				// An IOException from any step of this module skips only this module; the others
				// are still written.
				String id = module.getDescriptor( ).getId( );
				File installedDir = module.getDescriptor( ).getDirectory( );
				File originalLocation = module.getDescriptor( ).getOriginalLocation( );
				// we do this stupid stuff because we wanna put the module directory
				// if the module is from a jar
				// we want the parent of the directory in case of  for example: module/component/fb.jar or a 
				//submodule in ONYX/toto.jar
				int index;
				// For an id containing a backslash, the part before it becomes the key and both
				// directories move up one level, so an id "a\b" is stored under "a" with the
				// parent folders.
				if ( (index = id.indexOf('\\')) != -1) {
					id = id.substring(0, index);
					installedDir = installedDir.getParentFile( );
					originalLocation = originalLocation.getParentFile( );
				}
				// The time is taken from the original location, and startControl later compares it
				// with the module's folder in the repository.
				long lastModified = DirectoryMonitor.calculateLastModified(originalLocation);
				// Stored values look like "/repo/temp/mod|1234", the canonical installed path
				// followed by the time.
				prop.setProperty(id, installedDir.getCanonicalPath( ) + separator + lastModified );

			} catch (IOException e) {
				logger.log(Level.WARNING, "Could not save the module info in the temp file", e);
			}
		}
		// The file is rebuilt from prop alone, so modules missing from moduleList drop out of it;
		// the in-memory maps are not touched here.
		try (FileOutputStream out = new FileOutputStream(new File(output, TEMPORARY_FILENAME))) {
			prop.storeToXML(out, "Temporary file");
			logger.log(Level.INFO, "Temporary cache file stored");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not save the temp file", e);
		}
	}
	public String getModulePath(String moduleId) {
		return cache.getProperty(moduleId);
	}
	public long getModuleLastModified(String moduleId) {
		// Unboxes the stored Long, so an id that load did not read throws NullPointerException;
		// callers check isInCache first.
		return timeStamps.get(moduleId);
	}
	public boolean isInCache(String moduleId) {
		return cache.containsKey(moduleId);
	}
	public Iterator<Object> moduleIds( ) {
		return cache.keySet( ).iterator( );
	}
	public void removeModule(String moduleId) {
		cache.remove(moduleId);
		timeStamps.remove(moduleId);
	}

	/**
	 * Adds entries to the existing maps rather than replacing them. A missing temp.dat raises
	 * FileNotFoundException, an IOException, so the cache simply stays as it was.
	 */
	public void load(File output) {
		logger.log(Level.INFO, "Loading temporary cache file (" + output.getName( ) + ")");
		try {
			Properties prop = new Properties( );
			File temp = new File(output, TEMPORARY_FILENAME);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(temp));
			if (bis != null)
				prop.loadFromXML(bis);
			bis.close( );
			Iterator<Object> it = prop.keySet( ).iterator( );
			while (it.hasNext( )) {
				String moduleId = it.next( ).toString( );
				String value = prop.getProperty(moduleId);
				if(value == null)
				{
					continue;
				}
				// Splitting at the last '|' keeps any '|' inside the path: "/a|b/mod|1234" gives
				// the path "/a|b/mod" and the time 1234.
				int index = value.lastIndexOf(separator);
				String modulePath = value.substring(0, index);
				long lastModified = Long.parseLong(value.substring(index + 1));
				cache.setProperty(moduleId, modulePath);
				timeStamps.put(moduleId, lastModified);
			}
			logger.log(Level.INFO, "Temporary cache file loaded");
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not open the temp file, ignoring cache", e);
		}
	}
}
