package com.vallezo.jndi2;

import com.vallezo.jndi2.connector.server.ServiceServerConnector;
import com.vallezo.jndi2.connector.server.ServiceServerJMXConnector;
import com.vallezo.jndi2.connector.server.ServiceServerRESTConnector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * This class implements a full Context but also tries to mimic an InitialContext since this connector is local.
 *
 * It registers ServerConnector as a listener. It stores the Environment in an HashTable and the database in
 * a synchronized table as well. The class ServiceNamingEnumeration uses the database for the Context
 * listing process.
 *
 * The environment contains an entry "domain" which determines the domain name of this context. The name
 * "root" is reserved and cannot be bound.
 */
public class ServiceLocalInitialContext extends ServiceContext {

	/** The default logger */
	protected static Logger logger = Logger.getLogger(ServiceLocalInitialContext.class.getName());
	
	/** The list of server connectors */
	protected static List<ServiceServerConnector> connectors = new ArrayList<ServiceServerConnector>();
	
	/** The domain name */
	protected String domain = null;
	
	/** The listeners */
	protected List<ContextListener> listeners = null;
	
	/** Is this a root context ? */
	protected boolean root = false;

	/** The name parser */
	protected ServiceNameParser nameParser = null;
	
	/** The environment */
	protected Map<String, Object> environment = null;
	
	/** The database */
	protected Map<String, Object> database = null;
	
	/**
	 * Instanciation of the Initial Context. This context is typically only created by a client or the SubContext
	 * creator.
	 * 
	 * If no connector has been attached yet, this context becomes the root context: it loads the jndi.properties
	 * resource, creates and starts the configured server connectors.
	 * @param domain The domain name of this context
	 * @throws NamingException
	 */
	public ServiceLocalInitialContext(String domain)
		throws NamingException {
		logger.log(Level.INFO, "Creating a local Initial context");

		// Setting the domain
		this.domain = domain;
		
		// Instantiating the listeners
		listeners = new ArrayList<ContextListener>();
		
		// Creating the environment and the database
		environment = new Hashtable<String, Object>();
		database = new Hashtable<String, Object>();
		nameParser = new ServiceNameParser();
		
		if (connectors.size() == 0) {
			this.root = true;
			
			// Loading the properties
			logger.log(Level.INFO, "Loading jndi properties...");
			Properties jndiProperties = new Properties();
			try (InputStream in = getClass().getClassLoader().getResourceAsStream("jndi.properties")) {
				jndiProperties.load(in);
			} catch (Exception e) {
				throw new NamingException("Cannot load onyx properties (" + e.getMessage() + ")");
			}
			
			// Loading the connectors
			logger.log(Level.INFO, "Attaching Connectors...");
				
			String connectorsStr = jndiProperties.getProperty("service.connectors");
			if (connectorsStr != null) {
				String [] connectorArray = connectorsStr.split(",");
				for (String connector : connectorArray) {
					connector = connector.trim();
					ServiceServerConnector serverConnector = null;
					try {
						if (connector.toLowerCase().equals("rest")) {
							serverConnector = new ServiceServerRESTConnector(this, jndiProperties);
							logger.log(Level.INFO, "REST Connector started");
						} else if (connector.toLowerCase().equals("jmx")) {
							serverConnector = new ServiceServerJMXConnector(this, jndiProperties);
							logger.log(Level.INFO, "JMX Connector started");
						}
					} catch (IOException ioe) {
						logger.log(Level.WARNING, "Count not create a Server connector", ioe);
					}
					
					if (serverConnector != null) {
						connectors.add(serverConnector);
					}
				}
			}
			
			// Starting all connectors
			logger.log(Level.INFO, "Starting Connectors...");
			for (ServiceServerConnector serverConnector : connectors) {
				serverConnector.start();
			}
		}
		
		// Registering all context listeners
		logger.log(Level.INFO, "Registering Connectors as Context Listener");
		for (ServiceServerConnector serverConnector : connectors) {
			addContextListener(serverConnector);
		}

		addToEnvironment("domain", domain);
	}
	
	/**
	 * Return the domain of this context
	 * @return The domain of this context
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Adds a context listener
	 * @param cl The context listener
	 */
	public void addContextListener(ContextListener cl) {
		listeners.add(cl);
	}
	
	/**
	 * Remove the specified listener
	 * @param cl The context listener
	 */
	public void removeContextListener(ContextListener cl) {
		listeners.remove(cl);
	}
	
	/**
	 * @see javax.naming.Context#close()
	 */
	public void close() throws NamingException {
		logger.log(Level.INFO, "Closing local Context");
		if (root) {
			logger.log(Level.INFO, "Stopping Connectors...");
			for (ServiceServerConnector serverConnector : connectors) {
				serverConnector.stop();
			}
		}
		
		database.clear();
		environment.clear();
	}
	
	/**
	 * @see javax.naming.Context#addToEnvironment(String, Object)
	 */
	public Object addToEnvironment(String propName, Object propVal) 
		throws NamingException {
		return environment.put(propName, propVal);
	}

