package com.vallezo.jndi2;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ServiceNamingEnumeration<T>
	implements NamingEnumeration {

	/**
	 * The NameClassPair type parameter 
	 */
	public static final boolean NAME_CLASS_PAIR = true;

	/**
	 * The Binding type parameter 
	 */
	public static final boolean BINDING = false;

	/**
	 * The database being enumerated
	 */
	private Map<String, Object> database = null;
	
	/**
	 * The current set of names being enumerated
	 */
	private Iterator<String> names = null;
	
	/**
	 * The type of the enumeration, either NameClassPair or Binding
	 */
	private boolean classNameOrObject = false;

	/**
	 * Main constructor - the enumeration class requires a service local initial
	 * context or a map as an argument. Otherwise it fails at instanciating.
	 * Once instanciated, the keys of the database are iterated directly.
	 * @param obj The context or map to enumerate
	 * @param classNameOrObject The type of the enumeration
	 * @throws NamingException If the object is neither a ServiceLocalInitialContext
	 *                          nor a Map
	 */
	protected ServiceNamingEnumeration(Object obj, boolean classNameOrObject) 
		throws NamingException {
		if (obj instanceof ServiceLocalInitialContext) {
			database = ((ServiceLocalInitialContext) obj).database;
		} else if (obj instanceof Map) {
			database = (Map) obj;
		} else {
			throw new NamingException("Cannot create a naming enumeration on an unknow object type");
		}
		names = database.keySet().iterator();
		this.classNameOrObject = classNameOrObject;
	}

	/**
	 * @see javax.naming.NamingEnumeration#close()
	 */
	public void close()
		throws NamingException {
		database = null;
		names = null;
	}
	
	/**
	 * @see javax.naming.NamingEnumeration#hasMore()
	 */
	public boolean hasMore()
		throws NamingException {
		return names.hasNext();
	}
	
	/**
	 * @see javax.naming.NamingEnumeration#next()
	 */
	public T next()
		throws NamingException {
		String s = names.next();
		if (classNameOrObject == NAME_CLASS_PAIR) {
			return (T) new NameClassPair(s, database.get(s).getClass().getName());
		} else {
			return (T) new Binding(s, database.get(s));
		}
	}
	
	/**
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		try {
			return hasMore();
		} catch (NamingException ne) {
			throw new NoSuchElementException("Internal naming exception encountered: " + ne.getMessage());
		}
	}
	
	/**
	 * @see java.util.Enumeration#nextElement()
	 */
	public T nextElement() {
		try {
			return next();
		} catch (NamingException ne) {
			throw new NoSuchElementException("Internal naming exception encountered: " + ne.getMessage());
		}
	}

}
