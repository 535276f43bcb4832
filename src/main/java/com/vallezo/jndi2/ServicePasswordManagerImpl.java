package com.vallezo.jndi2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * This class reads and maintains a properties file and
 * authenticates the access to the module. The default implementation does
 * not provide role based control.
 * <BR>
 * This class stores MD5 based passwords. If the stored password begins with a
 * three letter algorithm name followed by ":" then it validates against that
 * digest algorithm instead of plain text comparison.
 */
public class ServicePasswordManagerImpl
		implements PasswordManager {

	/** The logger */
	protected static Logger logger = Logger.getLogger(ServicePasswordManagerImpl.class.getName());
	
	/** The filename to use for the datastore */
	protected String filename= null;

	/** The properties to use for the datastore */
	protected Properties properties = null;
	
	/** The loaded credentials in memory */
	protected Map<String, String[]> credentials = null;

	/**
	 * Constructor for a JNDI2 password manager implementation. This method loads the credentials from the
	 * given resource and creates the root service if it does not exist.
	 * @param filename The filename to use
	 */
	public ServicePasswordManagerImpl(String filename) {
		logger.log(Level.INFO, "Creating the Service Password Manager using " + filename);
		
		this.filename = filename;
		
		properties = new Properties();
		
		credentials = new Hashtable<String, String[]>();

		// Loading the properties from the filesystem
		logger.log(Level.INFO, "Loading properties from the filesystem");
		try (InputStream input = getClass().getClassLoader().getResourceAsStream(filename)) {
			if (input == null) {
				throw new IOException("Property file does not exist");
			}
			properties.load(input);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to load the password properties"); 
		}
		
		// Converting the properties in memory
		logger.log(Level.INFO, "Loading properties into the datastructure");
		Iterator<Object> it = properties.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			String [] items = key.split("\\.");
			if (items[0].equals("service")) {
				if (items[items.length-1].equals("username")) {
					String context = "";
					for (int i=1 ; i<(items.length-1) ; i++) {
						if (context.length() != 0) {
							context += "/";
						}
						context += items[i];
					}
					if (context.length() == 0) {
						context = "root";
					}
					String [] credential = credentials.get(context);
					if (credential == null) {
						credential = new String[2];
						credentials.put(context, credential);
					}
					credential[0] = properties.getProperty(key, "");
				} else if (items[items.length-1].equals("password")) {
					String context = "";
					for (int i=1 ; i<(items.length-1) ; i++) {
						if (context.length() != 0) {
							context += "/";
						}
						context += items[i];
					}					
					if (context.length() == 0) {
						context = "root";
					}
					String [] credential = credentials.get(context);
					if (credential == null) {
						credential = new String[2];
						credentials.put(context, credential);
					}
					credential[1] = properties.getProperty(key, "");
				}
			}
		}
		
		logger.log(Level.INFO, "Ensuring the root control access is set");
		// Ensuring the root control access is set
		if (credentials.get("root") == null) {
			addSecureService("root", "admin", "admin");
		}
	}
	
	/**
	 * @see com.vallezo.jndi2.PasswordManager#getAccessLogins(String)
	 */
	public String[] getAccessLogins(String context) {
		if (context == null || context.length() == 0) {
			context = "root";
		}		
		
		ServiceNameParser parser = new ServiceNameParser();
		
		Vector<String> logins = new Vector<String>();
		
		try {
			Name name = null;
			do {
				name = (name == null) ? parser.parse(context)
									  : name.getPrefix(name.size()-1);
				String [] credential = (name.size() == 0) ? credentials.get("root")
				                                          : credentials.get(parser.toString(name));
				
				if (credential != null && credential[0] != null && 
					!logins.contains(credential[0])) {
					logins.add(credential[0]);
				}
				
			} while (name.size() != 0);
		} catch (NamingException ne) {
			logger.log(Level.WARNING, "Unexpected Error when getting the access logins", ne);
			return new String[0];
		}
		
		String [] arrayLogins = new String[logins.size()];
		logins.copyInto(arrayLogins);
		
		return arrayLogins;
	}
	
	/**
	 * Checks the user credentials against a specific context. Both the password and
	 * the username must match.
	 * @param context The user context
	 * @param username The user name
	 * @param password The user password
	 */
	public boolean checkCredentials(String context, String username, String password) {
		logger.log(Level.INFO, "Checking credential access to " + context);

		if (context == null || context.length() == 0) {
			context = "root";
		}		
		
		ServiceNameParser parser = new ServiceNameParser();
		
		try {
			Name name = null;
			ArrayList<String[]> dbCredentials = new ArrayList<String[]>();
			do {
				name = (name == null) ? parser.parse(context)
									  : name.getPrefix(name.size()-1);
				
				String [] credential = (name.size() == 0) ? credentials.get("root")
				                                          : credentials.get(parser.toString(name));
				dbCredentials.add(credential);
			} while (name.size() != 0);
			
			logger.log(Level.INFO, dbCredentials.size() + " credential control access found");
			logger.log(Level.INFO, "Looking for a username match");
			
			for (String[] credential : dbCredentials) {
				if (credential == null) {
					continue;
				}
				if (credential[0].equals("public")) {
					logger.log(Level.INFO, "Public access!");
					return true;
				}
				if (credential[0].equals(username) && credential[1] != null) {
					String encodedPassword = password;
					String jndiPassword = credential[1];
					
					if (credential[1].indexOf(":") == 3) {
						String algo = credential[1].substring(0, 3);
						try {
							encodedPassword = getEncodedPassword(password, algo);
						} catch (NoSuchAlgorithmException nsae) {
						}
						jndiPassword = credential[1].substring(4);
					}
						
					logger.log(Level.INFO, "Comparing passwords");
					if (encodedPassword != null && 
						MessageDigest.isEqual(encodedPassword.getBytes(), jndiPassword.getBytes())) {
						return true;
					}
				}
			}
		} catch (NamingException ne) {
			logger.log(Level.WARNING, "Unexpected Error when checking credentials", ne);
		}
		return false;
	}

	/**
	 * @see com.vallezo.jndi2.PasswordManager#getContexts()
	 */
	public String[] getContexts() {
		String [] contexts = new String[credentials.size()];
		int index = 0;
		Iterator<String> it = credentials.keySet().iterator();
		while (it.hasNext()) {
			contexts[index++] = it.next();
		}
		return contexts;
	}

	/**
	 * Get the encoded password
	 * @param clearTextPassword The clear text password
	 * @param algo The digest algorithm
	 * @return The upper case hexadecimal digest of the password
	 */
	private String getEncodedPassword(String clearTextPassword, String algo) throws NoSuchAlgorithmException {
		char[] kHexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

		MessageDigest md = MessageDigest.getInstance(algo);
		md.update(clearTextPassword.getBytes());
		byte[] buffer = md.digest();

		StringBuilder hexString = new StringBuilder(2 * buffer.length);
		for (int i = 0; i < buffer.length; i++) {
			char highNibble = kHexChars[(buffer[i] & 0xf0) >> 4];
			char lowNibble = kHexChars[buffer[i] & 0x0f];
			hexString.append(highNibble);
			hexString.append(lowNibble);
		}
		
		return hexString.toString();
	}
	
	/**
	 * Adds a secure service for the given context and stores it in the properties file.
	 * The password is stored MD5 encoded.
	 * @param context The context
	 * @param username The user name
	 * @param password The clear text password
	 */
	public void addSecureService(String context, String username, String password) {

		if (context == null || username == null) {
			throw new IllegalArgumentException("Null arguments");
		}
		
		if (new File(filename).exists() && !new File(filename).canWrite()) {
			logger.log(Level.WARNING, "JNDI filename cannot be written");
			return;
		}
		
		logger.log(Level.INFO, "Adding a secure service to the Password Manager (" + context + ")");

		String iniContext = context.replace('/', '.');
		
		if (password != null) {
			try {
				password = "MD5:" + getEncodedPassword(password, "MD5");
			} catch (NoSuchAlgorithmException nsae) {
			}
			properties.setProperty("service." + iniContext + ".password", password);
		}

		properties.setProperty("service." + iniContext + ".username", username);
		
		credentials.put(context, new String[] { username, password });
		
		save();
	}

	/**
	 * Removes the secure service of the given context and stores the change in the properties file.
	 * @param context The context
	 */
	public void removeSecureService(String context) {
		if (context == null) {
			throw new IllegalArgumentException("Null arguments");
		}

		if (new File(filename).exists() && !new File(filename).canWrite()) {
			logger.log(Level.WARNING, "JNDI filename cannot be written");
			return;
		}
		
		logger.log(Level.INFO, "Removing a secure service to the Password Manager");

		String iniContext = context.replace('/', '.');
		
		properties.remove("service." + iniContext + ".username");
		properties.remove("service." + iniContext + ".password");
		
		credentials.remove(context);
	
		save();
	}
	
	/**
	 * Write the password manager properties to the file.
	 */
	private void save() {
		logger.log(Level.INFO, "Storing properties in the filesystem");
		
		try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(filename))) {
			properties.store(output, "");
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to store the password properties");
		}
	}
}
