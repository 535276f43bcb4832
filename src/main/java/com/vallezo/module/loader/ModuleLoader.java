package com.vallezo.module.loader;

import com.vallezo.module.ModuleCache;
import com.vallezo.module.ModuleController;
import com.vallezo.module.classloader.ExtensionFileFilter;
import com.vallezo.module.loader.service.ModuleReporter;
import com.vallezo.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This is the central class of the framework.<br>
 * It is also a ModuleListener, meaning that it gets informed about each modules status, and can do actions depending
 * on those status.<br>
 * <br>
 * The ModuleLoader keeps track of all the Modules registered in the container, it can find parent and children
 * modules.<br>
 * It also has a Queue mechanism preventing the modules not ready to run to start.<br>
 * <br>
 * The ModuleLoader also checks for Binary Zip files inside a module, it will automatically unzip into the binary onyx
 * directory on module creating event.<br>
 * <br>
 * @see ModuleQueue
 * @see ModuleListener
 */
public class ModuleLoader implements ModuleListener
{
    /**
     * Logger.
     */
    protected static Logger logger = Logger.getLogger(ModuleLoader.class.getName());

    /**
     * Module Reporter is the JNDI object giving access to the Module Framework.
     * This object also gives a mechanism to hook Listener to particular event from outside the Module Framework.
     */
    protected ModuleReporter moduleReporter = null;

    /**
     * List of Modules registered in the Module Loader.
     * @see #register(Module)
     * @see #unregister(Module)
     */
    protected List<Module> modules = null;

    /**
     * Queue of the module descriptor waiting or processing.
     * @see ModuleQueue
     */
    protected ModuleQueue queue = null;

    /**
     * List of Modules being unloaded.
     * @see #module_created(Module)
     * @see #module_starting(Module)
     * @see #module_started(Module)
     * @see #module_stopping(Module)
     * @see #module_stopped(Module)
     * @see #module_destroyed(Module)
     */
    private List<Module> unloadingModules = null;

    /**
     * List of the Modules being forced to unload by the stopping of their parent.
     */
    private List<Module> forcedModulesToUnload = null;

    /**
     * Module Loader Constructor.
     */
    public ModuleLoader()
    {
        logger.log(Level.INFO, "Creating the ModuleLoader");

        // Initialize the variable

        this.modules = new Vector<Module>();
        // The registry is a Vector, which synchronizes each single call; a loop over it is not
        // covered by that lock.
        this.unloadingModules = new ArrayList<Module>();
        this.forcedModulesToUnload = new ArrayList<Module>();
        // The queue and the reporter both receive this loader while its constructor is still
        // running, so the three lists above must already exist by then.
        this.queue = new ModuleQueue(this);
        this.moduleReporter = new ModuleReporter(this);

        this.logger.log(Level.INFO, "Binding the module to the Naming Context");

        // We bind the moduleReporter to the JNDI to give access to the modules handling
        
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // This factory class is loaded by name through JNDI, so renaming or moving it breaks the
        // binding only at runtime.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
        try
        {
            InitialContext context = new InitialContext(env);
            // If a "controller" subcontext already exists, createSubcontext throws a
            // NamingException. The loader then only logs a warning and keeps working without the
            // reporter binding.
            Context ctx = context.createSubcontext("controller");
            ctx.bind("moduleReporter", this.moduleReporter); //$NON-NLS-1$
        }
        catch (NamingException e)
        {
            this.logger.log(Level.WARNING, "Could not bind the moduleReporter to the Context", e);
        }
    }

    /**
     * Function to find the parent Modules by type (non case-sensitive).<br>
     * Return all the Modules registered supporting this type, or null for a master module (ONYXJAR).<br>
     * <br>
     * This function uses the ModuleDescriptor to know which extensions a Module support.<br>
     * <br>
     * @param type The type of the module (ASP,JSP,WAR,jar,...)
     * @return The Modules found
     * @throws ModuleException if no Module was found supporting this type
     * @see ModuleDescriptor#getRegisteredExtensions()
     * @see Module#getDescriptor()
     */
    Module[] findParentModule(String type) throws ModuleException
    {
        ArrayList<Module> parents = new ArrayList<Module>();

        this.logger.log(Level.INFO, "Looking for Parent Module...");

        // The master type returns null rather than an empty array, so callers must check for null
        // before using the result.
        if (type.equalsIgnoreCase("ONYXJAR"))
        {
            this.logger.log(Level.INFO, "This is a Master Module, no parent");
            return null;
        }

        // Search in all Modules for a Module supporting this extension

        for (Module module : this.modules)
        {
            ModuleDescriptor descriptor = module.getDescriptor();
            String[] exts = descriptor.getRegisteredExtensions();
            for (String ext : exts)
            {
                // The type match ignores case, so "war" and "WAR" find the same parents.
                if (type.equalsIgnoreCase(ext))
                {
                    this.logger.log(Level.INFO, "Parent Module Found (" + descriptor.getId() + ")");
                    parents.add(module);
                }
            }
        }

        // If the module was not found in any of the registered Module, throw an Exception

        if (parents.size() == 0)
            throw new ModuleException("", "", "Unable to find parent Module to " + type);

        Module[] moduleArray = new Module[parents.size()];
        parents.toArray(moduleArray);

        return moduleArray;
    }