	/**
	 * @see javax.naming.Context#bind(Name, Object)
	 */
	public void bind(Name name, Object obj) throws NamingException {
		if (name.size() > 1) {
			Context subContext = (database.get(name.get(0)) == null) ? null : (Context) this.lookup(name.get(0));
			if (subContext == null) {
				subContext = createSubcontext(name.get(0));
			}
			subContext.bind(name.getSuffix(1), obj);
		} else {
			if (database.get(name.toString()) != null ||
				name.toString().equals("root")) {
				throw new NameAlreadyBoundException();
			}

			String path = "";
			if (domain != null && domain.length() != 0) {
				path += domain + "/";
			}
			path += nameParser.toString(name);
			
			logger.log(Level.INFO, "Binding " + path + " to " + obj);

			database.put(name.toString(), obj);
			
			for (ContextListener cl : listeners) {
				cl.objectBound(path, obj);
			}
		}
	}

	/**
	 * @see javax.naming.Context#bind(String, Object)
	 */
	public void bind(String name, Object obj) throws NamingException {
		Name n = nameParser.parse(name);
		bind(n, obj);
	}

	/**
	 * @see javax.naming.Context#composeName(Name, Name)
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		String strName = nameParser.toString(name);
		String strPrefix = nameParser.toString(prefix);
		return nameParser.parse(strPrefix + "/" + strName);
	}

	/**
	 * @see javax.naming.Context#composeName(String, String)
	 */
	public String composeName(String name, String prefix)
		throws NamingException {
		return prefix + "/" + name;
	}

	/**
	 * @see javax.naming.Context#createSubcontext(Name)
	 */
	public Context createSubcontext(Name name) throws NamingException {
		String subDomain = "";
		if (getDomain() != null && getDomain().length() != 0) {
			subDomain += getDomain() + "/";
		}
		subDomain += nameParser.toString(name);
		
		ServiceLocalInitialContext parentContext = this;
		if (name.size() > 1) {
			Name parent = name.getPrefix(name.size()-1);
			parentContext = (ServiceLocalInitialContext) lookup(parent);
		}
		
		logger.log(Level.INFO, "Creating subContext " + subDomain);
		ServiceLocalInitialContext context = new ServiceLocalInitialContext(subDomain); 
		context.environment = new Hashtable<String, Object>(parentContext.environment);
		context.addToEnvironment("domain", subDomain);
		parentContext.bind(name.getSuffix(name.size()-1), context);
		return context;
	}

