/*
 * Calls methods on remote service objects over HTTP by encoding each call as the URL path
 * url/context/serviceID.method(args), sending Basic authentication when both username and password
 * are set. The constructor probes the base URL once, and counts a 401 answer as reachable. invoke
 * and getSimpleClassName both read the body through getAnswerBody, then gather the headers and
 * check for status 200; any other status becomes an IOException that carries the server's Error
 * header. On success invoke turns the body text into the method's declared return type through
 * convertToType.
 */
package com.vallezo.jndi2.connector.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @description A REST client connector to a service Http server
 */
public class ServiceClientRESTConnector extends ServiceClientConnector {

  protected static Logger logger = Logger
      .getLogger(ServiceClientRESTConnector.class.getName());

  public ServiceClientRESTConnector(String url, String context, String[] credentials)  throws java.net.ConnectException {
    super(url, context, credentials);
    logger.log(Level.INFO, "Create a REST client connector (" + url + ")");
    try {
      URL contextUrl = new URL(getURL());
      URLConnection con = contextUrl.openConnection();
      // The body is read only to show that the server answers; its text is discarded.
      getResponseBody(con);
    } catch (Exception e) {
      // A 401 answer still means the server is reachable
      if (e.getMessage().indexOf("401") == -1 
          || e.getMessage().indexOf("HTTP response code") == -1)
        throw new java.net.ConnectException("Unable to connect the http server on "
            + url + "(" + e.getMessage() + ")");
    }
  }

  /**
   * Nothing to release: each call opens its own URLConnection and no connection is held between
   * calls.
   */
  public void close() {
  }

  public String getType() {
    return "rest";
  }

