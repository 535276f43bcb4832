/*
 * Holds four string constants, each naming one connector kind by a short lowercase key.
 */
package com.vallezo.jndi2;

/**
 * The Service context constants.
 * 
 */
public interface ServiceContextConstants {

   String CONNECTOR_REST = "rest";
   String CONNECTOR_JMX = "jmx";
   String CONNECTOR_SOAP = "soap";
   String CONNECTOR_XMLRPC = "xmlrpc";
   
}
