/*
 * Manages modules in a watched repository directory and keeps a cache of unpacked modules across
 * runs. startControl builds the DirectoryMonitor, the ModuleLoader and the temp loading directory,
 * loads ModuleCache, and deletes unpacked copies whose source has changed before it starts the
 * monitor. The monitor then calls fileChange. Directory events drive ModuleLoader and rewrite the
 * cache, while files go to handleFileInRootDirectory, which acts on each file according to its
 * extension. stopControl stops the monitor, saves the cache and stops every registered module.
 * fileChange relies on the fields that startControl sets up.
 */
package com.vallezo.module;

import com.vallezo.Controller;
import com.vallezo.module.classloader.OnyxClassLoader;
import com.vallezo.module.directorymonitor.DirectoryMonitor;
import com.vallezo.module.directorymonitor.FileChangeEvent;
import com.vallezo.module.directorymonitor.FileChangeEvent.EventType;
import com.vallezo.module.directorymonitor.FileChangeListener;
import com.vallezo.module.loader.Module;
import com.vallezo.module.loader.ModuleDescriptorFilter;
import com.vallezo.module.loader.ModuleLoader;
import com.vallezo.utils.FileUtils;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This controller is used by the ONYX system as the module manager. This
 * controller will manage the dynamic loading, unloading, and starting of a set
 * of module.
 */
public class ModuleController implements FileChangeListener, Controller {
    protected static Logger logger = Logger.getLogger(ModuleController.class.getName());
    private static final String PROP_DIRECTORY_MODULE = "module.directory";
    /**
     * Used when onyx.properties is missing or has no module.directory entry; it is relative to the
     * process working directory.
     */
    private static final String PROP_DIRECTORY_MODULE_DEFAULT_VALUE = "../modules";
    /**
     * 5 * 1000 = 5000, passed to DirectoryMonitor as its polling period.
     */
    private static final int DIRECTORY_MONITOR_PERIOD = 5 * 1000;
    public static final String TEMPORARY_DIRECTORY_NAME = "temp";
    protected String moduleRepository = null;
    /**
     * The "temp" folder inside the repository, where modules are unpacked and temp.dat is kept; it
     * stays null until startControl finds the repository.
     */
    protected File loadingDirectory = null;
    protected DirectoryMonitor directoryMonitor = null;
    protected ModuleLoader moduleLoader = null;
    /**
     * Stays false until the monitor has been started, so repeated startControl calls start it only
     * once.
     */
    private boolean started = false;

    public ModuleController() {
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("onyx.properties")) {
            // getResourceAsStream returns null for a missing resource, so a FileNotFoundException
            // is thrown to reach the same warning, and the defaults are used.
            if (in == null) throw new FileNotFoundException("onyx.properties");
            properties.load(in);
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Could not load the onyx properties (loading default properties)", ioe);
        }
        logger.log(Level.INFO, "Creating the Module Controller");