    /**
     * Return the level in the hierarchy of this Module.<br>
     * <br>
     * This is used in the ClassLoading Mechanism because a class will be loaded from this Module parents first then local.<br>
     * <br>
     * @param module The module
     * @return The level in the hierarchy.
     */
    int getLevel(Module module)
    {
        // A module without a parent is at level 0 and its direct child is at level 1; a null
        // module gives -1.
        int level = 0;
        Module m = module;
        while (m != null)
        {
            m = m.getParent();
            level++;
        }
        return level - 1;
    }

    /**
     * Find Children of a Module.
     * @param module The parent module
     * @param recursive Search direct and indirect children
     * @return A list of children Modules, empty if no children are found
     */
    private List<Module> findChildrenModules(Module module, boolean recursive)
    {
        List<Module> children = new Vector<Module>();

        // Get children list of extensions

        String[] childTypes = module.getDescriptor().getRegisteredExtensions();

        // For each modules
        for (Module m : this.modules)
        {
            for (String type : childTypes)
            {
                if (m.getDescriptor().getType().equalsIgnoreCase(type))
                {
                    // In recursive mode a child's own descendants are added before the child
                    // itself, so deeper modules come first in the list.
                    if (recursive)
                        children.addAll(findChildrenModules(m, recursive));

                    children.add(m);
                }
            }
        }

        return children;
    }

    /**
     * Find brothers Modules of a Module.
     * This means searching for Modules having the same parent.<br>
     * <br>
     * If we have a Web Module with an id of {id}\{module_name}.war, it will find modules
     * containing the id {id}\.
     * @param id The id of the Module
     * @return An array of brothers Modules (might be empty if none are found)
     */
    Module[] findBrotherModules(String id)
    {
        List<Module> list = new ArrayList<Module>();

        // Only the part before the first backslash is used: "app\web.war" gives the group "app".
        // An id without a backslash has no brothers.
        int index = id.indexOf('\\');
        if (index == -1)
            return new Module[0];

        // The module itself also matches its own group, so it is part of the returned array.
        String group = id.substring(0, index);

        for (Module m : this.modules)
            if (m.getDescriptor().getId().startsWith(group + '\\'))
                list.add(m);

        Module[] mods = new Module[list.size()];
        list.toArray(mods);

        return mods;
    }

    /**
     * Find a Module by Module id.
     * @param id The Module Id
     * @return The Module, or null for the "ONYX" id
     * @throws ModuleException If the Module id does not exist
     * @see ModuleDescriptor
     * @see Module#getDescriptor()
     * @see ModuleDescriptor#getId()
     */
    Module findModule(String id) throws ModuleException
    {
        // The id must match exactly and the match is case-sensitive. A registered module is found
        // before the "ONYX" rule below applies.
        for (Module m : this.modules)
            if (id.equals(m.getDescriptor().getId()))
                return m;

        // "ONYX" stands for the root, so a module with that parent gets a null parent and no
        // exception.
        if (id.equals("ONYX"))
            return null;

        throw new ModuleException("", "", "Unable to find Module with such id " + id);
    }

    /**
     * Register a Module in the Module Loader module list.
     * @param module The module to register
     */
    public void register(Module module)
    {
        // There is no duplicate check; registering a module twice adds it twice.
        this.modules.add(module);
        this.logger.log(Level.INFO, "Module " + module.getDescriptor().getId() + " registered");
    }

    /**
     * Unregister a Module from the Module registered modules list.
     * @see #register(Module)
     * @see Module#destroy()
     * @param module The module to unregister
     */
    public void unregister(Module module)
    {
        this.modules.remove(module);
        this.logger.log(Level.INFO, "Module " + module.getDescriptor().getId() + " unregistered");
    }

