package com.vallezo.jndi2;

import com.vallezo.jndi2.connector.client.ServiceClientConnector;
import com.vallezo.jndi2.connector.client.ServiceClientJMXConnector;
import com.vallezo.jndi2.connector.client.ServiceClientRESTConnector;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * @description Root service context object (can only do a lookup which return
 *              an object represented by a jmx object name)
 */
public class ServiceRemoteInitialContext extends ServiceContext {

  protected static Logger logger = Logger.getLogger(ServiceRemoteInitialContext.class
      .getName());

  protected static final String[] connectorOrders = {"jmx", "rest"};

  protected URI uri = null;
  protected String username = null;
  protected String password = null;
  protected ServiceClientConnector clientConnector = null;
  protected ServiceNameParser nameParser = null;
  
  public ServiceRemoteInitialContext(URI uri, String username, String password)
      throws NamingException {
    logger.log(Level.INFO, "Connecting the Initial context at " + uri);
    this.uri = uri;
    this.nameParser = new ServiceNameParser();
    this.username = username;
    this.password = password;

    // Get protocol/host/port/context
    String protocol = uri.getScheme();
    String host = uri.getHost();
    int port = uri.getPort();
    String context = uri.getPath();
    if (context.startsWith("/"))
      context = context.substring(1);
    logger.log(Level.INFO,
        "protocol:" + protocol + ",host:" + host + ",port:" + port
            + ",context:" + context);

    // If the url is onyx, find the best method
    if (protocol.toLowerCase().equals("onyx")) {
      logger
          .log(Level.INFO, "Searching the best connection type " + uri);
      for (String connector : connectorOrders) {
        int currentPort = port;

        // Try jmx
        if (connector.equals("jmx")) {
          while (currentPort <= (port + 10)) {
            try {
              if (context.trim().length() == 0)
                clientConnector = new ServiceClientJMXConnector(
                    "service:jmx:rmi:///jndi/rmi://" + host + ":" + currentPort,
                    "root", new String[] {username, password});
              else
                clientConnector = new ServiceClientJMXConnector(
                    "service:jmx:rmi:///jndi/rmi://" + host + ":" + currentPort,
                    context, new String[] {username, password});
              logger.log(Level.INFO, "Connected using: jmx");
              break;
            } catch (java.net.ConnectException ce) {
            }
            currentPort++;
          }
          if (clientConnector != null)
            break;
        } else if (connector.equals("rest")) {
          while (currentPort <= (port + 10)) {
            try {
              clientConnector = new ServiceClientRESTConnector("http://" + host
                  + ":" + currentPort, context,
                  new String[] {username, password});
              logger.log(Level.INFO, "Connected using: rest");
              break;
            } catch (java.net.ConnectException ce) {
            }
            currentPort++;
          }
          if (clientConnector != null)
            break;
        }
      }
    } else if (protocol.toLowerCase().equals("jmx")) {
      try {
        if (context.trim().length() == 0)
          clientConnector = new ServiceClientJMXConnector(
              "service:jmx:rmi:///jndi/rmi://" + host + ":" + port, "root",
              new String[] {username, password});
        else
          clientConnector = new ServiceClientJMXConnector(
              "service:jmx:rmi:///jndi/rmi://" + host + ":" + port, context,
              new String[] {username, password});
        logger.log(Level.INFO, "Connected using: jmx");
      } catch (java.net.ConnectException ce) {
      }
    } else if (protocol.toLowerCase().equals("http")
        || protocol.toLowerCase().equals("rest")) {
      try {
        clientConnector = new ServiceClientRESTConnector("http://" + host + ":"
            + port, context, new String[] {username, password});
        logger.log(Level.INFO, "Connected using: rest");
      } catch (java.net.ConnectException ce) {
        ce.printStackTrace();
      }
    }

    if (clientConnector == null)
      throw new NamingException("Cannot connect the remote context");
  }

  public ServiceClientConnector getConnector() {
    return clientConnector;
  }

  /**
   * Adding environment properties is not supported on a remote context.
   */
  public Object addToEnvironment(String propName, Object propVal)
      throws NamingException {
    throw new NamingException("Cannot add on a remote environment");
  }

  /**
   * Binding is not supported on a remote context.
   */
  public void bind(Name name, Object obj) throws NamingException {
    throw new NamingException("Cannot bind on a remote context");
  }

  /**
   * Binding is not supported on a remote context.
   */
  public void bind(String name, Object obj) throws NamingException {
    throw new NamingException("Cannot bind on a remote context");
  }

  /**
   * Closing is not supported on a remote context.
   * 
   * @throws NamingException
   *           always.
   */
  public void close() throws NamingException {
    throw new NamingException("Cannot close a remote context");
  }

  /**
   * Composes the name of this context with a name relative to this context.
   * composeName(a, b) takes two names a and b and returns a name that name b
   * relative to the context a. If a and b are names of context in the same
   * naming system, the composed name can be used to name b as a subcontext of a.
   */
  public Name composeName(Name name, Name prefix) throws NamingException {
    String strName = nameParser.toString(name);
    String strPrefix = nameParser.toString(prefix);
    return nameParser.parse(strPrefix + "/" + strName);
  }

  /**
   * Composes the name of this context with a name relative to this context.
   * composeName(a, b) takes two names a and b and returns a name that name b
   * relative to the context a. If a and b are names of context in the same
   * naming system, the composed name can be used to name b as a subcontext of a.
   */
  public String composeName(String name, String prefix) throws NamingException {
    return prefix + "/" + name;
  }

