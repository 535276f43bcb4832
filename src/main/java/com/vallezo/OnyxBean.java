package com.vallezo;

import com.vallezo.main.Onyx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the JNDI Context Object that allow the administration of the Onyx
 * 
 */
public class OnyxBean {
	
    /**
     * Logger
     */
    protected static Logger logger = Logger.getLogger(OnyxBean.class.getName());

    /**
     * Onyx instance
     */
    protected static Onyx onyx = Onyx.getInstance();

    /**
     * Create this class
     */
    public OnyxBean ( ) {
    	// The constructor only logs, but loading this class runs Onyx.getInstance through the
    	// static field, so the first OnyxBean also builds the server.
    	logger.log(Level.INFO, "Creating the Onyx Bean");
    }
    
    /**
     * Return the Onyx properties.
     * @return Properties
     */
    public Properties getProperties ( ) {
    	return onyx.getProperties();
    }
    
    /**
     * Return the key properties
     * @return String[]
     */
    public String[] getKeyProperties ( ) {
    	Properties prop = onyx.getProperties();
    	// The array is sized before iteration, so keys come back in the Properties hash order, not
    	// sorted.
    	String[] props = new String[prop.size()];
    	int index = 0;
    	for (Iterator<Object> it = prop.keySet().iterator(); it.hasNext();) {
    		props[index++] = it.next().toString();	
		}
    	return props;
    }
    
    /**
     * Return the string value of the requested property.
     * @param prop String
	 * @return String
     */
    public String getProperty(String prop) {
    	// A missing property gives an empty string rather than null.
    	return onyx.getProperty(prop, "");
    }

    /**
     * Return the controller names
     * @return String[]
     */
    public String[] getControllers ( ) {
    	ArrayList<Controller> list = new ArrayList<>();
    	for (Iterator<Controller> it = onyx.getControllers(); it.hasNext();) {
    		list.add(it.next());
		}
    	String[] controllerNames = new String[list.size()];
    	int i = 0;
    	for (Controller controller : list) {
    		// Only the simple class name is kept, so controllers with the same simple name in
    		// different packages show up as duplicates.
    		controllerNames[i++] = controller.getClass().getSimpleName();
    	}
    	return controllerNames;
    }
}