    /**
     * Access the list of Registered modules.
     * @see #modules
     * @return List of Modules.
     */
    public List<Module> getRegisteredModules()
    {
        // This returns the live registry, not a copy, so callers see later changes and can change
        // it.
        return this.modules;
    }

    /**
     * Load a Module into the Container.<br>
     * <br>
     * This method is public and will be accessed by the Module Reporter.
     * @param path
     * @see ModuleReporter
     */
    public void loadModule(File path)
    {
        try
        {
            // Errors are only logged; the caller is never told that loading failed.
            this.load(path);
        }
        catch (ModuleException pe)
        {
            this.logger.log(Level.SEVERE, "***** Loading Module Error ***** " + pe.getMessage(), pe.getCause());
        }
    }

    /**
     * Unload a Module from the Container.<br>
     * <br>
     * This method is public and will be accessed by the Module Reporter.
     * @param path
     * @see ModuleReporter
     */
    public void unloadModule(File path)
    {
        try
        {
            this.unload(path);
        }
        catch (ModuleException me)
        {
            this.logger.log(Level.SEVERE, "***** Unloading Module Error ***** " + me.getMessage(), me.getCause());
        }
    }

    /**
     * Reload a Module from the Container.<br>
     * <br>
     * This method is public and will be accessed by the Module Reporter.
     * @param path
     * @see ModuleReporter
     */
    public void reloadModule(File path)
    {
        // The load always runs, even when the unload found no module or failed.
        this.unloadModule(path);
        this.loadModule(path);
    }

    /**
     * Build an array of ModuleDescriptor from File Descriptor by parsing them.<br>
     * <br>
     * This method searches for File Descriptors recursively.
     * The files accepted by the ModuleDescriptorFilter are considered as Module Descriptors.<br>
     * <br>
     * If no descriptor is found and the directory contains a single file, a default one will be generated.<br>
     * <br>
     * The description file must be directly located in the directory.<br>
     * Otherwise this method will be called recursively on each sub-directory.<br>
     * <br>
     * The method will search for descriptor in a tree structure.<br>
     * @param name Name to assign to the potential Module
     * @param dir Directory containing the descriptor file
     * @return Array of ModuleDescriptor
     * @throws ModuleException If the input of the search is incorrect
     */
    private ModuleDescriptor[] getDescriptors(String name, File dir) throws ModuleException
    {
        this.logger.log(Level.INFO, "Searching descriptor in " + name + "/" + dir.getName());

        // Checks if the directory exists

        ModuleDescriptor[] moduleDescriptorArray = new ModuleDescriptor[0];

        // The search needs a non-empty name and an existing directory.
        if (dir == null || name == null || name.length() == 0 || !dir.isDirectory())
            throw new ModuleException(name, dir.getName(), "The input of the descriptor search is incorrect(" + name + "," + dir + ")");

        // List all the descriptor files

        String[] moduleDescriptors = dir.list(new ModuleDescriptorFilter());

        // If the list of files is empty, look for a single file or for sub-directories

        if (moduleDescriptors.length == 0)
        {
            // No descriptor file on the root of the directory

            this.logger.log(Level.INFO, "No Module Descriptor detected in the root directory");

            // Search for sub-directories

            File[] files = dir.listFiles();

            // A directory holding exactly one plain file and no descriptor becomes a module
            // described by the file name alone.
            if (files.length == 1 && files[0].isFile())
            {
                this.logger.log(Level.INFO, "Creating a default Descriptor from the filename");

                // Yes there is only one file, we consider this as a jar file for the container

                String type = files[0].getName().substring(files[0].getName().lastIndexOf('.') + 1).toUpperCase();

                // This version is kept only when the file name has no hyphen.
                String version = "1.0";

                int lastIndex = files[0].getName().lastIndexOf('.');
                if (lastIndex == -1)
                    lastIndex = files[0].getName().length();

                // The last hyphen splits name and version: "my-lib-2.3.jar" gives entry point
                // "my-lib", version "2.3" and type "JAR". "lib.jar" gives entry point "lib" and
                // version "1.0".
                if (files[0].getName().lastIndexOf('-') != -1)
                {
                    version = files[0].getName().substring(files[0].getName().lastIndexOf('-') + 1, lastIndex);
                    lastIndex = files[0].getName().lastIndexOf('-');
                }

                // Strip the Version from the file name

                String entryPoint =  files[0].getName().substring(0, lastIndex);

                // Create the default module descriptor

                moduleDescriptorArray = new ModuleDescriptor[] { new ModuleDescriptor(
                        name,
                        entryPoint,
                        version,
                        type,
                        entryPoint,
                        dir
                ) };

                this.logger.log(Level.INFO, "" + moduleDescriptorArray[0]);
            }
            else
            {
                List<ModuleDescriptor> listOfModuleDescriptor = new ArrayList<ModuleDescriptor>();

                // No, we have a tree structure here

                // Recursive search for descriptor

                for (File f : files)
                    if (f.isDirectory())
                    {
                        // Sub-directory names are joined with a backslash, e.g. "app\web". The
                        // brother search, the cache key and the location mapping in load all split
                        // ids on that character.
                        ModuleDescriptor[] mds = this.getDescriptors(name + "\\" + f.getName(), f);
                        listOfModuleDescriptor.addAll(Arrays.asList(mds));
                    }

                // We feed the final Module Descriptor Array

                moduleDescriptorArray = new ModuleDescriptor[listOfModuleDescriptor.size()];
                listOfModuleDescriptor.toArray(moduleDescriptorArray);
            }
        }
        else
        {
            // Only the first descriptor file is read. File.list gives no guaranteed order, so a
            // directory should hold just one.
            this.logger.log(Level.INFO, "Reading Module Descriptor [" + moduleDescriptors[0] + "]");

            File descriptorFile = new File(dir, moduleDescriptors[0]);

            // Create the module descriptor from the descriptor file

            moduleDescriptorArray = new ModuleDescriptor[] { new ModuleDescriptor(
                name,
                descriptorFile
            ) };

            this.logger.log(Level.INFO, "" + moduleDescriptorArray[0]);

        }

        // Return the Module Descriptor Array

        return moduleDescriptorArray;
    }

