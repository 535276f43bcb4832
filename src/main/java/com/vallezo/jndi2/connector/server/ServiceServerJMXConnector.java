/*
 * Publishes a JNDI context tree over JMX through RMI. The constructor creates a local RMI registry
 * and a "/root" connector server backed by the platform MBean server; start and stop apply to
 * every connector server held at that moment. As a context listener, binding a subcontext creates
 * and immediately starts its own MBean server and connector, while binding any other object
 * registers it as a ServiceMBean in its parent context's server and in each ancestor up to root.
 * Unbinding reverses these steps, and both tables share the same keys: context names, with "root"
 * for the top.
 */
package com.vallezo.jndi2.connector.server;

import com.vallezo.jndi2.ServiceLocalInitialContext;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;

/**
 * JNDI2 RMI JMX Server Connector.
 */
public class ServiceServerJMXConnector extends ServiceServerConnector {

  /** The logger for this class. */
  protected static Logger logger = Logger.getLogger(ServiceServerJMXConnector.class.getName());

  
  /**
   * Port of the RMI registry, shared by every connector URL this class builds.
   */
  protected int registryPort = 0;
  
  /** The server connectors. */
  protected Hashtable<String, JMXConnectorServer> connectorServers = null;

  /** The MBean servers. */
  protected Hashtable<String, MBeanServer> mbeanServers = null;
  
  /** Constructor.
   * @throws IOException in case of error.
   */
  public ServiceServerJMXConnector(Context context, Properties properties) throws IOException {
    super(context, properties);
    connectorServers = new Hashtable<String, JMXConnectorServer>();
    mbeanServers = new Hashtable<String, MBeanServer>();
    // Get the Platform MBean Server
    MBeanServer rootBeanServer = ManagementFactory.getPlatformMBeanServer();
    // A non-numeric value throws NumberFormatException, and a port already in use makes registry
    // creation throw, so construction fails either way.
    registryPort = Integer.parseInt(properties.getProperty("service.jmx.port", "8001"));
    //Instantiate RMI Registry locally
    LocateRegistry.createRegistry(registryPort);

    String jndiPath = "/root";
    
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost/jndi/rmi://localhost:"+registryPort+jndiPath);
    
    logger.log(Level.INFO, "JMX Service URL: "+url.toString());
    logger.log(Level.INFO, "Client Connection Service URL: service:jmx:rmi:///jndi/rmi://"+InetAddress.getLocalHost().getHostName()+":"+registryPort+jndiPath);

    logger.log(Level.INFO, "Creating the Password Authenticator");
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    // When a manager exists, clients are checked against the "root" domain; otherwise env stays
    // empty and no authenticator is configured.
    if (getPasswordManager() != null) {
      env.put("jmx.remote.authenticator", new JMXPasswordAuthenticator("root", getPasswordManager()));
    }

    // Create an server connector
    logger.log(Level.INFO, "Creating Connector Server");
    // The root connector is only created here; it is not started until start() is called.
    JMXConnectorServer connectorServer =
        JMXConnectorServerFactory.newJMXConnectorServer(
            url, env,
            rootBeanServer);

    logger.log(Level.INFO, "Registering Root context connector");
    // The "root" key is where the ancestor walks in objectBound and objectUnBound end.
    connectorServers.put("root", connectorServer);
    mbeanServers.put("root", rootBeanServer);
  }
  
  
  @Override
  public String getType() {
    return "jmx";
  }
  
