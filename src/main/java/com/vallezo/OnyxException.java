package com.vallezo;

/**
 * <p>
 * Class to throws when an error happen in Onyx
 * </p>
 *
 */
public class OnyxException extends Exception {

	/**
	 * Required variable
	 */
	static final long serialVersionUID = -6834936132450855205L;

	/**
	 * <p>
	 * Constructor without a cause defined
	 * </p>
	 *
	 * @param message - The information about the error if available
	 */
	public OnyxException(String message) {
		// Built without a cause, so getCause() returns null.
		super(message);
	}
	
	/**
	 * <p>
	 * Constructor with a cause defined
	 * </p>
	 * 
	 * @param message - The information about the error if available
	 * @param cause - The cause of the exception
	 */
	public OnyxException(String message, Throwable cause) {
		// Keeps the original throwable so the logged stack trace shows the underlying failure.
		super(message, cause);
	}
}