    /**
     * Load a module from its directory.<br>
     * <br>
     * The moduleDir is the top directory including the Module descriptor.<br>
     * <br>
     * The directory is copied to a temporary loading directory and loaded from there,
     * unless the module is already installed in the cache.<br>
     * <br>
     * Each descriptor found is added to the queue, which is then processed.<br>
     * <br>
     * @param moduleDir
     * @return Always true
     * @throws ModuleException On error while loading the Module
     */
    private boolean load(File moduleDir) throws ModuleException
    {
        this.logger.log(Level.INFO, "Loading Module...");

        // Use the installed copy if the module has already been loaded before

        ModuleCache cache = ModuleCache.getInstance();

        // The cache is keyed by the module directory name. Its entry is used only while the cached
        // path still exists; otherwise a fresh copy is made.
        File tempModuleDir = null;

        // If the module is already in the cache we load it from its cached path

        if (cache.isInCache(moduleDir.getName()) && new File(cache.getModulePath(moduleDir.getName())).exists())
        {
            this.logger.log(Level.INFO, "Module is already installed");
            tempModuleDir = new File(cache.getModulePath(moduleDir.getName()));
        }
        else
        {
            // Create the temporary directory

            this.logger.log(Level.INFO, "Assigning the loading directory");
            // The copy goes to a "temp" directory next to the module directory and is named after
            // the current time in milliseconds.
            tempModuleDir = new File(new File(moduleDir.getParentFile(), ModuleController.TEMPORARY_DIRECTORY_NAME), "" + System.currentTimeMillis());

            // Copy it to the temporary directory

            this.logger.log(Level.INFO, "Copying Directory to the loading directory... (" + moduleDir.getName() + "->" + tempModuleDir.getName() + ")");

            try
            {
                FileUtils.copyDirectory(moduleDir, tempModuleDir);
            }
            catch (IOException ioe)
            {
                throw new ModuleException("", moduleDir.getName(), "IO Error when copying the module directory to the loading directory", ioe);
            }
        }

        // Search for the module descriptor recursively inside the directory

        this.logger.log(Level.INFO, "Seaching Module Descriptor recursively");
        // Descriptors are read from the copy, but their ids are rooted at the original directory
        // name.
        ModuleDescriptor[] moduleDescriptorArray = this.getDescriptors(moduleDir.getName(), tempModuleDir);

        // Shift to the queue all plugged modules

        this.logger.log(Level.INFO, "Adding " + moduleDescriptorArray.length + " new descriptors in the queue");
        // Each descriptor is queued and processed at once. A module that starts can therefore let
        // modules queued earlier, which were waiting for it, start in the same pass.
        for (ModuleDescriptor moduleDescriptor : moduleDescriptorArray)
        {
            // Revise the original location coded in the ModuleDescriptor

            String id = moduleDescriptor.getId();

            // Transform the id in "onyx\\module\\id" to "onyx/module/id/";

            String[] mids = id.split("\\\\");
            // The split pattern matches one backslash, so "app\web" becomes "app/web/".
            id = "";
            for (String mid : mids)
                id += mid + "/";

            // The original location points back into the deployment tree, not into the temp copy:
            // with moduleDir /deploy/app and id "app\web" it becomes /deploy/app/web/. unload
            // matches modules against this path.
            File originalLocation = new File(moduleDir.getParent(), id);
            moduleDescriptor.setOriginalLocation(originalLocation);

            // Send it to the queue

            this.queue.add(moduleDescriptor);

            // Directly start the processing of the module

            this.processQueue();
        }

        return true;
    }

