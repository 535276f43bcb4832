package com.vallezo.module.loader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The descriptor filter
 */
public class ModuleDescriptorFilter implements FilenameFilter {

    /** The name of the plugin descriptor filename */
    public static final String PLUGIN_DESCRIPTOR_FILENAME = "module.xml";
    
    /**
     * Override the accept method
     */
    public boolean accept(File dir, String name) {
        // The match ignores case, so Module.XML is accepted too. The directory argument is not
        // used.
        return name.toLowerCase().equals(PLUGIN_DESCRIPTOR_FILENAME);
    }
}
