package com.vallezo.jndi2;

import com.vallezo.module.classloader.ModuleClassLoader;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The Service context class.
 */
public abstract class ServiceContext implements Context {

   /** The logger. */
   protected static Logger logger = Logger.getLogger(ServiceContext.class.getName());

   /**
    * Default constructor.
    * @throws NamingException
    */
   public ServiceContext() throws NamingException {
   }

   /**
    * Return the good context classloader.
    * @return the context classloader
    */
   protected ClassLoader getContextClassLoader() {
      // Get current context classloader
      ClassLoader contextClassloader = Thread.currentThread().getContextClassLoader();
      // Is current thread the dispatch event thread  ?
      if (EventQueue.isDispatchThread()) {
         // Give a warning
         logger.log(Level.INFO, "Warning: This is the dispatch event thread");
         // On the event dispatch thread the context class loader is not the caller's own, so the
         // loader is taken from the first caller class found on the stack.
         logger.log(Level.INFO, "The thread context classloader cannot be trusted");
         // Get current stacktrace
         StackTraceElement[] elmts = Thread.currentThread().getStackTrace();
         // An empty name means no caller class was found. The prefix "java" also covers "javax",
         // and "com.vallezo.jndi" also covers this package.
         String classname = "";
         // Loop on stacktrace elements
         for (StackTraceElement elmt : elmts) {
            // Get class name
            String name = elmt.getClassName();
            // Try to find a class outside of com.vallezo.jndi, javax and java
            if ((!name.startsWith("com.vallezo.jndi")) && (!name.startsWith("javax")) && (!name.startsWith("java"))) {
               // OK found
               classname = name;
               // Break loop
               break;
            }
         }
         // Has class name been found ?
         if (classname.length() != 0) {
            // Yes, get classloaders
            ClassLoader[] cls = ModuleClassLoader.getClassLoaders();
            // Init vars
            int i = 0;
            // i is declared outside the loop so that cls[i] still names the matching loader after
            // the break. Without a match i ends at -1, so the flag decides instead.
            boolean found = false;
            // Loop on classloaders
            for (i=cls.length-1; i>=0; i--) {
               // The search runs from the last loader to the first, so the last loader able to
               // load the class wins. Passing false loads the class without running its static
               // initialisers.
               try {
                  // Load class with current classloader
                  Class.forName(classname, false, cls[i]);
                  // Class has been found
                  found = true;
                  // Any exception from Class.forName just moves on to the next loader.
                  break;
               } catch (Exception e) {
               }
            }
            // Has classloader been found ?
            if (found == true) {
               // Yes
               contextClassloader = cls[i];
               // Only reached with a match, so the loader found replaces the thread's context
               // class loader for this call only.
               logger.log(Level.INFO, "Using " + classname + " classloader: " + contextClassloader);
            } else {
               // No
               logger.log(Level.SEVERE, "No classloader found");
            }
         } else {
            // Unable to get the classname to search for a classloader
            logger.log(Level.SEVERE, "No classname found for classloader search");
         }
      }
      // Return context classloader
      return(contextClassloader);
   }
}
