/*
 * Keeps pending module descriptors, unique by id, and picks the next one whose parent module is
 * ready. The constructor also binds a read-only view of the list into a naming context under
 * "ModuleQueue", exposing its size and ids. checkQueue asks the loader for each descriptor's
 * parent candidates, skips any without a started, non-unloading parent, chooses the one whose
 * parent has the lowest loader level, records that parent on it and moves it to the end of the
 * list.
 */
package com.vallezo.module.loader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ModuleQueue {

	protected static Logger logger = Logger.getLogger(ModuleQueue.class.getName());
	
	protected ModuleLoader loader = null;
	protected List<ModuleDescriptor> queue = null;
	
	/**
	 * Bean bound in the naming context; it reads the owning queue's list at each call, so callers
	 * see later additions and removals.
	 */
	protected static class ModuleQueueBean {
		
		protected static Logger logger = Logger.getLogger(ModuleQueueBean.class.getName());
		protected ModuleQueue queue = null;
		
		public ModuleQueueBean(ModuleQueue queue) {
			logger.log(Level.INFO, "Creating the ModuleQueue Bean");
			this.queue = queue;
		}
		
		public int getSize() {
			return queue.size();
		}
		
		/**
		 * Copies the ids in queue order into a new array; an empty queue gives an empty array.
		 */
		public String[] getQueue() {
			List<ModuleDescriptor> descriptors = queue.queue;
			String[] ids = new String[descriptors.size()];
			for (int i = 0; i < descriptors.size(); i++) {
				ids[i] = descriptors.get(i).getId();
			}
			return ids;
		}
		
	}
	
	public ModuleQueue(ModuleLoader loader) {
		logger.log(Level.INFO, "Creating the ModuleQueue");
		this.loader = loader;
		this.queue = new ArrayList<ModuleDescriptor>();
		
		logger.log(Level.INFO, "Binding Onyx to the root context");
		// If binding fails the queue still works; only the bean is missing from the context.
		Hashtable<String,Object> env = new Hashtable<String, Object>();
		env.put(InitialContext.INITIAL_CONTEXT_FACTORY,"com.vallezo.jndi2.ServiceInitialContextFactory");
		
		try {
			InitialContext context = new InitialContext(env);
			context.bind("ModuleQueue", new ModuleQueueBean(this));
		} catch (NamingException ne) {
			logger.log(Level.WARNING, "Could not bind Onyx to the Context", ne);
		}
		
	}
	
	/**
	 * Returns false and leaves the list unchanged when a descriptor with an equal id is already
	 * queued; otherwise appends md at the end.
	 */
	public boolean add(ModuleDescriptor md) {
		logger.log(Level.INFO, "Adding the descriptor " + md.getId() + " to the queue");
		for(ModuleDescriptor m : queue) {
			if (m.getId().equals(md.getId())) {
				logger.log(Level.WARNING, "Descriptor " + md.getId() + " is already into the queue");
				return false;
			}
		}
		return queue.add(md);
	}
	
	/**
	 * Matches by id rather than identity, so a different object with the same id removes the
	 * queued one; returning straight from the loop stops iteration once the list has changed.
	 */
	public boolean remove(ModuleDescriptor md) {
		logger.log(Level.INFO, "Removing the descriptor " + md.getId() + " from the queue");
		for(ModuleDescriptor m : queue) {
			if (m.getId().equals(md.getId())) {
				return queue.remove(m);
			}
		}
		logger.log(Level.WARNING, "Descriptor " + md.getId() + " is not in the queue");
		return false;
	}
	
	public int size() {
		return queue.size();
	}
	
	public ModuleDescriptor checkQueue() {
		logger.log(Level.INFO, "Checking the queue " + this);
		Module module = null;
		int level = Integer.MAX_VALUE;
		ModuleDescriptor chosenDescriptor = null;
		
		for(ModuleDescriptor descriptor : queue) {
			logger.log(Level.INFO, "Looking for parents of " + descriptor.getId() + " ...");
			Module[] parents = null;
			
			try {
				// A non-empty parent id overrides the type lookup and yields one candidate; a
				// lookup failure in either branch skips this descriptor.
				if (descriptor.getParentId().length() > 0) {
					logger.log(Level.INFO, "Descriptor override by defining a parent (" + descriptor.getParentId() + ")");
					parents = new Module[]{ loader.findModule(descriptor.getParentId()) };
				} else {
					logger.log(Level.INFO, "Looking for parents using the type (" + descriptor.getType() + ")");
					parents = loader.findParentModule(descriptor.getType());
				}
			} catch (ModuleException me) {
				continue;
			}

			logger.log(Level.INFO, "Looking for the correct one if severals");
			Module correctParent = null;
			if (parents != null) {
				for(Module parent : parents) {
					// A null entry counts as a ready parent, as does a started module the loader
					// is not unloading; the first match in array order is used.
					if (parent == null || (parent.isStarted() && !loader.isModuleUnloading(parent))) {
						correctParent = parent;
						break;
					} else {
						logger.log(Level.INFO, "Parent Module " + parent.getDescriptor().getId() + " is not started or stopping or in waiting mode");
					}
				}
			}
			
			// A null array means no parent at all, so the descriptor stays eligible; a non-null
			// array with no ready candidate skips it.
			if (parents == null) {
				logger.log(Level.INFO, "Parent : Onyx");
			} else {
				if (correctParent == null) {
					logger.log(Level.INFO, "No ready parent has been found");
					continue;
				} else {
				    logger.log(Level.INFO, "Parent Infos: " + correctParent.getDescriptor().getId() + "[" + correctParent.isStarted() + "]");
				}
			}
			
			int descLevel = loader.getLevel(correctParent);
			
			// Strict comparison keeps the earliest descriptor among equal levels; for levels 2, 1,
			// 1 the second is chosen.
			if (descLevel < level) {
				
				module = null;
				
				try {
					 module = loader.findModule(descriptor.getId());
				} catch (ModuleException me) {	}

				// If the module has been found and is into the waiting mode (unloading)
				if (module != null && loader.isModuleUnloading(module))
					continue;
				
				chosenDescriptor = descriptor;
				level = descLevel;
				// Once chosen, the descriptor carries a non-empty parent id, so later checks take
				// the explicit-parent branch.
				chosenDescriptor.setParentId(correctParent == null ? "ONYX" : correctParent.getDescriptor().getId());
			}
						
		}
	
		if (chosenDescriptor == null) {
			logger.log(Level.INFO, "No Descriptor chosen");
		} else {
			logger.log(Level.INFO, "Descriptor chosen: " + chosenDescriptor.getId());
			// Removing then re-adding moves the chosen descriptor to the end, so on the next check
			// equal-level descriptors behind it come first.
			remove(chosenDescriptor);
			add(chosenDescriptor);
		}
		
		return chosenDescriptor;
	}
	
	public String toString() {
		String toString = "";
		
		for(ModuleDescriptor descriptor : queue) {
			if (toString.length() > 0)
				toString+=",";
			
			toString+= descriptor.getId();
		}
		
		toString="[" + toString + "]";
		
		return toString;
	}

}
