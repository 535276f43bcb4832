/*
 * Base for server connectors that publish a JNDI context. It keeps the server context, the
 * configuration properties and a password manager built at construction. Starting, stopping and
 * the context listener callbacks are left to subclasses.
 */
package com.vallezo.jndi2.connector.server;

import com.vallezo.jndi2.ContextListener;
import com.vallezo.jndi2.PasswordManager;
import com.vallezo.jndi2.ServicePasswordManagerImpl;
import com.vallezo.jndi2.connector.ServiceConnector;

import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;

public abstract class ServiceServerConnector extends ServiceConnector implements ContextListener {

  /** The logger for this class. */
  protected static Logger logger = Logger.getLogger(ServiceServerConnector.class.getName());

  
  /** The server initial context. */
  protected Context context = null;
  /** The JNDI2 properties. */
  protected Properties properties = null;
  /** The password manager. */
  protected PasswordManager passwordmanager = null;
  
  public ServiceServerConnector(Context context, Properties properties) {
    super();
    this.context = context;
    this.properties = properties;
    // The password manager is always built here from the name "jndi.properties", not from the
    // properties argument, so subclasses find it already set.
    this.passwordmanager = new ServicePasswordManagerImpl("jndi.properties");
  }

  public Context getContext() {
    return context;
  }

  public PasswordManager getPasswordManager() {
    return passwordmanager;
  }

  public String getProperty(String name, String defaultValue) {
    // Returns defaultValue when the key is absent from the properties.
    return properties.getProperty(name, defaultValue);
  }

  public abstract void start();

  public abstract void stop();
}
