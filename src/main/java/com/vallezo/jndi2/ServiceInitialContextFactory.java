package com.vallezo.jndi2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The {@link InitialContextFactory} for the service context.
 * It is responsible to:
 * <li> Create a local or a remote context depending on the provider URL
 * <li> Pass the user and the credentials to the remote context
 */
public class ServiceInitialContextFactory implements InitialContextFactory {

   /** The logger. */
   protected static Logger logger = Logger.getLogger(ServiceInitialContextFactory.class.getName());

   /**
    * Default constructor.
    */
   public ServiceInitialContextFactory() {
      logger.log(Level.INFO, "Creating the Initial Context Factory");
   }

   /* (non-Javadoc)
    * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
    */
   public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
      Context context = null;
      // The provider URL alone decides between a local and a remote context.
      Object providerUrl = environment.get(Context.PROVIDER_URL);
      boolean local = false;
      // A missing URL, one without a scheme, or one that does not parse (e.g. "comp/env") selects
      // local. Only a parseable URL with a scheme goes remote.
      try {
         // Has a provider URL been specified ?
         if (providerUrl == null) {
            // No, assume local uri
            local = true;
         } else {
            // Yes, create the uri
            URI uri = new URI(providerUrl.toString());
            // Has a scheme been specified ?
            if ((uri.getScheme() == null) || (uri.getScheme().length() == 0)) {
               // No, assume local uri
               local = true;
            }
         }
      } catch (URISyntaxException use) {
         // No, assume local uri (ex: "comp/env")
         local = true;
      }
      // Local contexts all share one static context, so the environment copied below adds to the
      // environment every local context sees.
      if (local == true) {
         logger.log(Level.INFO, "Creating a local Initial Context");
         // Create the context
         context = new ServiceInitialContext();
         // Copy environment properties
         Enumeration<?> e = environment.keys();
         while (e.hasMoreElements()) {
            Object obj = e.nextElement();
            // Keys are stored by their string form.
            context.addToEnvironment(obj.toString(), environment.get(obj));
         }
         // Has a specific uri been specified ?
         if (providerUrl != null) {
            // Yes, so go to this end point
            context = (Context)context.lookup(providerUrl.toString());
         }
      } else {
         // Get the uri
         URI uri = null;
         try {
            // The same string already parsed above, so this catch only keeps the checked exception
            // handled.
            uri = new URI(environment.get(Context.PROVIDER_URL).toString());
         } catch (URISyntaxException e) {
            throw new NamingException("Error when creating the context uri (" + e.getMessage() + ")");
         }
         logger.log(Level.INFO, "Creating a remote Initial Context (" + uri + ")");
         // Get credentials
         String username = (String)environment.get(Context.SECURITY_PRINCIPAL);
         // Both values must be Strings or absent. Any other type fails here with a
         // ClassCastException.
         String password = (String)environment.get(Context.SECURITY_CREDENTIALS);
         context = new ServiceInitialContext(uri, username, password);
      }
      return(context);
   }
}
