package com.vallezo.jndi2.connector;

/**
 * @description Base representation of a service connector
 */
public abstract class ServiceConnector {
  
  /**
   * Get the connector type (rest/jmx/etc...) 
   */
  public abstract String getType() ;
 
}