    /**
     *
     * Unload a module from its directory.
     * @param moduleDir Directory containing the Module
     * @return True if the Module was unloaded, false otherwise
     * @throws ModuleException
     */
    private boolean unload(File moduleDir) throws ModuleException
    {
        this.logger.log(Level.INFO, "Unloading Module...");

        // Look into the registered existing Modules to find a module with this directory

        this.logger.log(Level.INFO, "Checking in the registered modules");

        // The loop works on a copy because destroying a module unregisters it, which removes it
        // from this.modules during the iteration.
        List<Module> modulesCpy = new ArrayList<Module>();
        modulesCpy.addAll(this.modules);

        int count = 0;
        
        for (Module module : modulesCpy)
            try
            {
                // Get the URI of the module

                String originalLocation = module.getDescriptor().getOriginalLocation().getCanonicalFile().toURI().toString();
                // Both paths end with "/" so that /deploy/app does not prefix-match
                // /deploy/application/.
                if (!originalLocation.endsWith("/"))
                    originalLocation += "/";

                // Canonical forms let relative paths and different spellings of the same directory
                // compare equal.
                String strModuleDir = moduleDir.getCanonicalFile().toURI().toString();
                if (!strModuleDir.endsWith("/"))
                    strModuleDir += "/";

                // Find a corresponding modules

                if (originalLocation.startsWith(strModuleDir))
                {
                    this.logger.log(Level.INFO, "Found a registered module");
                    // Every module located at or below the directory is destroyed, so unloading a
                    // parent directory removes all modules inside it.
                    this.destroyModule(module);
                    count++;
                }
            }
            catch (IOException ioe)
            {
                // Silent catch, there might be cases where the registered module does not have an original location
            }

        this.logger.log(Level.INFO, count + " module(s) unloaded");

        // Returning false means no registered module lives under that directory.
        return count > 0;
    }

    /**
     * Destroy a module.<br>
     * <br>
     * This will destroy the module and delete the module from the cache.<br>
     * The directories of the brother modules are deleted if one of them no longer exists.<br>
     * <br>
     * @param module The module to destroy
     */
    private void destroyModule(Module module)
    {
        // First find the brother modules

        List<Module> broModules = Arrays.asList(this.findBrotherModules(module.getDescriptor().getId()));

        this.logger.log(Level.INFO, "Destroying the module " + module.getDescriptor().getId() + "(" + broModules.size() + " brother(s))");

        // The brothers were collected before this call because destroying the module unregisters
        // it.
        if (module.destroy())
        {
            // Remove the Module from the cache

            String id = module.getDescriptor().getId();

            // Cut the id to have the parent id only

            int index;
            // The cache key is the group part of the id, e.g. "app\web" gives "app", which is the
            // directory name load looked up.
            if ((index = id.indexOf('\\')) != -1)
                id = id.substring(0, index);

            ModuleCache.getInstance().removeModule(id);
        }

        // Remove the directories if one of the original locations is gone

        boolean toDelete = false;
        // If any brother's original location is gone, the directories of all brothers are deleted;
        // if none is missing, nothing is deleted.
        for (Module mod : broModules)
            if (!mod.getDescriptor().getOriginalLocation().exists())
            {
                toDelete = true;
                break;
            }

        if (toDelete)
            for (Module mod : broModules)
            {
                FileUtils.deleteDirectory(mod.getDescriptor().getOriginalLocation());
            }
    }

    /**
     * Check if the module being unloaded.<br>
     * <br>
     * @param module Module to check
     * @return True if the Module is being unloaded, false otherwise.
     */
    public boolean isModuleUnloading(Module module)
    {
        // A module counts as unloading from its stopping event until its stopped event.
        return this.unloadingModules.contains(module);
    }

