/*
 * Exposes any object to JMX as a dynamic MBean with one read-only "classname" attribute, which
 * reports the wrapped object's runtime class, and one operation per method declared directly on
 * that class. getMBeanInfo describes those operations by reflection, and invoke finds them again
 * by name and parameter types. The constructor's name only appears in the MBean description.
 * Attribute writes are refused or ignored, so the object changes only through its own methods.
 */
package com.vallezo.jndi2.connector.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * Service Bean for Onyx Service objects.
 * 
 */
public class ServiceMBean implements DynamicMBean {
  /** The logger for this class. */
  protected static Logger logger = Logger.getLogger(ServiceMBean.class.getName());
  /** The MBEan name. */
  protected String name = null;
  /** The object. */
  protected Object object = null;

  /** Constructor. 
   * @param name the JMSX object name. */
  public ServiceMBean(String name, Object object) {
    super();
    logger.log(Level.INFO, "Creating the dynamic MBean for "+name);
    this.object = object;
    this.name = name;
  }

  @Override
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // Attribute names are compared case-sensitively, so any other name, "className" included, ends
    // in AttributeNotFoundException.
    if (attribute.equals("classname")) {
      return object.getClass().getName();
    }
    throw new AttributeNotFoundException("No such attribute: "+attribute);
  }

  @Override
  public AttributeList getAttributes(String[] attributes) {
    // The requested names are not consulted, so the list always holds the single classname entry,
    // even for an empty request.
    AttributeList al = new AttributeList();
    // only the classname attribute is exposed
    Attribute attr = new Attribute("classname", object.getClass().getName());
    al.add(attr);
    return al;
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[1];
    MBeanAttributeInfo attrInfo = new MBeanAttributeInfo("classname", "java.lang.String", "Classname of the service object", true, false, false);
    attrs[0] = attrInfo;
    // The array is sized from the methods declared on the concrete class (any visibility,
    // inherited ones excluded). The loop below calls getDeclaredMethods again and fills the slots
    // in order.
    MBeanOperationInfo[] opers = new MBeanOperationInfo[object.getClass().getDeclaredMethods().length];
    int index = 0;
    for (Method method:object.getClass().getDeclaredMethods()) {
      Class<?>[] paramTypes = method.getParameterTypes();
      MBeanParameterInfo[] paramInfos = new MBeanParameterInfo[paramTypes.length];
      int i = 0;
      for (Class<?> clazz:paramTypes) {
        // Parameter names come from the type, so a (String, int) method gets "string" and "int",
        // and two parameters of the same type share a name.
        paramInfos[i++] = new MBeanParameterInfo(clazz.getSimpleName().toLowerCase(), clazz.getName(), "");
      }
      opers[index++] = new MBeanOperationInfo(method.getName(), "", paramInfos, method.getReturnType().getName(), MBeanOperationInfo.ACTION);
    }    
    // The MBean class reported is this wrapper's, not the wrapped object's, and no constructors or
    // notifications are described.
    return new MBeanInfo(getClass().getName(), "Onyx Service Object: "+name, attrs, null, opers, null);
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    try {
      // The first declared method whose name matches is called, provided its parameter class names
      // equal the signature element by element. For example, {"java.lang.String"} selects
      // foo(String) over foo(int); with a null signature, the first same-named overload in
      // reflection order is taken whatever the params.
      for (Method method:object.getClass().getDeclaredMethods()) {
        if (actionName.equals(method.getName())
            && (signature == null || Arrays.equals(signature, Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray()))) {
          return method.invoke(object, params);
        }
      }
    }
    catch (InvocationTargetException ite) {
      // An exception thrown by the target method is unwrapped so the client sees the real cause;
      // an Error cause stays inside the InvocationTargetException.
      throw new MBeanException(ite.getCause() instanceof Exception ? (Exception) ite.getCause() : ite, actionName);
    }
    catch (Exception e) {
      // Other reflective failures, such as a wrong argument count or type or an inaccessible
      // method, become ReflectionException.
      throw new ReflectionException(e, actionName);
    }
    // Reached only when no declared method matched the name and signature.
    throw new ReflectionException(new NoSuchMethodException(actionName));
  }

  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    throw new AttributeNotFoundException("No such attribute: "+attribute.getName());
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    // Nothing is settable, so the list of attributes actually set is always empty.
    return new AttributeList();
  }

}
