package com.vallezo.jndi2.http;

import java.util.Map;

/**
 * An interface listening to request events from HttpServer
 */
public interface RequestListener {

	/**
	 * Handles a Http request
	 * @param request the request path
	 * @param headers all headers defined
	 * @param responses headers to write on the response (i.e. "Error" means that an error occurred)
	 * @return a string containing the answer for the Http request
	 */
	String handle(String request, Map<String,String> headers, Map<String,String> responses);
}
