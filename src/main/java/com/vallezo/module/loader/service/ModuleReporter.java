/*
 * Exposes a loader's registered modules by id, for listing them, checking or switching their
 * started state, and reading their properties. Each call fetches the registered list again and
 * takes the first module whose descriptor id equals the given id. An unknown id gives false or an
 * empty string.
 */
package com.vallezo.module.loader.service;

import com.vallezo.module.loader.Module;
import com.vallezo.module.loader.ModuleLoader;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;

public class ModuleReporter {

	protected static Logger logger = Logger.getLogger(ModuleReporter.class.getName());

	protected Context context = null;
	
	protected ModuleLoader loader = null;
	
	public ModuleReporter(ModuleLoader loader)
	{
		logger.log(Level.INFO, "Creating the Module Reporter");
		this.loader = loader;
	}	
	
	public String [] getModules()
	{
		List<Module> modules = loader.getRegisteredModules();
		// Ids keep the list's order, and an empty list gives an empty array.
		String [] moduleIds = new String [modules.size()];
		
		for(int i = 0; i < modules.size();i++)
		{
			moduleIds[i] = modules.get(i).getDescriptor().getId();
		}
		
		return moduleIds;
	}	
	
	public boolean isRunning(String id)
	{
		List<Module> modules = loader.getRegisteredModules();
		
		for(Module d : modules)
		{
			// A null id never matches, because equals returns false for null.
			if(d.getDescriptor().getId().equals(id))
			{
				return d.isStarted();
			}
		}
		
		return false;
	}
	
	public boolean start(String id)
	{
		List<Module> modules = loader.getRegisteredModules();
		
		for(Module d : modules)
		{
			if(d.getDescriptor().getId().equals(id))
			{
				return d.start();
			}
		}
		
		return false;
	}	
	
	public boolean stop(String id)
	{
		List<Module> modules = loader.getRegisteredModules();
		
		for(Module d : modules)
		{
			if(d.getDescriptor().getId().equals(id))
			{
				return d.stop();
			}
		}
		
		return false;		
	}

	public String getModuleProperty(String id, String key)
	{
		List<Module> modules = loader.getRegisteredModules();
		
		for(Module d : modules)
		{
			if(d.getDescriptor().getId().equals(id))
			{
				// A missing key returns the same empty string as an unknown id, so callers cannot
				// tell the two apart.
				return d.getProperties().getProperty(key, "");
			}
		}

		return "";		
	}	
	
}