  /**
   * Creating a subcontext is not supported on a remote context.
   */
  public Context createSubcontext(Name name) throws NamingException {
    throw new NamingException("Cannot create a subcontext on a remote context");
  }

  /**
   * Creating a subcontext is not supported on a remote context.
   */
  public Context createSubcontext(String name) throws NamingException {
    throw new NamingException("Cannot create a subcontext on a remote context");
  }

  /**
   * Destroying a subcontext is not supported on a remote context.
   */
  public void destroySubcontext(Name name) throws NamingException {
    throw new NamingException(
        "Cannot destroy a subcontext on a remote context");
  }

  /**
   * Destroying a subcontext is not supported on a remote context.
   */
  public void destroySubcontext(String name) throws NamingException {
    throw new NamingException(
        "Cannot destroy a subcontext on a remote context");
  }

  /**
   * Retrieves the environment in effect for this context. Returns the current
   * HTTP headers
   * 
   * @see #addToEnvironment
   * @see #removeFromEnvironment
   */
  public Hashtable<String, String> getEnvironment() throws NamingException {
    Hashtable<String, String> env = new Hashtable<String, String>();
    try {
      URLConnection con = new URL("http:" + uri.getRawSchemeSpecificPart()).openConnection();
      if ((username != null) && (password != null)) {
        String authentication = java.util.Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes());
        con.setRequestProperty("Authorization", "Basic " + authentication);
      }
      InputStream in = con.getInputStream();
      in.close();
      HttpURLConnection httpCon = (HttpURLConnection) con;
      Map<String, List<String>> headers = httpCon.getHeaderFields();
      Iterator<String> it = headers.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        List<String> values = headers.get(key);
        if (key != null)
          env.put(key, "" + values);
      }
      return env;
    } catch (Exception e) {
      throw new NamingException(
          "Error when connecting the Remote Initial Context to get environment ("
              + e.getMessage() + ")");
    }
  }

  /**
   * Not supported on a remote context.
   */
  public String getNameInNamespace() throws NamingException {
    throw new OperationNotSupportedException();
  }

  /**
   * Retrieves the parser associated with the named context.
   */
  public NameParser getNameParser(Name name) throws NamingException {
    return nameParser ;
  }

  /**
   * Retrieves the parser associated with the named context.
   */
  public NameParser getNameParser(String name) throws NamingException {
    return nameParser;
  }

  /**
   * Listing is not implemented on a remote context; returns null.
   */
  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
    return null;
  }

  /**
   * Listing is not implemented on a remote context; returns null.
   */
  public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
    return null;
  }

  /**
   * Listing bindings is not implemented on a remote context; returns null.
   */
  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
    return null;
  }

  /**
   * Listing bindings is not implemented on a remote context; returns null.
   */
  public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
    return null;
  }

  /**
   * Retrieves the named object.
   */
  public Object lookup(Name name) throws NamingException {
    // If the name contains only one element, look up it.
    // If there are many elements, look up the first one and
    // use it as a context to lookup the remaining part of the name.

    if (name.size() > 1) {
      Context context = (Context) lookup(name.get(0));
      return context.lookup(name.getSuffix(1));
    } else
      return lookup(name.toString());
  }

  /**
   * Retrieves the named object.
   */
  public Object lookup(String name) throws NamingException {
    logger.log(Level.INFO,
        "Looking up in the remote Initial context for " + name);
    String simpleClassname = "";
    try {
      simpleClassname = clientConnector.getSimpleClassName(name);
      Class clazz = Class.forName("com.vallezo.service." + simpleClassname, false,
          getContextClassLoader());
      InvocationHandler invocationHandler = new ServiceInitialContextInvocationHandler(
          this, name);
      return Proxy.newProxyInstance(clazz.getClassLoader(),
          new Class[] {clazz}, invocationHandler);
    } catch (Exception e) {
      throw new NamingException("Could not lookup on a remote context "
          + e.getMessage());
    }
  }

  /**
   * Retrieves the named object (same as lookup).
   */
  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  /**
   * Retrieves the named object (same as lookup).
   */
  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  /**
   * Rebinding is not supported on a remote context.
   */
  public void rebind(Name name, Object obj) throws NamingException {
    throw new NamingException("Cannot rebind on a remote context");
  }

  /**
   * Rebinding is not supported on a remote context.
   */
  public void rebind(String name, Object obj) throws NamingException {
    throw new NamingException("Cannot rebind on a remote context");
  }

  /**
   * Removing environment properties is not supported on a remote context.
   */
  public Object removeFromEnvironment(String propName) throws NamingException {
    throw new NamingException("Cannot remove on a remote environment");
  }

  /**
   * Renaming is not supported on a remote context.
   */
  public void rename(Name oldName, Name newName) throws NamingException {
    throw new NamingException("Cannot rename on a remote environment");
  }

  /**
   * Renaming is not supported on a remote context.
   */
  public void rename(String oldName, String newName) throws NamingException {
    throw new NamingException("Cannot rename on a remote environment");
  }

  /**
   * Unbinding is not supported on a remote context.
   */
  public void unbind(Name name) throws NamingException {
    throw new NamingException("Cannot unbind on a remote environment");
  }

  /**
   * Unbinding is not supported on a remote context.
   */
  public void unbind(String name) throws NamingException {
    throw new NamingException("Cannot unbind on a remote environment");
  }

}
