package com.vallezo.jndi2;

import com.vallezo.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The Service Controller.
 * This class is responsible to set the root context from the JNDI 
 * context factory entry of the onyx properties.
 * The default value is com.vallezo.jndi2.ServiceInitialContextFactory.
 */
public class ServiceController implements Controller {

   /** The logger. */
   protected static Logger logger = Logger.getLogger(ServiceController.class.getName());

   /** Context factory property name. */
   private static final String PROP_CONTEXT_FACTORY = "context.factory";
   /** Default property value. */
   private static final String PROP_CONTEXT_FACTORY_DEFAULT_VALUE = "com.vallezo.jndi2.ServiceInitialContextFactory";
   
   /** The factory that is going to be instantiated by the service initiate context. */
   protected String factoryClassname = null;
   /** The initial context for the root. */
   protected InitialContext context = null;
   
   /**
    * Constructor, set the context factory with the "context.factory" name of the Service context properties file.
    * The default value is: com.vallezo.jndi2.ServiceInitialContextFactory
    * @see ServiceInitialContext
    */
   public ServiceController() {
      // Properties stay empty when the file is missing or unreadable, so the default factory
      // applies.
      Properties properties = new Properties();
      try {
         // The file is looked up at the classpath root through the loader of the runtime class.
         InputStream in = getClass().getClassLoader().getResourceAsStream("onyx.properties");
         if (in != null) {
            properties.load(in);
            in.close();
         } else {
            logger.log(Level.WARNING, "Could not load the onyx properties (loading default properties)");
         }
      } catch (IOException ioe) {
         logger.log(Level.WARNING, "Could not load the onyx properties (loading default properties)", ioe);
      }
      logger.log(Level.INFO, "Creating the Service Controller");
      // The default is used whenever the key is absent, so factoryClassname is never null.
      factoryClassname = properties.getProperty(PROP_CONTEXT_FACTORY, PROP_CONTEXT_FACTORY_DEFAULT_VALUE);
   }

   /* (non-Javadoc)
    * @see com.vallezo.Controller#startControl()
    */
   public void startControl() {
      // Initialize properties
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClassname);
      // Create initial context
      try {
         context = new InitialContext(env);
      } catch (NamingException e) {
         // On failure context keeps its earlier value, null if none was ever created, and
         // stopControl then has nothing to close.
         logger.log(Level.SEVERE, "Unable to create the Initial Context");
      }
   }

   /* (non-Javadoc)
    * @see com.vallezo.Controller#stopControl()
    */
   public void stopControl() {
      // Has initial context been created ?
      if (context != null) {
         // Close it
         logger.log(Level.INFO, "Closing the Initial Context");
         try {
            // context is not reset afterwards, so a second stopControl closes the same context
            // again.
            context.close();
         } catch (NamingException e) {
            logger.log(Level.WARNING, "Unable to close the Initial Context");
         }
      }
   }
}