        logger.log(Level.INFO, "Ensuring the module directory is created");
        moduleRepository = properties.getProperty(PROP_DIRECTORY_MODULE, PROP_DIRECTORY_MODULE_DEFAULT_VALUE);
    }

    @Override
    public void fileChange(FileChangeEvent fileChangeEvent) {
        // Events about the temp directory itself are ignored, because the loader writes into it
        // and that activity must not be treated as a module change.
        if (fileChangeEvent.getFile().getAbsolutePath().equalsIgnoreCase(loadingDirectory.getAbsolutePath()))
            return;
        logger.log(Level.INFO, "Module Directory Event " + fileChangeEvent);
        // A deleted path no longer exists, so isFile() is false for it; deleted jars are picked
        // out by name so that they reach the class-path branch and not the module loader.
        boolean deletedJar = fileChangeEvent.getEventType() == EventType.FILE_DELETED && fileChangeEvent.getFile().getName().toLowerCase().endsWith(".jar");
        if (!fileChangeEvent.getFile().isFile() && !deletedJar) {
            logger.log(Level.INFO, "Module Directory Event Accepted");
            if (fileChangeEvent.getEventType() == EventType.FILE_ADDED) {
                moduleLoader.loadModule(fileChangeEvent.getFile());
            } else if (fileChangeEvent.getEventType() == EventType.FILE_DELETED) {
                logger.log(Level.INFO, "" + fileChangeEvent);
                moduleLoader.unloadModule(fileChangeEvent.getFile());
            } else if (fileChangeEvent.getEventType() == EventType.FILE_CHANGED) {
                moduleLoader.reloadModule(fileChangeEvent.getFile());
            }
            // After each directory event the whole list of registered modules is written back to
            // temp.dat, so the cache matches the loader's state.
            ModuleCache.getInstance().store(loadingDirectory, moduleLoader.getRegisteredModules());
        } else
            handleFileInRootDirectory(fileChangeEvent.getFile(), fileChangeEvent.getEventType());
    }
    public void handleFileInRootDirectory(File file, EventType actionType) {
        // Any event other than FILE_DELETED, FILE_CHANGED included, adds the jar's URL to the
        // class path.
        if (file.getName().toLowerCase().endsWith(".jar")) {
            logger.log(Level.WARNING, "Handling a Jar file");
            try {
                if (actionType == EventType.FILE_DELETED)
                    OnyxClassLoader.getInstance().removeURLToClassPath(file.toURI().toURL());
                else
                    OnyxClassLoader.getInstance().addURLToClassPath(file.toURI().toURL());
            } catch (MalformedURLException mue) {
                logger.log(
                    Level.WARNING,
                    "Error during conversion from file to URL",mue
                    );
            }
        } else if (file.getName().toLowerCase().endsWith(".txt") || file.getName().toLowerCase().endsWith(".log")) {
            // Only newly added text and log files are echoed; changes and deletions of them are
            // ignored.
            if (actionType == EventType.FILE_ADDED)
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line = "";
                    while ((line = reader.readLine()) != null)
                        logger.log(Level.INFO, "\"" + file.getName() + "\" " + line);
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Could not read the file " + file, ioe);
                }
        } else if (file.getName().toLowerCase().endsWith(".module.zip")) {
            if (actionType == EventType.FILE_ADDED)
                try {
                    logger.log(Level.INFO, "Module Zip detected");
                    logger.log(Level.INFO, "Creating module directory");

                    boolean moduleAlreadyExists = false;
                    // The module name is the part before the first '-', or before ".module.zip"
                    // when there is no dash: "chat-1.2.module.zip" and "chat.module.zip" both give
                    // "chat".
                    int index = file.getName().indexOf('-');
                    if (index == -1)
                        index = file.getName().indexOf(".module.zip");

                    Properties oldModuleDescriptor = new Properties();
                    String name = file.getName().substring(0, index);
                    File moduleDir = new File(file.getParentFile(), name);
                    // When the module folder already exists, this is an update. Keys describing
                    // the package are removed from the old descriptor, so the new zip's values win
                    // for those keys, while every other key is kept as a user setting. The old
                    // folder is then deleted.
                    if (moduleAlreadyExists = moduleDir.exists()) {
                        logger.log(Level.INFO, name + " module already present in the module directory");
                        logger.log(Level.INFO, "Updating " + name);

                        try {
                            FileInputStream fis = new FileInputStream(new File(moduleDir, ModuleDescriptorFilter.PLUGIN_DESCRIPTOR_FILENAME));
                            oldModuleDescriptor.loadFromXML(fis);
                            fis.close();

                            oldModuleDescriptor.remove("type");
                            oldModuleDescriptor.remove("description");
                            oldModuleDescriptor.remove("register");
                            oldModuleDescriptor.remove("entry-point");
                            oldModuleDescriptor.remove("provider-url");
                            oldModuleDescriptor.remove("version");
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "Could not read the descriptor of the module " + name, e);
                        }

                        FileUtils.deleteDirectory(moduleDir);
                    }
                    moduleDir.mkdir();
                    logger.log(Level.INFO, name + " module directory created");

                    logger.log(Level.INFO, "Extracting...");
                    ZipFile zipFile = new ZipFile(file);

                    Enumeration<?> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        // skip entries that would end up outside the module directory
                        if (!new File(moduleDir, entry.getName()).getCanonicalPath()
                                .startsWith(moduleDir.getCanonicalPath() + File.separator))
                            continue;
                        if (entry.isDirectory()) {
                            new File(moduleDir, entry.getName()).mkdir();
                        } else {
                            File entryFile = new File(moduleDir, entry.getName());
                            // Parent folders are created because zip entries for files may come
                            // without entries for their directories.
                            entryFile.getParentFile().mkdirs();
                            try (BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
                                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(entryFile))) {
                                int read;
                                // Copies one byte at a time through the buffered streams until
                                // read returns -1.
                                while ((read = input.read()) != -1)
                                    output.write(read);
                            }

                            // Applies to every extracted file named like the descriptor, at any
                            // depth. The remaining old keys are put over the new descriptor, which
                            // is then rewritten in place.
                            if (moduleAlreadyExists && entryFile.getName().equals(ModuleDescriptorFilter.PLUGIN_DESCRIPTOR_FILENAME)) {
                                Properties newModuleDescriptor = new Properties();

                                try {
                                    FileInputStream fis = new FileInputStream(entryFile);
                                    newModuleDescriptor.loadFromXML(fis);
                                    fis.close();

                                    Iterator<Object> it = oldModuleDescriptor.keySet().iterator();
                                    while (it.hasNext()) {
                                        Object key = it.next();
                                        Object value = oldModuleDescriptor.get(key);

                                        newModuleDescriptor.put(key, value);
                                    }

                                    FileOutputStream fos = new FileOutputStream(entryFile);
                                    newModuleDescriptor.storeToXML(fos, "");
                                    fos.close();
                                } catch (Exception e) {
                                    logger.log(Level.WARNING, "Could not keep the settings of the module " + name, e);
                                }
                            }
                        }
                    }
                    zipFile.close();

                    // The zip is deleted only after a successful extraction; an IOException leaves
                    // it in place.
                    file.delete();
                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, "Could not extract the zip module");
                }
        } else if (file.getName().toLowerCase().endsWith(".sh") || file.getName().toLowerCase().endsWith(".bat")) {
            if (actionType == EventType.FILE_ADDED) {
                // A .bat file runs only when os.name contains "WINDOWS", and a .sh file only when
                // it does not; any other case is logged as unsupported.
                if (file.getName().toLowerCase().endsWith(".bat") && System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1
                    || file.getName().toLowerCase().endsWith(".sh")
                    && System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == -1) {
                    ProcessBuilder pb = new ProcessBuilder(file.getAbsolutePath()).redirectErrorStream(true);
                    // The script's working directory is the parent of the temp folder, which is
                    // the module repository.
                    pb.directory(loadingDirectory.getParentFile().getAbsoluteFile());

                    try {
                        Process p = pb.start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line;
                        // Standard error is merged into this stream, so every output line is
                        // logged, and the loop ends when the script closes its output.
                        while ((line = reader.readLine()) != null)
                            logger.log(Level.INFO, "\"" + file.getName() + "\" " + line);
                        reader.close();
                    } catch (IOException ioe) {
                        logger.log(Level.SEVERE, "An error occurred when executing a script", ioe);
                    }
                } else
                    logger.log(Level.SEVERE, "The script " + file.getName() + " cannot be run on this OS");
            }
        } else if (!file.getName().toLowerCase().endsWith(".xml")) {
            // Files with any other extension are opened by the desktop's default application; .xml
            // files are skipped without a message, and failures such as a headless environment are
            // only logged.
            logger.log(Level.SEVERE, "Onyx doesnt handle this type of file, OS going to handle \"" + file.getName() + "\"");
            try {
                Desktop desktop = Desktop.getDesktop();
                desktop.open(file.getCanonicalFile());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unknown type of file (" + file.getName() + ")", e);
            }

        }

    }
    public void startControl() {
        File moduleRepositoryFile = new File(moduleRepository);
        // If the repository is missing, directoryMonitor stays null, so the monitor is never
        // started and no events arrive.
        if (moduleRepositoryFile.exists() && moduleRepositoryFile.isDirectory()) {
            directoryMonitor = new DirectoryMonitor(moduleRepository, DIRECTORY_MONITOR_PERIOD);
            loadingDirectory = new File(moduleRepository, TEMPORARY_DIRECTORY_NAME);
            if (!loadingDirectory.exists())
                loadingDirectory.mkdirs();

            OnyxClassLoader onyxClassLoader = OnyxClassLoader.getInstance();
            // Jars already in the repository are put on the class path before any module is
            // loaded.
            onyxClassLoader.scanDirectory(moduleRepositoryFile, false);
            moduleLoader = new ModuleLoader();

            // The temp folder is excluded and the listener registered before startMonitor is
            // called below, so the first scan already reports to this controller.
            directoryMonitor.excludeDirectory(loadingDirectory);
            directoryMonitor.addFileChangeListener(this);

            // Dealing with the temp directory
            logger.log(Level.INFO, "Cleaning the temp directory");

            ModuleCache cache = ModuleCache.getInstance();
            // The cache must be loaded before the comparison below; without temp.dat, nothing is
            // kept and every unpacked copy is deleted.
            cache.load(loadingDirectory);

            File[] files = moduleRepositoryFile.listFiles();
            ArrayList<String> modulesToKeep = new ArrayList<String>();
            for (File f : files) {
                if (f.isDirectory()) {
                    if (cache.isInCache(f.getName())) {
                        long cacheLastModified = cache.getModuleLastModified(f.getName());
                        long lastModified = DirectoryMonitor.calculateLastModified(f);
                        // A folder is kept only if its current time equals the cached one. For
                        // example, a cached 1234 and a current 1300 removes the module from the
                        // cache, so its unpacked copy is deleted below.
                        if (lastModified == cacheLastModified)
                            modulesToKeep.add(cache.getModulePath(f.getName()));
                        else
                            cache.removeModule(f.getName());
                    }
                }
            }

            files = loadingDirectory.listFiles();
            // delete the loaded modules that were modified or are not in the cache
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory())
                        try {
                            // modulesToKeep holds canonical installed paths taken from temp.dat,
                            // so each folder is compared by its canonical path; if the path cannot
                            // be resolved, the folder is deleted.
                            if (!modulesToKeep.contains(f.getCanonicalPath()))
                                FileUtils.deleteDirectory(f);
                        } catch (Exception e) {
                            FileUtils.deleteDirectory(f);
                        }
                    else if (!f.getName().equals(ModuleCache.TEMPORARY_FILENAME))
                        f.delete();
                }
            }
            logger.log(Level.INFO, "Temp directory cleaned");
        } else {
            logger.log(Level.SEVERE, "The module directory does not exist");
            logger.log(Level.SEVERE, "ModuleController failed to initialize");
        }

        if (!started) {
            if (directoryMonitor != null) {
                directoryMonitor.startMonitor();
                started = true;

                logger.log(Level.INFO, "Module Controller started");
            }
        }
    }


    public void stopControl() {
        if (directoryMonitor != null) {
            logger.log(Level.INFO, "Module Controller Stopping");

            // The monitor is stopped first, so no file event changes the loader while the cache is
            // saved and the modules are stopped.
            directoryMonitor.stopMonitor();

            List<Module> moduleList = new ArrayList<Module>();
            // Saving and stopping both work on a copy of the list, so the loop is unaffected if
            // the loader's list changes while modules stop.
            moduleList.addAll(moduleLoader.getRegisteredModules());

            ModuleCache.getInstance().store(loadingDirectory, moduleList);
            for (Module module : moduleList)
                module.stop();

        }

        // Resetting the flag lets a later startControl call start a new monitor.
        started = false;
    }

}