  /* (non-Javadoc)
   * @see com.vallezo.jndi2.connector.server.ServiceServerConnector#start()
   */
  @Override
  public void start() {
    // A failure to start one server is logged, and the loop continues with the others.
    for (Iterator<JMXConnectorServer> connectorServer = connectorServers.values().iterator(); connectorServer.hasNext();) {
      try {
        connectorServer.next().start();
      }
      catch (IOException ioe) {
        logger.log(Level.WARNING, "Error when starting the connector server", ioe);
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.vallezo.jndi2.connector.server.ServiceServerConnector#stop()
   */
  @Override
  public void stop() {
    for (Iterator<JMXConnectorServer> connectorServer = connectorServers.values().iterator(); connectorServer.hasNext();) {
      try {
        connectorServer.next().stop();
      }
      catch (IOException ioe) {
        logger.log(Level.WARNING, "Error when stopping the connector server", ioe);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.vallezo.jndi2.ContextListener#objectBound()
   */
  @Override
  public void objectBound(String name, Object obj) {
    try {
      // The bound object is fetched back to decide whether it is a subcontext or a service. A
      // context of another type throws ClassCastException, which is only logged below.
      Object object = ((ServiceLocalInitialContext)context).getObject(name);
      if (object instanceof ServiceLocalInitialContext) {
        // Each subcontext gets a separate MBean server whose default domain is the context name.
        MBeanServer server = MBeanServerFactory.createMBeanServer(name);
        String jndiPath = "/"+name;
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost/jndi/rmi://localhost:"+registryPort+jndiPath);
    
        logger.log(Level.INFO, "JMX Service URL: "+url.toString());
        logger.log(Level.INFO, "Client Connection Service URL: service:jmx:rmi:///jndi/rmi://"+InetAddress.getLocalHost().getHostName()+":"+registryPort+jndiPath);

        logger.log(Level.INFO, "Creating the Password Authenticator");
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        if (getPasswordManager() != null) {
          // Credentials for this connector are checked against the context name as domain.
          env.put("jmx.remote.authenticator", new JMXPasswordAuthenticator(name, getPasswordManager()));
        }

        // Create an server connector
        logger.log(Level.INFO, "Creating Connector Server");
        JMXConnectorServer connectorServer =
            JMXConnectorServerFactory.newJMXConnectorServer(
                url, env,
                server);

        logger.log(Level.INFO, "Registering "+name+" context connector");
        connectorServers.put(name, connectorServer);
        mbeanServers.put(name, server);
        
        logger.log(Level.INFO, "Starting the connector server "+name);
        // Unlike the root connector, a subcontext connector starts as soon as it is bound.
        connectorServer.start();
      }
      else {
        logger.log(Level.INFO, "Parsing the name ("+name+")");
        // parse the name
        NameParser parser = context.getNameParser(name);
        Name parsedName = parser.parse(name);
        // With a parser that splits on "/", the name "a/b/svc" gives contextName "a/b" and
        // ObjectName Onyx:service=svc; a one-part name such as "svc" stays under "root".
        String contextName = "root";
        if (parsedName.size() > 1) {
          contextName = parsedName.getPrefix(parsedName.size()-1).toString();
        }
        ObjectName on = new ObjectName("Onyx:service="+parsedName.get(parsedName.size()-1));

        logger.log(Level.INFO, "Creating the Service Bean "+on.toString());
        ServiceMBean mbean = new ServiceMBean(on.toString(), object);

        logger.log(Level.INFO, "Registering the service bean to the server branch "+on);
        // For "a/b/svc", the same bean is registered in "a/b", then "a", then "root" (an empty
        // prefix maps to root). A missing server or an existing ObjectName throws and ends the
        // walk, leaving the lower registrations in place. Services with the same last name
        // component therefore collide in shared ancestors.
        while (true) {
          MBeanServer beanServer = mbeanServers.get(contextName);
          if (beanServer != null) {
            // register the bean
            beanServer.registerMBean(mbean, on);
          }
          else {
            throw new Exception("The context bean server "+name+" is not registered");
          }

          // are we on the highest context ?
          if (contextName.equals("root")) {
            break;
          }
          // parse the context name
          parsedName = parser.parse(contextName);
          contextName = parsedName.getPrefix(parsedName.size()-1).toString();
          if (contextName.length() == 0) {
            contextName = "root";
          }
        }
      }
    }
    catch (Exception e) {
      // Failures are only logged; the listener never rethrows to the context.
      logger.log(Level.SEVERE, "Error when registering the bean Onyx:service="+name+"("+obj+")", e);
    }
  }

  /* (non-Javadoc)
   * @see com.vallezo.jndi2.ContextListener#objectUnBound()
   */
  @Override
  public void objectUnBound(String name) {
    try {
      // Choosing between the context and service paths depends on getObject still returning the
      // object being unbound.
      Object object = ((ServiceLocalInitialContext)context).getObject(name);
      if (object instanceof ServiceLocalInitialContext) {
        logger.log(Level.INFO, "Stopping the connector server "+name);
        JMXConnectorServer connectorServer = connectorServers.get(name);
        if (connectorServer != null) {
          logger.log(Level.INFO, "UnRegistering "+name+" context connector");
          // Both entries are removed before the connector is stopped, so the context's server is
          // no longer found even if stop fails.
          connectorServers.remove(name);
          mbeanServers.remove(name);
          connectorServer.stop();
        }
        else {
          throw new Exception("The context connector server "+name+" is not registered");
        }
      }
      else {
        logger.log(Level.INFO, "Parsing the name ("+name+")");
        // parse the name
        NameParser parser = context.getNameParser(name);
        Name parsedName = parser.parse(name);
        String contextName = "root";
        if (parsedName.size() > 1) {
          contextName = parsedName.getPrefix(parsedName.size()-1).toString();
        }
        // The ObjectName is derived exactly as in objectBound, so it names the bean that was
        // registered.
        ObjectName on = new ObjectName("Onyx:service="+parsedName.get(parsedName.size()-1));

        logger.log(Level.INFO, "UnRegistering the service bean from the server branch "+on);
        // This is the same ancestor walk as registration. A missing server, or an unregister on a
        // bean that is not there, throws and leaves the higher ancestors still registered.
        while (true) {
          MBeanServer beanServer = mbeanServers.get(contextName);
          if (beanServer != null) {
            // unregister the bean
            beanServer.unregisterMBean(on);
          }
          else {
            throw new Exception("The context bean server "+name+" is not registered");
          }

          // are we on the highest context ?
          if (contextName.equals("root")) {
            break;
          }
          // parse the context name
          parsedName = parser.parse(contextName);
          contextName = parsedName.getPrefix(parsedName.size()-1).toString();
          if (contextName.length() == 0) {
            contextName = "root";
          }
        }
      }
    }
    catch (Exception e) {
      // As with binding, errors are logged and not propagated.
      logger.log(Level.SEVERE, "Error when unregistering the bean Onyx:service="+name, e);
    }
  }

}
