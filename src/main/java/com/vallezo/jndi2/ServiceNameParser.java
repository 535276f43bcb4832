package com.vallezo.jndi2;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * This class implements the NameParser interface for the common Context implementation.
 * The properties to specify Service's names are sorted left to right separated by the 
 * '/' character. The names are case sensitive and the blank/space are trimmed.
 */
public class ServiceNameParser
	implements NameParser {


	/** The default logger */
	protected static Logger logger = Logger.getLogger(ServiceNameParser.class.getName());

	/** The service name syntax */
	private static Properties serviceNameSyntax = new Properties();
	static {
		serviceNameSyntax.put("jndi.syntax.direction", "left_to_right");
		serviceNameSyntax.put("jndi.syntax.separator", "/");
		serviceNameSyntax.put("jndi.syntax.ignorecase", "false");
		serviceNameSyntax.put("jndi.syntax.trimblanks", "true");
	}
	/**
	 * Default constructor
	 */
	public ServiceNameParser() {
		logger.log(Level.INFO, "Creating the Service Name Parser " + serviceNameSyntax);
	}
	
	/**
	 * @see javax.naming.NameParser#parse(java.lang.String)
	 */
	public Name parse(String name) 
		throws NamingException {
		return new CompoundName(name, serviceNameSyntax);
	}
	
	/**
	 * Returns the name of the specified compound name
	 * @param name Compound name
	 * @return The toString of this compound name
	 * @throws NamingException
	 */
	public String toString(Name name)
		throws NamingException {
		String toString = "";
		for (int i=0 ; i< name.size() ; i++ ) {
			if (toString.length() != 0) {
				toString += serviceNameSyntax.get("jndi.syntax.separator");
			}
			toString += name.get(i);
		}
		return toString;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		return getClass().getName().
			equals(obj.getClass().getName());
	}
		
}
