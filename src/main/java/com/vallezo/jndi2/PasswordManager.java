package com.vallezo.jndi2;

/**
 * A password manager behaviour.
 */
public interface PasswordManager {

   /**
    * Return true if the credentials are valid for the specified context name
    * @param login the login
    * @param credentials the credentials
    * @param context the context name
    * @return true if the credentials are valid, false if not
    */
   boolean checkCredentials(String login, String credentials, String context);

   /**
    * Return all the context names
    * @return the context names
    */
   String[] getContexts();
   
   /**
    * Return all the logins for the specified context name
    * @param context the context name
    * @return the login able to use this context
    */
   String[] getAccessLogins(String context);
   
}