    /**
     * Check the Queue for a ModuleDescriptor ready to be Loaded.
     */
    private void processQueue()
    {
        this.logger.log(Level.INFO, "Processing the queue (size:" + this.queue.size() + ")");

        // Call the check queue

        ModuleDescriptor descriptor = this.queue.checkQueue();

        // Null means no queued descriptor is ready yet; the queue stays as it is.
        if (descriptor == null)
        {
            this.logger.log(Level.INFO, "No descriptor ready for loading");
            return;
        }

        this.logger.log(Level.INFO, "Preparing to load the module id: " + descriptor.getId());

        // Find the parent Module

        this.logger.log(Level.INFO, "Looking for the parent module");

        Module parentModule = null;
        try
        {
            // An unknown parent leaves the descriptor in the queue, so a later pass can load it
            // once the parent is registered.
            parentModule = this.findModule(descriptor.getParentId());
        }
        catch (ModuleException me)
        {
            // No parent module found, put a warning and leave.

            this.logger.log(Level.WARNING, "No parent found for " + descriptor.getId());
            return;
        }

        // Check if another module has the same id

        Module module = null;

        this.logger.log(Level.INFO, "Checking if the module is already registered");

        try
        {
            // A module already registered under this id is reused and restarted instead of being
            // created again.
            module = this.findModule(descriptor.getId());
        }
        catch (ModuleException me)
        {
            // No module, does not matter
        }

        // We did not find the current module, we create a new instance for this particular module

        if (module == null)
        {
            // We create a new Module

            this.logger.log(Level.INFO, "Creating the Module Instance");

            // The module is not registered here; registration happens in module_created.
            module = new Module(descriptor, this);
        }
        else
        {
            this.logger.log(Level.INFO, "Loading the existing registered Module");
        }

        // Set the parent module

        this.logger.log(Level.INFO, "Setting the parent module");

        module.setParent(parentModule);

        // Switch on the Module descriptors values

        if (descriptor.isAutomaticStartup())
        {
            // On success the descriptor is removed in module_started, which also processes the
            // queue again; only the failure branch removes it here.
            this.logger.log(Level.INFO, "Starting the module");
            // We have an automatic startup

            // We have a valid Parent, we start the module

            if (!module.start())
            {
                this.logger.log(Level.SEVERE, "The module failed to start");

                // Remove the module from the queue

                this.logger.log(Level.SEVERE, "Removing the faulty module from the queue");
                // Removing the failed descriptor before the recursive call keeps checkQueue from
                // returning it again.
                this.queue.remove(descriptor);

                // Try to see if other module can be loaded now

                this.processQueue();
            }
            else
            {
                this.logger.log(Level.INFO, "The module " + descriptor.getId() + " has started");
            }
        }
        else
        // We wait for a manual start
        {
            // A manual-start module stays created and registered but is never started here.
            this.logger.log(Level.INFO, "The module " + descriptor.getId() + " requires a manual start");
            // We do need to remove from the queue anyway

            // Remove the module from the queue

            this.queue.remove(descriptor);

            // We continue processing other modules

            this.processQueue();
        }
    }

    /************************
     * Module Listener
     ************************/

    /**
     * Module creation.<br>
     * <br>
     * When a Module is created, we register it into the container
     * and extract its binary zip package if it has one.
     */
    @Override
    public void module_created(Module module)
    {
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " created");
        this.logger.log(Level.INFO, "Registering the module");
        // The module is registered first, so it can be found as a parent even if the extraction
        // below fails.
        this.register(module);

        // Check if the module has Binary zip file

        this.logger.log(Level.INFO, "Checking if this module contains a binary zip package");

        // Only the first matching archive is extracted.
        ExtensionFileFilter fileFilter = new ExtensionFileFilter("bin.zip", false, true);
        File[] binFiles = module.getDescriptor().getDirectory().listFiles(fileFilter);

        // If we have a bin.zip file, we unzip in the Onyx Bin directory under the id of the module