  /*
   * Get a response body
   */
  private String getResponseBody(URLConnection con) throws IOException {
    // The header must be set before getInputStream, because opening the stream sends the request
    // and the connection then refuses new request properties.
    String base64Authentication = null;
    if (getUsername() != null && getPassword() != null) {
      base64Authentication = java.util.Base64.getEncoder()
          .encodeToString((getUsername() + ":" + getPassword()).getBytes());
      con.setRequestProperty("Authorization", "Basic " + base64Authentication);
    }
    String responseBody = "";
    // Each line gets a trailing newline, and the loop below strips the trailing ones, so "a\nb\n"
    // is returned as "a\nb".
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        con.getInputStream()))) {
      String read = null;
      while ((read = in.readLine()) != null)
        responseBody += read + "\n";
    }
    while (responseBody.endsWith("\n"))
      responseBody = responseBody.substring(0, responseBody.length() - 1);
    return responseBody;
  }

  /*
   * Get a response body, empty for an error status that the caller reports with its Error header
   */
  private String getAnswerBody(URLConnection con) throws IOException {
    try {
      return getResponseBody(con);
    } catch (IOException ioe) {
      // A failed read with status 200 is a real I/O error and is rethrown; for any other status an
      // empty body is returned so the caller can report the status and Error header.
      if (((HttpURLConnection) con).getResponseCode() == 200) throw ioe;
      return "";
    }
  }

  /*
   * Call a remote service method in the connector implement (return the response body converted to the return type)
   * @see com.vallezo.jndi2.connector.client.ServiceClientConnector#invoke(java.lang.String, java.lang.reflect.Method, java.lang.Object[])
   */
  public Object invoke(String serviceID, Method method, Object[] params) throws IOException {
    // Arguments are comma-joined, and each is URL-encoded with spaces as %20 rather than '+', so
    // {"a b", 3} gives "a%20b,3". A comma inside an argument is encoded as %2C and so cannot be
    // taken for a separator.
    String param = "" ;
    if (params != null)
    {
      for (Object o : params)
      {
        if (param.length() != 0) param+=",";
        param+=URLEncoder.encode(o.toString(), "UTF-8").replace("+", "%20") ;
      }
    }
    
    // Parameters are passed URL-encoded
    URL url = new URL(getURL() + "/" + getContext() + "/" + serviceID + "." 
        + method.getName() + "(" + param + ")");
    URLConnection con = url.openConnection();
    // Reading the body sends the request, so headers and status are read only after this.
    String responseBody = getAnswerBody(con);
    Hashtable<String, String> headers = new Hashtable<String, String>();
    // Header index 0 of an HTTP response is the status line, whose key is null, so it is skipped.
    for (int i = 0; i < con.getHeaderFields().size(); i++)
      if (con.getHeaderFieldKey(i) != null)
        headers.put(con.getHeaderFieldKey(i), con.getHeaderField(i));
    int responseCode = ((HttpURLConnection) con).getResponseCode();
    String responseMessage = ((HttpURLConnection) con).getResponseMessage();
    if (responseCode == 200)
    {
      Class returnType = method.getReturnType();
      // For example, an int return type with body "42" yields Integer 42.
      return convertToType(responseBody, returnType);
    } else
    {
      logger.log(Level.WARNING, "The method call got the a wrong response code: " 
          + responseCode + " " + responseMessage + " (" + headers.get("Error") 
          + ")");
      throw new IOException("The method call got the a wrong response code: " 
          + responseCode + " " + responseMessage + " (" + headers.get("Error")
          + ")");
    }
  }

  /*
   * Convert a string to a type (class of value/array)
   */
  private Object convertToType(String str, Class clazz) throws ClassCastException {
    // The text is split on commas and each trimmed part converted recursively, so "1, 2,3" for
    // int[] gives {1,2,3}. An empty body still splits into one empty element, and for int that
    // element fails to parse.
    if (clazz.isArray()) {
      Class componentClass = clazz.getComponentType();
      String[] array = str.split(",");
      Object result = Array.newInstance(componentClass, array.length);
      for (int index = 0; index < array.length; index++) {
        Object value = convertToType(array[index].trim(), componentClass);
        Array.set(result, index, value);
      }
      return result;
    }
    
    // Primitives are matched by type name. void gives null, char takes the first character or '\0'
    // when the text is empty, and boolean is true only for "true" in any case. Parse errors are
    // rethrown as ClassCastException.
    if (clazz.isPrimitive()) {
      try {
        if (clazz.getName().equals("void"))
          return null ;
        if (clazz.getName().equals("int"))
          return Integer.parseInt(str);
        if (clazz.getName().equals("short"))
          return Short.parseShort(str);
        if (clazz.getName().equals("float"))
          return Float.parseFloat(str);
        if (clazz.getName().equals("double"))
          return Double.parseDouble(str);
        if (clazz.getName().equals("char"))
          return (str.length() > 0 ? str.charAt(0) : '\0');
        if (clazz.getName().equals("byte"))
          return Byte.parseByte(str);
        if (clazz.getName().equals("long"))
          return Long.parseLong(str);
        if (clazz.getName().equals("boolean"))
          return Boolean.parseBoolean(str);
      } catch (Exception e) {
        throw new ClassCastException("Impossible to convert(client)" + str 
            + " into a primitive " + clazz.getName() + " ("
            + e.getMessage() + ")");
      }
    }
    
    // Try a constructor with a string
    Constructor constructor = null ;
    try {
      // A public String constructor covers types such as Integer or String itself, so "7" becomes
      // Integer 7.
      constructor = clazz.getConstructor(new Class[] { String.class });
      return constructor.newInstance(str);
    } catch (Exception e) {
      try {
        // The fallback cast works only when the type accepts a String, such as Object or
        // CharSequence.
        return clazz.cast(str) ;
      } catch (ClassCastException cce) {
        throw new ClassCastException("Impossible to convert" + str 
            + " into a primitive " + clazz.getName() + " ("
            + cce.getMessage() + ")");
      }
    }
  }

  /*
   * Get a simple class name for object targeted by serviceID
   */
  public String getSimpleClassName(String serviceID) throws IOException {
    // The toString() call is made only for its classname response header; its body is ignored.
    URL url = new URL(getURL() + "/" + getContext() + "/" + serviceID + "." + "toString()");
    URLConnection con = url.openConnection();
    getAnswerBody(con);
    Hashtable<String, String> headers = new Hashtable<String, String>();
    for (int i = 0; i < con.getHeaderFields().size(); i++)
      if (con.getHeaderFieldKey(i) != null)
        headers.put(con.getHeaderFieldKey(i), con.getHeaderField(i));
    int responseCode = ((HttpURLConnection) con).getResponseCode();
    String responseMessage = ((HttpURLConnection) con).getResponseMessage();
    if (responseCode == 200)
    {
      Object o = headers.get("classname");
      if (o == null) throw new IOException("Could not get the class name (header 'classname' missing") ;
      String classname = o.toString();
      // The package and any enclosing class are removed, so "a.b.Outer$Inner" becomes "Inner".
      int dot = classname.lastIndexOf(".");
      if (dot != -1)
        classname = classname.substring(dot + 1);
      int inner = classname.lastIndexOf("$");
      if (inner != -1)
        classname = classname.substring(inner + 1);
      return classname;
    } else
    {
      logger.log(Level.WARNING, "The method call got the a wrong response code: " 
          + responseCode + " " + responseMessage + " (" + headers.get("Error") + ")");
      throw new IOException("The method call got the a wrong response code: " 
          + responseCode + " " + responseMessage + " (" + headers.get("Error")  + ")");
    }
  }

}
