package com.vallezo.jndi2.connector.client;

import com.vallezo.jndi2.connector.ServiceConnector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * @description Object representing a client connector for a service object
 */
public abstract class ServiceClientConnector extends ServiceConnector {

  protected static Logger logger = Logger
      .getLogger(ServiceClientConnector.class.getName());

  protected String url = null;
  protected String context = null;
  protected String[] credentials = null;
  
  public ServiceClientConnector(String url, String context, String[] credentials) {
    this.url = url;
    this.context = context;
    this.credentials = credentials;
  }
  
  /**
   * Get the service url connector
   * @return the url
   */
  public final String getURL() { return url ; }
  
  /**
   * Call a method (blocking) on a service identified by serviceID
   * @param serviceID the service id string (matching a service object name)
   * @param method the method to be called
   * @param params the call arguments
   */
  abstract public Object invoke(String serviceID, Method method, Object[] params) throws java.io.IOException ;

  /**
   * Get a simple class name for object targeted by serviceID
   * @param serviceID the serviceID 
   * @return the simple class name 
   * @throws IOException
   */
  abstract public String getSimpleClassName(String serviceID) throws IOException ;
  
  /**
   * Close client connector
   */
  abstract public void close() ;

  /**
   * Get the username for this client connection
   */
  public String getUsername() { if (credentials == null) return null ; return credentials[0] ; } 
  /**
   * Get the password for this client connection
   */
  public String getPassword() { if (credentials == null) return null ; return credentials[1] ; } 
  /**
   * Get the user context (empty if none)
   */
  public String getContext() { if (context == null) return "" ; return context ; } 

  
}