        if (binFiles.length > 0)
        {
            this.logger.log(Level.INFO, "Extracting the binary zip package to the Onyx binary directory");

            try (ZipFile zip = new ZipFile(binFiles[0]))
            {
                // Build the folder name in the current working directory

                File rootBin = new File("./" + module.getDescriptor().getId());
                // The target directory is relative to the process working directory, not to the
                // module directory.
                rootBin.mkdir();

                Enumeration<? extends ZipEntry> e = zip.entries();
                while (e.hasMoreElements())
                {
                    // Entries whose canonical path is not strictly inside rootBin, such as "../x"
                    // or absolute names, are skipped without a message. The trailing separator
                    // also rejects siblings like "app2".
                    ZipEntry entry = e.nextElement();

                    // Skip entries that would be extracted outside of the module directory

                    if (!new File(rootBin, entry.getName()).getCanonicalPath().startsWith(rootBin.getCanonicalPath() + File.separator))
                        continue;

                    // We unzip the folder structure into the new directory

                    if (entry.isDirectory())
                        new File(rootBin, entry.getName()).mkdirs(); //$NON-NLS-1$
                    else
                    {
                        // Files are written over any existing file of the same name.
                        File file = new File(rootBin, entry.getName());

                        try (FileOutputStream fos = new FileOutputStream(file);
                                BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry)))
                        {
                            // Bytes are copied one at a time through the buffered stream.
                            int read;
                            while ((read = bis.read()) != -1)
                                fos.write(read);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any error stops the remaining entries, but the module stays registered.
                this.logger.log(Level.WARNING, "Error when extracting the binary zip package", e);
            }
        }
    }

    /**
     * Module in process of startup.<br>
     * <br>
     * This method will generate the file classpath allowing external program to
     * retrieve the classpath of the module (batch and shell files).
     *
     * @see Module#start()
     */
    @Override
    public void module_starting(Module module)
    {
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " starting");

        // Check if the module has Binary zip file

        ExtensionFileFilter fileFilter = new ExtensionFileFilter("bin.zip", false, true);
        // Classpath files are written only for modules that have a binary zip, into the same
        // directory that module_created extracted it to.
        File[] binFiles = module.getDescriptor().getDirectory().listFiles(fileFilter);

        // If we have a bin.zip file, we generate the classpath files in the directory named after the id of the module