	/**
	 * @see javax.naming.Context#createSubcontext(String)
	 */
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(nameParser.parse(name));
	}

	/**
	 * @see javax.naming.Context#destroySubcontext(Name)
	 */
	public void destroySubcontext(Name name) throws NamingException {
		unbind(name);
	}

	/**
	 * @see javax.naming.Context#destroySubcontext(String)
	 */
	public void destroySubcontext(String name) throws NamingException {
		unbind(name);
	}

	/**
	 * @see javax.naming.Context#getEnvironment()
	 */
	public Hashtable<?,?> getEnvironment() throws NamingException {
		return (Hashtable<?, ?>) environment;
	}

	/**
	 * @see javax.naming.Context#getNameInNamespace()
	 */
	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * @see javax.naming.Context#getNameParser(Name)
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		return nameParser;
	}

	/**
	 * @see javax.naming.Context#getNameParser(String)
	 */
	public NameParser getNameParser(String name) throws NamingException {
		return nameParser;
	}

	/**
	 * @see javax.naming.Context#list(Name)
	 */
	public NamingEnumeration<NameClassPair> list(Name name)
		throws NamingException {
		Object o = this;
		if (name.size() > 0) {
			o = lookup(name);
			if (!(o instanceof ServiceLocalInitialContext)) {
				Hashtable<String, Object> db = new Hashtable<String, Object>();
				db.put(name.toString(), o);
				return new ServiceNamingEnumeration<NameClassPair>(db, ServiceNamingEnumeration.NAME_CLASS_PAIR);
			}
		} 	
		ServiceNamingEnumeration<NameClassPair> enumeration = new ServiceNamingEnumeration<NameClassPair>(o, ServiceNamingEnumeration.NAME_CLASS_PAIR);
		return enumeration;
	}

	/**
	 * @see javax.naming.Context#list(String)
	 */
	public NamingEnumeration<NameClassPair> list(String name)
		throws NamingException {
		return list(nameParser.parse(name));
	}
	
	/**
	 * @see javax.naming.Context#listBindings(Name)
	 */
	public NamingEnumeration<Binding> listBindings(Name name)
 		throws NamingException {
		Object o = this;
		if (name.size() > 0) {
			o = lookup(name);
			if (!(o instanceof ServiceLocalInitialContext)) {
				Hashtable<String, Object> db = new Hashtable<String, Object>();
				db.put(name.toString(), o);
				return new ServiceNamingEnumeration<Binding>(db, ServiceNamingEnumeration.BINDING);
			}
		}
		ServiceNamingEnumeration<Binding> enumeration = new ServiceNamingEnumeration<Binding>(o, ServiceNamingEnumeration.BINDING);
		return enumeration;
	}

	/**
	 * @see javax.naming.Context#listBindings(String)
	 */
	public NamingEnumeration<Binding> listBindings(String name)
		throws NamingException {
		return listBindings(nameParser.parse(name));
	}

	/**
	 * Returns the raw local object being bound in this context
	 * @param objectName The name of the object
	 * @return The instance of the object
	 */
	public Object getObject(String objectName) {
		Name name = null;
		try {
			name = nameParser.parse(objectName);
			if (name.size() > 1) {
				ServiceLocalInitialContext ctx = 
					(ServiceLocalInitialContext) lookup(name.get(0));
				return ctx.getObject(nameParser.toString(name.getSuffix(1)));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not get the object in the local context", e);
		}
		
		return database.get(objectName);
	}

	/**
	 * @see javax.naming.Context#lookup(Name)
	 */
	public Object lookup(Name name) throws NamingException {
		if (name.size() > 1) {
			Context subContext = (Context) this.lookup(name.get(0));
			if (subContext == null) {
				throw new NameNotFoundException(name.toString() + " not bound");
			}
			return subContext.lookup(name.getSuffix(1));
		} else {
			if (database.get(name.toString()) == null) {
				throw new NameNotFoundException(name.toString() + " not bound");
			} else {
				Object obj = database.get(name.toString());
				if (obj instanceof Context) {
					return obj;
				} else {
					try {
						// Wraps the local object in a proxy of its com.vallezo.service interface
						Class clazz = Class.forName("com.vallezo.service." + obj.getClass().getSimpleName(), 
													false, getContextClassLoader());
						InvocationHandler invocationHandler = 
							new ServiceInitialContextInvocationHandler(this, name.toString());
						return Proxy.newProxyInstance(
								clazz.getClassLoader(), 
								new Class[]{ clazz },
								invocationHandler);
					} catch (ClassNotFoundException cnfe) {
						throw new NamingException("Could not load the class com.vallezo.service." 
								+ obj.getClass().getSimpleName() + ", please declare the interface in your module"
								+ " (" + cnfe.getMessage() + ")");
					} catch (Exception e) {
						throw new NamingException("Could not get the local object attached to (" + name + ")"
								+ " (" + e.getMessage() + ")");
					}
				}
			}
		}

	}

	/**
	 * @see javax.naming.Context#lookup(String)
	 */
	public Object lookup(String name) throws NamingException {
		return lookup(nameParser.parse(name));
	}

	/**
	 * @see javax.naming.Context#lookupLink(Name)
	 */
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	/**
	 * @see javax.naming.Context#lookupLink(String)
	 */
	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	/**
	 * @see javax.naming.Context#rebind(Name, Object)
	 */
	public void rebind(Name name, Object obj) throws NamingException {
		if (name.size() > 1) {
			Context subContext = (Context) this.lookup(name.get(0));
			subContext.rebind(name.getSuffix(1), obj);
		} else {
			if (database.get(name.toString()) != null) unbind(name);
			bind(name, obj);
		}
	}

	/**
	 * @see javax.naming.Context#rebind(String, Object)
	 */
	public void rebind(String name, Object obj) throws NamingException {
		rebind(nameParser.parse(name), obj);
	}

	/**
	 * @see javax.naming.Context#removeFromEnvironment(String)
	 */
	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	/**
	 * @see javax.naming.Context#rename(Name, Name)
	 */
	public void rename(Name oldName, Name newName) throws NamingException {
		lookup(oldName);
		Object o = getObject(nameParser.toString(oldName));
		bind(newName, o);
		unbind(oldName);
	}

	/**
	 * @see javax.naming.Context#rename(String, String)
	 */
	public void rename(String oldName, String newName) throws NamingException {
		rename(nameParser.parse(oldName), nameParser.parse(newName));
	}

	/**
	 * @see javax.naming.Context#unbind(Name)
	 */
	public void unbind(Name name) throws NamingException {
		if (name.size() > 1) {
			Context subContext = (Context) this.lookup(name.get(0));
			subContext.unbind(name.getSuffix(1));
		} else {
			if (database.get(name.toString()) == null) {
				throw new NameNotFoundException(name.toString() + " not bound");
			} else {
				if (database.get(name.toString()) instanceof Context) {
					Context subContext = (Context) database.get(name.toString());

					for (NameClassPair ncp : Collections.list(subContext.list(""))) {
						subContext.unbind(ncp.getName());
					}
				}
				
				String path = "";
				if (domain != null && domain.length() != 0) {
					path += domain + "/";
				}
				path += nameParser.toString(name);
				
				logger.log(Level.INFO, "UnBinding " + path);

				for (ContextListener cl : listeners) {
					cl.objectUnBound(path);
				}

				database.remove(name.toString());
			}
		}
	}

	/**
	 * @see javax.naming.Context#unbind(String)
	 */    
	public void unbind(String name) throws NamingException {
		unbind(nameParser.parse(name));
	}

}
