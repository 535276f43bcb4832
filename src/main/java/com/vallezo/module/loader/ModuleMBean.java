package com.vallezo.module.loader;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JMX MBean definition for a Module.<br>
 * <br>
 * This is a Wrapper for the Module Object.<br>
 * <br>
 */
public class ModuleMBean
{
    /**
     * Logger.
     */
    protected static Logger logger = Logger.getLogger(ModuleMBean.class.getName());

    /**
     * Reference to the Module.<br>
     * <br>
     */
    protected Module module = null;
    
    /**
     * Module Bean Constructor.<br>
     * <br>
     * 
     * @param module The Module to wrap.
     */
    public ModuleMBean(Module module)
    {
        this.logger.log(Level.INFO, "Creating the Module Bean Wrapper");
        // The wrapper keeps only this reference and has no state of its own; every call acts on
        // the live Module.
        this.module = module;
    }
    
    /**
     * Function to expose to JMX.<br>
     * <br>
     * Start the Module.<br>
     * <br>
     * 
     * @return True if the Module was started, false otherwise.
     * @see Module#start()
     */
    public boolean start()
    {
        // The call goes straight to the Module with no checks of its own. A null module fails here
        // with a NullPointerException.
        return this.module.start();
    }

    /**
     * Function to expose to JMX.<br>
     * <br>
     * Stop the Module.<br>
     * <br>
     * 
     * @return True if the Module was stopped
     * @see Module#stop()
     */
    public boolean stop()
    {
        return this.module.stop();
    }

    /**
     * Function to expose to JMX.<br>
     * <br>
     * Return the Properties associated to this Module.<br>
     * <br>
     * 
     * @return The Properties associated to this Module.
     * @see Module#getProperties()
     */
    public Properties getProperties()
    {
        // The Module's own Properties object is returned, so changes made through JMX reach the
        // Module.
        return this.module.getProperties();
    }

    /**
     * Function to expose to JMX.<br>
     * <br>
     * Check if the module is started or not.<br>
     * <br>
     * 
     * @return True if the Module is started, false otherwise.
     */
    public boolean isStarted()
    {
        return this.module.isStarted();
    }
}