        if (binFiles.length > 0)
            try
            {
                this.logger.log(Level.INFO, "Generating the classpath file for the module");

                // Get the URL of the class loader

                URL urls[] = module.getClassLoader().getURLs();

                // Build the folder name in the current working directory

                File rootBin = new File("./" + module.getDescriptor().getId());
                // The target directory is relative to the working directory, as in module_created.
                rootBin.mkdir();

                // Batch file with the classpath

                File fileBat = new File(rootBin, "classpath.bat"); //$NON-NLS-1$
                // writeBytes keeps only the low eight bits of each char, so the output is exact
                // only for ASCII text.
                DataOutputStream dosBat = new DataOutputStream(new FileOutputStream(fileBat));

                dosBat.writeBytes("@echo off\r\n\r\n"); //$NON-NLS-1$
                dosBat.writeBytes("REM ##########################################################################\r\n"); //$NON-NLS-1$
                dosBat.writeBytes("REM File generated by Onyx to set up the classpath\r\n"); //$NON-NLS-1$
                dosBat.writeBytes("REM ##########################################################################\r\n\r\n\r\n"); //$NON-NLS-1$

                for (URL url : urls)
                {
                    // We only support file URL

                    String fullPath = url.toString();

                    // Cutting six characters drops "file:/": "file:/C:/lib/a.jar" becomes
                    // "C:/lib/a.jar". Entries that are not file URLs are left out.
                    if (fullPath.startsWith("file:/"))
                        dosBat.writeBytes("set CLASSPATH=%CLASSPATH%;\"" + url.toString().substring(6) + "\"\r\n");
                }

                dosBat.close();

                // Shellscript file with the classpath

                File fileSh = new File(rootBin, "classpath.sh"); //$NON-NLS-1$
                // The batch file uses CRLF line endings and the shell file uses LF.
                DataOutputStream dosSh = new DataOutputStream(new FileOutputStream(fileSh));

                dosSh.writeBytes("#!/bin/sh\n\n"); //$NON-NLS-1$
                dosSh.writeBytes("# #########################################################################\n"); //$NON-NLS-1$
                dosSh.writeBytes("# File generated by Onyx to set up the classpath\n"); //$NON-NLS-1$
                dosSh.writeBytes("# #########################################################################\n\n\n"); //$NON-NLS-1$

                for (URL url : urls)
                {
                    // We only support file URL

                    String fullPath = url.toString();

                    // The slash is added back for Unix paths: "file:/opt/lib/a.jar" becomes
                    // "/opt/lib/a.jar".
                    if (fullPath.startsWith("file:/"))
                        dosSh.writeBytes("CLASSPATH=$CLASSPATH:\"/" + url.toString().substring(6) + "\"\n");
                }

                // The variable is exported only once, after all entries have been appended.
                dosSh.writeBytes("export CLASSPATH\n"); //$NON-NLS-1$

                dosSh.close();
            }
            catch (Exception e)
            {
                this.logger.log(Level.WARNING, "Error when setting up the classpath", e);
            }
    }

    /**
     * Module stopping event.<br>
     * <br>
     * Stopping a Module stops all its started direct children.<br>
     * <br>
     * The Module is added into the unloading modules list, which can be checked
     * with {@link #isModuleUnloading(Module)}.<br>
     *
     * @see Module#stop()
     * @param module The module processing stop
     */
    @Override
    public void module_stopping(Module module)
    {
        // The module is marked as unloading before its children stop, so isModuleUnloading already
        // returns true for it while they stop.
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " stopping");

        // Stopping a Module means stopping all the Children

        this.unloadingModules.add(module);

        // Find all the children

        this.logger.log(Level.INFO, "Finding all the children");
        // Only direct children are stopped here; deeper levels are reached only if each child's
        // stop raises its own stopping event.
        List<Module> children = this.findChildrenModules(module, false);

        // Stop all the children

        this.logger.log(Level.INFO, "Stopping children module");
        for (Module child : children)
            if (child.isStarted())
            {
                // We add the child into the forcedModulesToUnload which allows to unload a children
                this.forcedModulesToUnload.add(child);
                // The child is marked before stop() so that its own stopping event finds it in
                // forcedModulesToUnload and puts its descriptor back in the queue.
                child.stop();
            }

        // If this module was forced to stop by its parent, we add its descriptor to the queue so it can be processed again

        if (this.forcedModulesToUnload.contains(module))
        {
            // Re-queuing lets the child start again when its parent is loaded later; a module
            // stopped directly is not re-queued.
            this.logger.log(Level.INFO, "Adding the module descriptor into the queue");
            // The module descriptor goes into the queue for processing
            this.queue.add(module.getDescriptor());
            this.forcedModulesToUnload.remove(module);
        }
    }

    /**
     * Module started.<br>
     * <br>
     * When a Module has started, its descriptor is removed from the queue and the Queue Processing is started again..
     *
     * @see Module#start()
     */
    @Override
    public void module_started(Module module)
    {
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " started");

        // Remove the module from the queue

        this.logger.log(Level.INFO, "Removing the module of the queue");
        // Its removal can make queued children ready, because they find this module as their
        // parent.
        this.queue.remove(module.getDescriptor());

        // Try to see if other module can be loaded now

        this.processQueue();
    }

    /**
     * Module stopped.<br>
     * <br>
     * Notify the Module Loader that the module has been stopped.
     *
     * @see Module#stop()
     */
    @Override
    public void module_stopped(Module module)
    {
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " stopped");

        // Check the Queue
        this.processQueue();

        // processQueue runs before these removals, so the module still counts as unloading during
        // that pass.
        this.forcedModulesToUnload.remove(module);
        this.unloadingModules.remove(module);
    }

    /**
     * Module destroyed.<br>
     * <br>
     * Remove the module from the applicative server.<br>
     * <br>
     * Item Removed:<br>
     * - Unregister from the Module Loader<br>
     * - Remove the ModuleDescriptor from the Queue<br>
     * - Remove the Binary files from Onyx directory<br>
     * <br>
     *
     * @see Module#destroy()
     */
    @Override
    public void module_destroyed(Module module)
    {
        this.logger.log(Level.INFO, "Event: Module " + module.getDescriptor().getId() + " destroyed");

        // Remove the ModuleDescriptor from the queue

        this.logger.log(Level.INFO, "Removing the module descriptor from the queue");
        // The descriptor is removed first so that later queue passes cannot start the destroyed
        // module again.
        this.queue.remove(module.getDescriptor());

        // Remove the module

        this.logger.log(Level.INFO, "Unregistering the module");
        this.unregister(module);

        // Check if the module has Binary zip file

        this.logger.log(Level.INFO, "Checking if this module contains a binary zip package");

        ExtensionFileFilter fileFilter = new ExtensionFileFilter("bin.zip", false, true);
        File[] binFiles = module.getDescriptor().getDirectory().listFiles(fileFilter);

        if (binFiles.length > 0)
        {
            // The delete covers both the extracted binaries and the classpath files written in
            // module_starting.
            this.logger.log(Level.INFO, "Deleting the binary zip package from the Onyx binary directory");

            // Build the folder name in the current working directory

            File rootBin = new File("./" + module.getDescriptor().getId());

            // Delete the directory completely

            FileUtils.deleteDirectory(rootBin);
        }

        // Log the remaining queue size

        this.logger.log(Level.INFO, "Check done");
        // The queue size is logged only.
        this.logger.log(Level.INFO, "Queue Size: " + this.queue.size());
    }
}
