/*
 * Publishes the objects bound in a naming context over HTTP. The constructor creates an
 * HttpServer2 on a configured port and registers this connector as its request listener, so every
 * request reaches handle. start and stop only drive that server. handle maps the request path to a
 * subcontext and an object name. A name without a dot returns an HTML page built from a classpath
 * template, while "name.method(args)" invokes a public method by reflection, with each argument
 * converted from text by convertToType; any failure yields an empty body and an "Error" response
 * header.
 */
package com.vallezo.jndi2.connector.server;

import com.vallezo.jndi2.ServiceLocalInitialContext;
import com.vallezo.jndi2.http.HttpServer2;
import com.vallezo.jndi2.http.RequestListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Connector used to connect the server with REST Queries. <br>
 * This connector starts an Http server and answers each request through {@link #handle(String, Map, Map)}. <br>
 */
@SuppressWarnings({"unchecked"})
public class ServiceServerRESTConnector extends ServiceServerConnector implements RequestListener {

    /**
     * Logger
     */
    protected static Logger logger = Logger.getLogger(ServiceServerRESTConnector.class.getName());
    /**
     * HttpServer instance
     */
    protected HttpServer2 httpServer = null;

    /**
     * constructor with the parent context and the properties to configure the http server.<br>
     * Use the service.rest.port property for the port number of th http server. (8000 by default) <br>
     * @param _context Parent Context
     * @param _env Environment
     * @throws IOException if an exception occurs.
     */
    public ServiceServerRESTConnector(Context _context, Properties _env) throws IOException {
        super(_context, _env);
        logger.log(Level.INFO, "Create a Rest server connector");

        // The port comes from "service.rest.port", defaulting to "8000"; a value that is not a
        // decimal integer makes parseInt throw NumberFormatException, so construction fails before
        // any server exists.
        int port = Integer.parseInt(this.getProperty("service.rest.port", "8000"));
        logger.log(Level.INFO, "Creating http server on " + port);
        // The server is built with the password manager only when one is present, otherwise with
        // the port alone.
        if (getPasswordManager() == null) {
            httpServer = new HttpServer2(port);
        }
        else {
            httpServer = new HttpServer2(port, getPasswordManager());
        }
        // Registering this instance is what routes each incoming request into handle.
        httpServer.addRequestListener(this);
    }

    /**
     * For the http Server to start
     */
    public void start() {
        logger.log(Level.INFO, "Starting Http Server...");
        httpServer.start();
        // After starting the server the caller is held for up to two seconds before start returns.
        try { Thread.sleep(2000);} catch(InterruptedException ie) {}
    }

    /**
     * For the http server to stop
     */
    public void stop() {
        logger.log(Level.INFO, "Stopping Http Server...");
        httpServer.stop();
    }

    // Identifies this connector as the REST kind.
    public String getType() { return "rest"; }

    /**
     * Handle each rest request.<br>
     * For the http server, each request will call this method (callback)<br>
     * <Br>
     * The part of the request before the last '/' is the subcontext; in the remaining name '_' stands for '\'.<br>
     * A name without '.' returns an html page describing the bound context or object.<br>
     * A request like <code>name.method(a,b)</code> calls the method on the bound object and returns its result as text.<br>
     *
     * @param _request Rest Request related to the object and the method
     * @param _inHeaders Request headers
     * @param _outHeaders Request headers to add et retrieve
     * @return the answer to the Rest Query
     *
     */
    public String handle(String _request, Map<String, String> _inHeaders, Map<String, String> _outHeaders) {
        // Stays empty on every error path; errors travel only in the "Error" output header.
        String answer = "";

        // Retrieve the subcontext path of the request.
        Context request_context = context;
        while(_request.startsWith("/")) _request = _request.substring(1);
        while (_request.endsWith("/")) _request = _request.substring(0, _request.length() - 1);
        // Leading and trailing slashes are stripped first, so "/a/b/calc.add(2,3)/" becomes
        // "a/b/calc.add(2,3)", giving the sub path "a/b" and the request "calc.add(2,3)".
        int index_absolute_dir_path = _request.lastIndexOf('/');
        if (index_absolute_dir_path != -1) {
            String sub_path = _request.substring(0, index_absolute_dir_path);
            _request = _request.substring(index_absolute_dir_path + 1);
            try {
                // The sub path is always resolved from the root context, and the bound object must
                // be a Context; anything else raises ClassCastException, which is caught with the
                // naming errors.
                request_context = (Context) ((ServiceLocalInitialContext)context).getObject(sub_path);
                if (request_context == null) throw new NamingException("SubContext " + sub_path + " not found");
            }
            catch(NamingException | ClassCastException ne) {
                logger.log(Level.WARNING, "Error when looking up for the subcontext(" + sub_path + ")", ne);
                // The error is reported only through the header and the body is empty, so clients
                // must check "Error" rather than the body.
                _outHeaders.put("Error", "Error when looking up for the subcontext(" + sub_path + ")(" + ne.getMessage() + ")");
                return "";
            }
        }

        // URLs carry '_' where bound names use '\', so "my_obj" is looked up as "my\obj"; every
        // link and label built below turns '\' back into '_' so the round trip holds.
        _request = _request.replace('_', '\\');
        logger.log(Level.INFO, "Handling REST Request:" + _request + "(" + ((ServiceLocalInitialContext)request_context).getDomain() + ")");
        // These positions are taken on the whole name, and the presence of a dot alone chooses
        // between the description page and a method call.
        int index_dot = _request.indexOf('.');
        int index_open = _request.indexOf('(');
        int index_close = _request.indexOf(')');
        if (index_dot == -1) {
            try {
                Object obj = ((ServiceLocalInitialContext)request_context).getObject(_request);
                // An empty name means the request context itself and ignores the lookup result;
                // otherwise a missing binding becomes a NamingException handled by the catch
                // below.
                if (_request.length() == 0) obj = request_context;
                else if (obj == null) throw new NamingException("No object bound to " + _request);

                // Both page kinds are HTML, so the content type is set before the branch.
                _outHeaders.put("Content-type", "text/html");
                if (obj instanceof Context) {
                    logger.log(Level.INFO, "Requesting Object List on " + ((_request.length() == 0)?"root":_request));
                    // The template is read from the classpath; if the resource is absent
                    // getResourceAsStream returns null, the reader constructor throws, and the
                    // general catch turns that into an "Error" header.
                    BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("com/vallezo/jndi2/connector/server/template/context.tpl")));

                    StringBuilder b = new StringBuilder();
                    String str = "";
                    // readLine strips line ends, so '\n' is appended back to keep the template's
                    // lines.
                    while((str = br.readLine()) != null) {
                        b.append(str);
                        b.append('\n');
                    }
                    br.close();
                    String html_template = b.toString();
                    html_template = html_template.replaceAll("\\{CONTEXT_URL\\}", Matcher.quoteReplacement("http://" + _inHeaders.get("HOST") + "/" + ((ServiceLocalInitialContext)request_context).getDomain() + "/" + _request));
                    // At the root the parent URL is empty; for any named context it points at the
                    // domain root.
                    html_template = html_template.replaceAll("\\{PARENT_CONTEXT_URL\\}", Matcher.quoteReplacement((_request.length() == 0)?"":"http://" + _inHeaders.get("HOST") + "/" + ((ServiceLocalInitialContext)request_context).getDomain()));

                    // Get the objects list of the current context
                    String list = "";
                    // list("") enumerates the bindings held directly by the listed context, one
                    // table row each.
                    NamingEnumeration<NameClassPair> en = ((Context)obj).list("");
                    while(en.hasMoreElements()) {
                        NameClassPair ncp = en.nextElement();
                        list += "<tr>\n";
                        // The displayed name and the link both use '_' for '\', so following a
                        // link feeds back through the mapping at the start of handle.
                        list += "<td align=\"left\" bgcolor=\"#efefef\" width=\"30%\">" + ncp.getName().replace('\\', '_') + "</td>";
                        list += "<td align=\"left\" bgcolor=\"#efefef\" width=\"60%\">" + ncp.getClassName() + "</i></td>";
                        list += "<td align=\"left\" bgcolor=\"#efefef\" width=\"10%\"><a href='http://" + _inHeaders.get("HOST") + "/" + ((ServiceLocalInitialContext)request_context).getDomain() + "/" + _request + "/" + ncp.getName().replace('\\', '_') + "'>link</a></td>";
                        list += "</tr>\n";
                    }
                    // '$', as in nested class names, is blanked before insertion.
                    html_template = html_template.replaceAll("\\{OBJECT_LIST\\}", Matcher.quoteReplacement(list.replace('$', ' ')));

                    // Get the Access logins.
                    String[] logins = (this.getPasswordManager() == null) ? new String[0] : this.getPasswordManager().getAccessLogins(_request);
                    // Logins are looked up by the context name requested; without a password
                    // manager the list is empty.
                    String logins_list = "";
                    for(String login : logins) logins_list += "<tr><td align=\"left\" bgcolor=\"#efefef\" width=\"35%\">" + login + "</td></tr>\n";
                    html_template = html_template.replaceAll("\\{LOGINS_ACCESS\\}", logins_list);
                    answer = html_template;
                }
                else {
                    // Any bound object that is not a Context gets the object page describing its
                    // public methods.
                    logger.log(Level.INFO, "Requesting object page on " + _request.replace('\\', '_'));
                    BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(("com/vallezo/jndi2/connector/server/template/object.tpl"))));
                    StringBuilder b = new StringBuilder();
                    String str = "";
                    while((str = br.readLine()) != null) {
                        b.append(str);
                        b.append('\n');
                    }
                    br.close();
                    String html_template = b.toString();
                    String name_class = _request.replace('\\', '_').substring(1);
                    html_template = html_template.replaceAll("\\{OBJECT_NAME\\}", _request.replace('\\', '_'));
                    html_template = html_template.replaceAll("\\{OBJECT_JAVANAME\\}", _request.replace('\\', '_').toLowerCase().charAt(0) + name_class);
                    // The simple class name has '$' replaced with '_', so nested classes show as
                    // "Outer_Inner".
                    html_template = html_template.replaceAll("\\{OBJECT_CLASSNAME\\}", obj.getClass().getSimpleName().replace('$', '_'));
                    html_template = html_template.replaceAll("\\{CONTEXT_URL\\}", Matcher.quoteReplacement(_inHeaders.get("HOST") + "/" + ((ServiceLocalInitialContext)request_context).getDomain()));
                    
                    // Retrieve the class methods into html templates
                    String methods = "";
                    String methods_with_button = "";
                    String php_methods = "";
                    // getDeclaredMethods lists only methods declared by the runtime class itself,
                    // so inherited methods never appear on this page, although the call path
                    // below, which uses getMethods, can still invoke them.
                    for(java.lang.reflect.Method m : obj.getClass().getDeclaredMethods()) {
                        if ((m.getModifiers() & Modifier.PUBLIC) != 0) {
                            methods_with_button += "<tr><td align=\"left\" bgcolor=\"#efefef\" width=\"100%\">\n";
                            // Array return types print as the component name plus "[]", so an
                            // int[] result shows as "int[]".
                            if (m.getReturnType().isArray()) {
                                methods += "   public " + m.getReturnType().getComponentType().getName() + "[] " + m.getName() + "(";
                                methods_with_button += m.getReturnType().getComponentType().getName() + "[] ";
                            }
                            else {
                                methods += "   public " + m.getReturnType().getName() + " " + m.getName() + "(";
                                methods_with_button += m.getReturnType().getName() + " ";
                            }
                            // Each method gets a button whose onClick opens the call URL in a
                            // popup named "result", with the arguments read from the text inputs
                            // built below.
                            methods_with_button += "<input onClick=\"window.open('http://" + _inHeaders.get("HOST") + "/" + ((ServiceLocalInitialContext)request_context).getDomain() + "/" + _request.replace('\\', '_') + "." + m.getName() + "(";
                            Class[] c = m.getParameterTypes();
                            int i = 0;
                            for(i = 0; i < c.length; i++) {
                                if (i != 0) methods_with_button += "\',\'";
                                else methods_with_button += "'";
                                methods_with_button += "+document.getElementById('param-" + m.getName() + i + "').value+";
                                if (i == c.length-1) methods_with_button += "'";
                            }
                            methods_with_button += ")','result','left=20,top=20,width=300,height=65,toolbar=0,resizable=1,scrollbars=1');\" type='button' value='" + m.getName() + "'/> (";
                            String tmp = "";
                            php_methods += "   function " + m.getName();
                            String php_tmp = "";
                            i = 0;
                            // Three parallel texts are built per parameter: the Java signature,
                            // naming each parameter by its type's lowercase initial (String gives
                            // "java.lang.String s"); an input field whose default value is the
                            // simple type name; and a PHP argument named after the lowercased
                            // simple type.
                            for(Class cl : c) {
                                if (tmp.length() != 0) {
                                    tmp += ",";
                                    methods_with_button += ",";
                                    php_tmp += ",";
                                }
                                tmp += cl.getName() + " " + cl.getSimpleName().toLowerCase().charAt(0);
                                methods_with_button += cl.getName() + " <input type='text' value=\'" + cl.getSimpleName() + "\' id='param-" + m.getName() + (i++) + "'/>";
                                // The backslash before '$' is needed because the PHP text is
                                // inserted with replaceAll without quoteReplacement, where "\$"
                                // yields a literal '$'.
                                php_tmp += "\\$" + cl.getSimpleName().toLowerCase();
                            }
                            php_tmp = "(" + php_tmp + ")";
                            methods += tmp + ");\n\n";
                            // Each PHP function fetches "<context_url>/name.method(args)" with
                            // file_get_contents, mirroring the call URL format handled below.
                            php_methods += php_tmp + "{\n" + "      return file_get_contents(\\$this->context_url.\'/" + _request.replace('\\', '_') + "." + m.getName() + php_tmp + "\');\n   }\n";
                            methods_with_button += ")</td></tr>";
                        }
                    }
                    // '$' is replaced first so replaceAll cannot read it as a group reference.
                    html_template = html_template.replaceAll("\\{METHODS_SIGNATURES\\}", methods.replace('$', '_'));
                    html_template = html_template.replaceAll("\\{METHOD_CALLS\\}", Matcher.quoteReplacement(methods_with_button.replace('$', '_')));
                    html_template = html_template.replaceAll("\\{PHP_METHODS_LIST\\}", php_methods);

                    // Retrieve the access logins for the current domain
                    String[] logins = (this.getPasswordManager() == null) ? new String[0] : this.getPasswordManager().getAccessLogins(((ServiceLocalInitialContext)request_context).getDomain());
                    // Here logins are fetched for the context's domain, not for the object name as
                    // on the context page.
                    String logins_list = "";
                    for(String login : logins) logins_list += "<tr><td align=\"left\" bgcolor=\"#efefef\" width=\"35%\">" + login + "</td></tr>\n";
                    html_template = html_template.replaceAll("\\{LOGINS_ACCESS\\}", logins_list);
                    answer = html_template;
                }
            }
            catch(Exception ne) {
                // Any exception on either page, whether lookup, template reading or reflection,
                // ends here.
                logger.log(Level.WARNING, "Error when looking up for the object (" + _request + ")", ne);
                _outHeaders.put("Error", "Error when looking up for the object (" + _request + ")(" + ne.getMessage() + ")");
                answer = "";
            }
        }
        else {
            // "calc.add(2,3)" splits into the object "calc", the method "add" and the arguments
            // "2" and "3"; without parentheses the whole remainder is the method name and there
            // are no arguments.
            String objectname = _request.substring(0, index_dot);
            String methodname = _request.substring(index_dot + 1, (index_open == -1)?_request.length(): index_open);
            String params[] = new String[0];
            if (index_open != -1 && index_close != -1) {
                params = _request.substring(index_open + 1, index_close).split(",");
                // "()" splits into one empty string, which is reset to no arguments so
                // zero-parameter methods match.
                if (params.length == 1 && params[0].length() == 0) params = new String[0];
            }
            logger.log(Level.INFO, "Requesting Method Call " + objectname + "." + methodname + Arrays.toString(params));
            try {
                boolean methodExists = false;
                Object obj = ((ServiceLocalInitialContext)request_context).getObject(objectname);
                if (obj == null) throw new NamingException("No object bound to " + objectname);
                String methods = "";
                // getMethods includes inherited public methods; the first one in its order with
                // the same name and parameter count is used, and a conversion failure there is not
                // retried on another overload.
                for (java.lang.reflect.Method m : obj.getClass().getMethods()) {
                    // Every public method name is gathered, each prefixed by a comma, for the
                    // error message when nothing matches.
                    methods += "," + m.getName();
                    if (m.getName().equals(methodname) && m.getParameterTypes().length == params.length) {
                        Object params_to_send[] = new Object[params.length];
                        Class params_types[] = m.getParameterTypes();
                        // Arguments are decoded only after the split on ',', so an encoded comma
                        // (%2C) stays inside one argument.
                        for(int i = 0; i < params_types.length; i++) {
                            // the arguments come URL-encoded, a '+' staying itself
                            params_to_send[i] = convertToType(URLDecoder.decode(params[i].replace("+", "%2B"), StandardCharsets.UTF_8), params_types[i]);
                        }

                        // An exception thrown by the method arrives wrapped in
                        // InvocationTargetException and is reported by the catch below.
                        Object result = m.invoke(obj, params_to_send);
                        if (result != null) {
                            // Array results become a comma list without brackets: int[]{1,2,3}
                            // gives "[1, 2, 3]" from Arrays.toString, trimmed to "1, 2, 3". A null
                            // result or void method leaves the answer empty.
                            if (result.getClass().isArray()) {
                                Object items[] = new Object[Array.getLength(result)];
                                for (int i = 0; i < items.length; i++) items[i] = Array.get(result, i);
                                String tmp = Arrays.toString(items);
                                answer = tmp.substring(1, tmp.length() - 1);
                            }
                            else answer = result.toString();
                        }
                        logger.log(Level.INFO, "Call Answer:" + ((answer.length() == 0)?"void":answer));
                        // Tells the client the runtime class of the object that answered.
                        _outHeaders.put("classname",  obj.getClass().getName());
                        methodExists = true;
                        break;
                    }
                }
                // Reached when no method matched by name and argument count.
                if (methodExists == false) throw new NamingException("No method found following the signature " + methods);
            }
            catch(Exception e) {
                // Conversion, lookup and invocation errors all end as an "Error" header and an
                // empty body.
                logger.log(Level.WARNING, "REST Connector Error", e);
                _outHeaders.put("Error", "REST Connector Error (" + e.getMessage() + ")");
                answer = "";
            }
        }
        return answer;
    }

    /**
     * convert a string into it class. It can be an array, a int, long, boolean or any object.
     * So parser is applied on the string if it is a primitive.If it is an object, a constructor
     * is called with the String and the instance is created
     * returned for the method invocation
     *
     * @param _value value into String format
     * @param _clazz Class of the returned value
     * @return value into Object
     * @exception  ClassCastException is thrown if conversion is not possible
     */
    private Object convertToType(String _value, Class _clazz) throws ClassCastException {
        // An array value is split on ',' and each piece converted recursively, so "1,2,3" for
        // int[] becomes {1, 2, 3}; since call arguments were already split on commas, a
        // multi-element array arrives only if its commas were sent as %2C.
        if (_clazz.isArray()) {
            Class class_type = _clazz.getComponentType();
            String values[] = _value.split(",");
            Object result = Array.newInstance(class_type, values.length);
            for(int i = 0; i < values.length; i++) {
                Object obj = convertToType(values[i], class_type);
                Array.set(result, i, obj);
            }
            return result;
        }
        else if (_clazz.isPrimitive() == true) {
            try {
                // Each primitive is parsed by its type name; char takes the first character, or
                // NUL for an empty value, and boolean never fails, as any text but "true" in any
                // case gives false.
                if (_clazz.getName().equals("void")) return null;
                else if (_clazz.getName().equals("int")) return Integer.parseInt(_value);
                else if (_clazz.getName().equals("short")) return Short.parseShort(_value);
                else if (_clazz.getName().equals("float")) return Float.parseFloat(_value);
                else if (_clazz.getName().equals("double")) return Double.parseDouble(_value);
                else if (_clazz.getName().equals("char")) return (_value.length() > 0)?_value.charAt(0): (char) 0;
                else if (_clazz.getName().equals("byte")) return Byte.parseByte(_value);
                else if (_clazz.getName().equals("long")) return Long.parseLong(_value);
                else if (_clazz.getName().equals("boolean")) return Boolean.parseBoolean(_value);
            }
            catch(Exception e) {
                // Parse failures such as "abc" for int are rethrown as ClassCastException with the
                // original message.
                throw new ClassCastException("Impossible to convert(server)" + _value + " into a primitive " + _clazz.getName() + " (" + e.getMessage() + ")");
            }
        }
        try {
            // For other classes a public constructor taking one String builds the value, as with
            // Integer or String itself.
            Constructor constr = _clazz.getConstructor(String.class);
            return constr.newInstance(_value);
        }
        catch(Exception e) {
            try {
                // Without such a constructor the string itself is returned when the target type
                // accepts a String, such as Object or CharSequence; otherwise the cast fails and a
                // ClassCastException is thrown.
                return _clazz.cast(_value);
            }
            catch(ClassCastException cce) {
                throw new ClassCastException("Impossible to convert" + _value + " into a primitive " + _clazz.getName() + " (" + cce.getMessage() + ")");
            }
        }
    }

    // Bind and unbind notifications need no action here, as every request looks objects up afresh.
    public void objectBound(String _domain, Object _obj) {}
    public void objectUnBound(String _domain) {}
}
