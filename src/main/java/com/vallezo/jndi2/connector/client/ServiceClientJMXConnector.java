package com.vallezo.jndi2.connector.client;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * @description A JMX client connector to a service object
 */
public class ServiceClientJMXConnector extends ServiceClientConnector {

  protected static Logger logger = Logger
      .getLogger(ServiceClientConnector.class.getName());

  protected javax.management.remote.JMXConnector connector = null;
  protected javax.management.MBeanServerConnection beanServerConnection = null;
  
  public ServiceClientJMXConnector(String serviceUrl, String context, String[] credentials) 
      throws java.net.ConnectException {
    super(serviceUrl, context, credentials) ;
    logger.log(Level.INFO, "Create a JMX client connector (" + serviceUrl + ")["+context+"]");
    try {

      javax.management.remote.JMXServiceURL url = new javax.management.remote.JMXServiceURL(
          getURL() + "/" + context);
      Hashtable<String, Object> env = null ;
      if (credentials != null && credentials.length > 1 
      		&& credentials[0] != null && credentials[1] != null)
      {
        env = new Hashtable<String, Object>() ;
        env.put("jmx.remote.credentials", credentials);
      }
      connector = javax.management.remote.JMXConnectorFactory.connect(url, env);
      beanServerConnection = connector.getMBeanServerConnection();

    } catch (Exception e) {
      throw new java.net.ConnectException("Cannnot connect the remote server: " + getURL() + "("
          + e.getMessage() + ")");
    } 
  }

  /**
   * Close client connector
   */
  public void close() {
    try {
      connector.close();
    } catch (Exception e) {
    }
  }

  /**
   * Get connector type
   * @see com.vallezo.jndi2.connector.ServiceConnector
   */
  public String getType() {
    return "jmx";
  }

  /**
   * Call a method (blocking) on a service MBean identified by serviceID
   * @param serviceID the service id string (matching a service object name)
   * @param method the method to be called
   * @param params the call arguments
   */
  public Object invoke(String serviceID, Method method, Object[] params) throws IOException {
    try {
      javax.management.ObjectName on = new javax.management.ObjectName(
          "Onyx:service=" + serviceID);

      Class<?>[] paramTypesClasses = method.getParameterTypes() ;
      String[] paramTypes = new String[paramTypesClasses.length];
      for (int i=0; i<paramTypesClasses.length; i++)
        paramTypes[i] = paramTypesClasses[i].getName() ;
      return beanServerConnection.invoke(on, method.getName(), params, paramTypes);
    } catch (Exception e) {
        throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Get a simple class name for object targeted by serviceID
   * @param serviceID the serviceID 
   * @return the simple class name 
   * @throws IOException
   */
  public String getSimpleClassName(String serviceID) throws IOException {
    String classname = "";
    try {
      Object ret = beanServerConnection.getAttribute(new ObjectName(
          "Onyx:service=" + serviceID), "classname");
      if (ret == null)
        throw new IllegalArgumentException("No 'classname' attribute on the service object");
      classname = ret.toString();
      int dot = classname.lastIndexOf(".");
      if (dot != -1)
        classname = classname.substring(dot + 1);
      int inner = classname.lastIndexOf("$");
      if (inner != -1)
        classname = classname.substring(inner + 1);
      return classname;
    } catch (Exception e) {
      throw new IOException("Could not get the simple class name " + e.getMessage(), e);
    }
  }

}
