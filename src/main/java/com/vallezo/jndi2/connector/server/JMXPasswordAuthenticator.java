package com.vallezo.jndi2.connector.server;

import com.vallezo.jndi2.PasswordManager;

import java.rmi.server.RemoteServer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

/**
 * Simple password authenticator using an instance of
 * com.vallezo.jndi2.PasswordManager.
 * 
 */
public class JMXPasswordAuthenticator implements JMXAuthenticator {

	protected static Logger logger = Logger.getLogger(JMXPasswordAuthenticator.class.getName());

	public static final JMXPasswordAuthenticator NO_AUTHENTICATION = new JMXPasswordAuthenticator(null, null);

	/** the password manager used for user authentication. */
	private PasswordManager passwordmanager = null;
	/** the domain used for checking the credentials. */
	private String domain = null;

	public JMXPasswordAuthenticator(String domain, PasswordManager passwordmanager) {
		this.domain = domain;
		this.passwordmanager = passwordmanager;
	}

	/**
	 * Creates the credentials object. In this simple implementation, we
	 * consider the that credentials are are just an object string array of the
	 * username and the password.
	 * 
	 * @param aUsername
	 *            the username
	 * @param aPassword
	 *            the corresponding password
	 * @return an object string array containing the given username and password
	 */
	public static Object createCredentials(String aUsername, String aPassword) {
		return new String[] { aUsername, aPassword };
	}

	/**
	 * Called by JMX
	 * @param credentials the server credentials (need to be String[] object with the username at index 0 and the password at index 1).
	 * @return the authentication subject
	 */
	@Override
	public Subject authenticate(Object credentials) {
		try {
			// no authentication is required if no password manager is set
			if (passwordmanager == null) {
				return new Subject();
			}
			// if no credentials are provided, access is only granted to an anonymous domain.
			if (credentials == null) {
				// we still verify that the null credentials are corresponding
				// to an anonymous domain...
				if (passwordmanager.checkCredentials(this.domain, null, null)) {
					return new Subject();
				}
				throw new SecurityException("Credentials are required");
			}
			String[] credentialsArray = null;
			try {
				credentialsArray = (String[])credentials;
				if (passwordmanager.checkCredentials(this.domain, credentialsArray[0], credentialsArray[1])) {
					logger.log(Level.INFO, "User successfully authenticated");
					return new Subject();
				}
			}
			catch (Exception e) {
				throw new SecurityException("Problems with credentials object : " + e.getMessage());
			}
			throw new SecurityException("Invalid credentials [" + credentialsArray[0] + "]"); 
		}
		catch (SecurityException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				String clientId = RemoteServer.getClientHost();
				logger.log(Level.WARNING, "Refused unauthorized access for client "+clientId);
			}
			catch (Exception ex) {
			}
			throw e;
		}
	}


}
