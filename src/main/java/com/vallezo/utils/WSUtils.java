package com.vallezo.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import java.util.Base64;

public abstract class WSUtils {

	
	/**
	 * Call a remote services via the GET Http method
	 * @param url URL
	 * @param username String
	 * @param password String
	 * @param call String
	 * @throws MalformedURLException 
	 * @return String
	 */
	public static String callService(URL url, String username, String password, String call)  throws Exception {
		// The call string is resolved relative to url, so a call starting with a slash replaces
		// the whole path.
		return callService(new URL(url, call), username, password);
	}
	

	/**
	 * Call a remote services via the GET Http method
	 * @param url URL
	 * @param username String
	 * @param password String
	 * @return String
	 */
	public static String callService(URL url, String username, String password)  throws Exception {
		URLConnection con = url.openConnection();
		if (username!=null && password!=null) {
			// HTTP Basic credentials are "user:password" in base64, e.g. "a:b" becomes "YTpi".
			// They are sent only when both are non-null.
			String authentication = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			con.setRequestProperty("Authorization", "Basic " + authentication);
		}
		// For status codes 400 and above getInputStream throws, so the non-200 branch below only
		// sees other codes.
		// Get the headers
		Hashtable<String,String> headers = new Hashtable<>();
		// The response body
		String responseBody = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			String read = null;
			while ((read = in.readLine()) != null) {
				// Lines are joined with no separator, so line breaks in the body are lost.
				responseBody += read;
			}
		}
		// Load the headers
		for (int i=0; i<con.getHeaderFields().size(); i++) {
			// Index 0 is the status line, whose key is null, so it is skipped.
			if (con.getHeaderFieldKey(i)!=null) {
				headers.put(con.getHeaderFieldKey(i), con.getHeaderField(i));
			}
		}

		// Get the response code
		int responseCode = ((HttpURLConnection) con).getResponseCode();
		String responseMessage = ((HttpURLConnection) con).getResponseMessage();

		// Verify the code
		if (responseCode==200) {
			return responseBody;
		} else throw new RuntimeException("The method call got the a wrong response code: " + responseCode + " " + responseMessage);
	}


	/**
	 * Main
	 * @param args String[]
	 */
	public static void main(String[] args) {
		
		// Verify the arguments
		if (args.length<1 || args[0].toLowerCase().indexOf("help")!=-1) {
			System.out.println("WSUtils lets you call a service from a commandline.");
			System.out.println("Usage: WSUtils http//contextServer.com/object.method(arg) [username password]");
			System.exit(1);
		}
		
		// Load the URL
		URL url;
		try {
			url = new URL(args[0]);			
		
			// Now the optional username and password
			String username = null;
			String password = null;
			// Credentials are used only when both are given; a lone username is ignored.
			if (args.length>=3) {
				username = args[1];
				password = args[2];
			}
			
			// Now do the call and render the response
			System.out.println(WSUtils.callService(url, username, password));
			// Exits with 0 on success and 1 on bad usage or any error.
			System.exit(0);
		} catch (Throwable t) {
			System.out.println("Error: " + t.getMessage());
			System.out.println("Usage: WSUtils http//contextServer.com/object.method(arg) [username password]");
			System.exit(1);
		}		
		System.exit(0);
	}

}
