/*
 * Implements Context by passing every call to one encapsulated context chosen at construction. The
 * no-argument constructor uses a single ServiceLocalInitialContext kept in a static field, created
 * on first use with an empty name and shared by every instance built that way. The URI
 * constructors instead create a new ServiceRemoteInitialContext for each instance, with optional
 * username and password. Each Context method passes its arguments through unchanged and returns or
 * throws whatever the encapsulated context does, so behaviour depends only on which constructor
 * was used.
 */
package com.vallezo.jndi2;

import java.net.URI;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The service initial context.
 */
public class ServiceInitialContext implements Context {

   /** The logger. */
   protected static Logger logger = Logger.getLogger(ServiceInitialContext.class.getName());

   /** The local service. */
   protected static ServiceLocalInitialContext localInitialContext = null;
   /** The encapsulated context. */
   protected Context encapsulatedContext = null;
   
   /**
    * Access to the local context.
    * @throws NamingException
    */
   public ServiceInitialContext() throws NamingException {
      logger.log(Level.INFO, "Getting the local Initial context");
      // The local context is built only when the static field is still null, then reused, so every
      // instance made by this constructor wraps the same object.
      if (localInitialContext == null) {
         localInitialContext = new ServiceLocalInitialContext("");
      }
      encapsulatedContext = localInitialContext;
   }
   
   /**
    * Access to the context on the specific URI
    * @param uri the uri
    * @throws NamingException
    */
   public ServiceInitialContext(URI uri) throws NamingException {
      // Null username and password are passed on as they are, so the remote context receives no
      // credentials.
      this(uri, null, null);
   }
   
   /**
    * Access to the context on the specific URI with the credentials.
    * @param uri the uri
    * @param username the username
    * @param password the password
    * @throws NamingException
    */
   public ServiceInitialContext(URI uri, String username, String password) throws NamingException {
      logger.log(Level.INFO, "Getting the Initial context on " + uri);
      // Unlike the local case, nothing is cached here: each call builds its own remote context for
      // the given URI.
      encapsulatedContext = new ServiceRemoteInitialContext(uri, username, password);
   }

   @Override
   public Object addToEnvironment(String propName, Object propVal) throws NamingException {
      // For a local instance the change is made on the shared static context, so other local
      // instances, which delegate to the same object, see it too; the factory relies on this to
      // copy its environment entries in.
      return encapsulatedContext.addToEnvironment(propName, propVal);
   }

   @Override
   public void bind(Name name, Object obj) throws NamingException {
      encapsulatedContext.bind(name, obj);
   }

   @Override
   public void bind(String name, Object obj) throws NamingException {
      encapsulatedContext.bind(name, obj);
   }

   @Override
   public void close() throws NamingException {
      // Closing a local instance closes the shared context, yet the static field keeps pointing at
      // it, so later no-argument constructions reuse that closed object.
      encapsulatedContext.close();
   }

   @Override
   public Name composeName(Name name, Name prefix) throws NamingException {
      return encapsulatedContext.composeName(name, prefix);
   }

   @Override
   public String composeName(String name, String prefix) throws NamingException {
      return encapsulatedContext.composeName(name, prefix);
   }

   @Override
   public Context createSubcontext(Name name) throws NamingException {
      // The returned subcontext comes from the encapsulated context and is not wrapped in this
      // class.
      return encapsulatedContext.createSubcontext(name);
   }

   @Override
   public Context createSubcontext(String name) throws NamingException {
      return encapsulatedContext.createSubcontext(name);
   }

   @Override
   public void destroySubcontext(Name name) throws NamingException {
      encapsulatedContext.destroySubcontext(name);
   }

   @Override
   public void destroySubcontext(String name) throws NamingException {
      encapsulatedContext.destroySubcontext(name);
   }

   @Override
   public Hashtable<?, ?> getEnvironment() throws NamingException {
      // Returns whatever the encapsulated context reports, including entries added through any
      // other local instance.
      return encapsulatedContext.getEnvironment();
   }

   @Override
   public String getNameInNamespace() throws NamingException {
      return encapsulatedContext.getNameInNamespace();
   }

   @Override
   public NameParser getNameParser(Name name) throws NamingException {
      return encapsulatedContext.getNameParser(name);
   }

   @Override
   public NameParser getNameParser(String name) throws NamingException {
      return encapsulatedContext.getNameParser(name);
   }

   @Override
   public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
      return encapsulatedContext.list(name);
   }

   @Override
   public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
      return encapsulatedContext.list(name);
   }

   @Override
   public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
      return encapsulatedContext.listBindings(name);
   }

   @Override
   public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
      return encapsulatedContext.listBindings(name);
   }

   @Override
   public Object lookup(Name name) throws NamingException {
      return encapsulatedContext.lookup(name);
   }

   /**
    * The factory calls this with the provider URL as the name to move a new local context to that
    * end point, casting the result to Context.
    */
   @Override
   public Object lookup(String name) throws NamingException {
      return encapsulatedContext.lookup(name);
   }

   @Override
   public Object lookupLink(Name name) throws NamingException {
      return encapsulatedContext.lookupLink(name);
   }

   @Override
   public Object lookupLink(String name) throws NamingException {
      return encapsulatedContext.lookupLink(name);
   }

   @Override
   public void rebind(Name name, Object obj) throws NamingException {
      encapsulatedContext.rebind(name, obj);
   }

   @Override
   public void rebind(String name, Object obj) throws NamingException {
      // Replaces or creates a binding in the encapsulated context; for local instances that is the
      // one shared context.
      encapsulatedContext.rebind(name, obj);
   }

   @Override
   public Object removeFromEnvironment(String propName) throws NamingException {
      return encapsulatedContext.removeFromEnvironment(propName);
   }

   @Override
   public void rename(Name oldName, Name newName) throws NamingException {
      encapsulatedContext.rename(oldName, newName);
   }

   @Override
   public void rename(String oldName, String newName) throws NamingException {
      encapsulatedContext.rename(oldName, newName);
   }

   @Override
   public void unbind(Name name) throws NamingException {
      encapsulatedContext.unbind(name);
   }

   @Override
   public void unbind(String name) throws NamingException {
      // For local instances the binding is removed from the shared context, so the name disappears
      // for every other local instance as well.
      encapsulatedContext.unbind(name);
   }

}
