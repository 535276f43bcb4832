package com.vallezo.jndi2;

import com.vallezo.jndi2.connector.client.ServiceClientConnector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * The Service invocation handler.
 * This class is responsible to invoke a method on the service contexts.
 */
public class ServiceInitialContextInvocationHandler implements InvocationHandler {

   /** The logger. */
   protected static Logger logger = Logger.getLogger(ServiceInitialContextInvocationHandler.class.getName());

   /** The encapsulated context. */
   protected Context context = null;
   /** The object name. */
   protected String objectName = null;
   
   /**
    * The Invocation Handler.
    * @param context the initial context
    * @param objectName the object name
    */
   public ServiceInitialContextInvocationHandler(Context context, String objectName) {
      // The handler holds only the context and the name. The target is resolved again on every
      // call.
      logger.log(Level.INFO, "Creating the InvocationHandler for " + objectName);
      this.context = context;
      this.objectName = objectName;
   }
   
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // For methods without parameters args is null, which Arrays.toString prints as "null".
      logger.log(Level.INFO, "Invoking method " + method + " " + Arrays.toString(args));
      // Which kind of Initial context is that ?
      if (context instanceof ServiceLocalInitialContext) {
         // Get the object
         Object obj = ((ServiceLocalInitialContext)context).getObject(objectName);
         // Loop on its methods
         for (Method m : obj.getClass().getMethods()) {
            // Find the correct method
            if ((m.getName().equals(method.getName())) && Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
               // The match is by name and parameter types among the public methods of the
               // object's class, inherited ones included.
               try {
                  return(m.invoke(obj, args));
               } catch (InvocationTargetException ite) {
                  // The caller gets what the method threw
                  throw ite.getCause();
               }
            }
         }
         // No public method has this name and these parameter types.
         throw new UnsupportedOperationException("Method not found");
      } else if (context instanceof ServiceRemoteInitialContext) {
         // Get the remote initial context
         ServiceRemoteInitialContext remoteInitialContext = (ServiceRemoteInitialContext)context;
         // Get the client connector
         ServiceClientConnector connector = remoteInitialContext.getConnector();
         // Invoke method on remote object
         return(connector.invoke(objectName, method, args));
      }
      // Reached for any context that is neither local nor remote.
      throw new UnsupportedOperationException("");
   }

}
