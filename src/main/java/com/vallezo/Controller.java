package com.vallezo;

/**
 * This class is the controller interface, all controllers must implements this interface in order to work.
 * 
 */
public interface Controller {
	
	/**
	 * This method is called when the controller need to Initialise.
	 */
	public void startControl();
	
	 /**
     * This method is call when the controller need to clean up to shutdown
     */
    public void stopControl();
}
