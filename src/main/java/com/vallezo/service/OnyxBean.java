package com.vallezo.service;

import java.util.Properties;

/**
 * The interface of the Onyx administration object (com.vallezo.OnyxBean) handed out by a
 * naming lookup of "Onyx".
 */
public interface OnyxBean {

	/**
	 * Return the Onyx properties.
	 * @return Properties
	 */
	public Properties getProperties();

	/**
	 * Return the key properties
	 * @return String[]
	 */
	public String[] getKeyProperties();

	/**
	 * Return the string value of the requested property.
	 * @param prop String
	 * @return String
	 */
	public String getProperty(String prop);

	/**
	 * Return the controller names
	 * @return String[]
	 */
	public String[] getControllers();
}
