package com.vallezo.jndi2;

/**
 * The context listener behaviour.
 */
public interface ContextListener {

   /**
    * A new object is now available in the context
    * @param name the name of the binding
    * @param object the object
    */
   void objectBound(String name, Object object);
   
   /**
    * An object is not anymore available in the context
    * @param name the name of the binding
    */
   void objectUnBound(String name);

}
