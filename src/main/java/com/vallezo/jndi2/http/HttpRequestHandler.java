package com.vallezo.jndi2.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

/**
 * This class represents one connection with one end to the HttpServer.
 */
class HttpRequestHandler implements Runnable {

	/** Logger */
	protected static Logger logger = Logger.getLogger(HttpServer.class.getName());

	/** Reference to the server */
	protected HttpServer2 server = null;

	/** Carriage return and line feed */
	private static final String CRLF = "\r\n";

	/** Accepted socket to read/write for the current request */
	private Socket socket = null;
	/** Outputstream to write response on */
	private Writer writer= null;
	private BufferedReader reader= null;

	/**
	 * Construct a new HttpRequestHandler
	 * @param socket socket that connected
	 * @throws Exception if something goes wrong during the creation of the new handler
	 */
	public HttpRequestHandler(Socket socket, HttpServer2 server) throws Exception {
		logger.log(Level.INFO, "New connection accepted "+socket.getInetAddress()+":"+socket.getPort());
		this.socket = socket;
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		this.server = server;
	}

	/**
	 * Thread main execution method -- this is the thread processing
	 * the client requests.<br/>
	 * This thread will deal with :
	 * <ul>
	 * 	<li>Creating the authentication session if required</li>
	 * 	<li>Parsing the request to insert it in a same-key Hashtable</li>
	 * 	<li>Building and writing the response to the client</li>
	 * 	<li>Close the socket channel on client side</li>
	 * </ul>
	 * <br/>
	 * The created session will be based on IP Address and the responsability of
	 * expiring the session will be done by the server
	 */
	public void run() {
		try {
			processRequest() ;
		}
		catch(Exception exp) {
			logger.log(Level.WARNING,"Error occurred when handling a client request ("+exp.getMessage()+")", exp);
		}
		finally {
			try {
				socket.close();
			}
			catch(Exception exp) {
				// already closed
			}
		}
	}

	/**
	 * Process a request
	 */
	private void processRequest() throws Exception {
		Map<String,String> requestHeaders = new Hashtable<String,String>();
		Map<String,String> responseHeaders = new Hashtable<String,String>();
		// Requested path
		String path = null;

		// Read request headers and the content
		String headerLine;
		while(true) {
		    // Get the headers of the requet
			headerLine = reader.readLine();
			if (headerLine == null) {
				// the client closed the connection before the end of the headers
				return;
			}
			if ((headerLine.equals(CRLF) || (headerLine.equals("")))) {
				break;
			}
			StringTokenizer s = new StringTokenizer(headerLine);
			String temp = s.nextToken();
			if (temp.equals("GET") || temp.equals("POST")) {
				path = s.nextToken();
				logger.log(Level.INFO, "HTTP Path Requested: " + path);
			}
			else {
				int indexSeparator = temp.indexOf(':');
				if(indexSeparator!=-1) {
					requestHeaders.put(temp.substring(0,indexSeparator).toUpperCase().trim(),headerLine.substring(temp.length()).trim());
				}
			}
		}

		// check the authentification part
		String[] credentials = null;
		if(requestHeaders.get("AUTHORIZATION")!= null) {
			int basicIndex = requestHeaders.get("AUTHORIZATION").indexOf("Basic ");
			if(basicIndex!=-1) {
				String base64Authorization = requestHeaders.get("AUTHORIZATION").substring(basicIndex+6);
				try	{
					// decode the base64 credentials
					String decodedAuthorization = new String(Base64.getDecoder().decode(base64Authorization));
					String[] arrayAuthorization = decodedAuthorization.split(":", 2);
					if(arrayAuthorization.length<2) {
						logger.log(Level.INFO,"The authorization header does not contain a couple username:password "+
										"(using no authorization)");
					}
					else {
						credentials = new String[]{arrayAuthorization[0],arrayAuthorization[1]};
					}
				}
				catch(Exception exp) {
					logger.log(Level.INFO,"Error when dealing with authorization (using no authorization)",exp);
				}
			}
		}

		int code = 404;
		String response = "";
		String errorMessages = "";
		boolean credentialsOK = true;

		// check authentication
		if(server.getPasswordManager()!=null) {
			if(credentials != null) {
				// the given credentials decide, whatever the session of the address holds
				credentialsOK = server.getPasswordManager().checkCredentials(path,credentials[0],credentials[1]);
			}
			else {
				credentialsOK = false;
			}
		}

		// request is denied
		if(!credentialsOK) {
			String errorMsg = "No credentials provided";
			if(credentials != null ) {
				errorMsg = "Wrong credentials ["+credentials[0]+"]";
				errorMessages = errorMsg;
			}
			logger.log(Level.INFO, "Authorization denied "+socket.getInetAddress()+" "+errorMsg);
			code = 401;
			responseHeaders.put("WWW-Authenticate", "Basic realm=\"Onyx\"");
			response = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H1>401 Unauthorised.</H1><br>"+errorMessages.replaceAll("\n", "<br/>")+"</BODY></HTML>";

		}
		else {
			logger.log(Level.INFO, "Authorization granted "+socket.getInetAddress());
			// update session
			if(credentials != null) {
				server.addSession(socket.getInetAddress(),credentials[0],credentials[1]);
			}

			// fire to listeners
			response = server.fireEventToRequestListeners(path, requestHeaders, responseHeaders);

			if (response!=null && responseHeaders.get("Error") == null) {
				code = 200;
			}
			else {
				code = 400;
				errorMessages = "Could not get answer to this request";
				response = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H1>400 Bad Request.</H1><br>"+errorMessages.replaceAll("\n", "<br/>")+"</BODY></HTML>";
			}
		}

		// something went wrong update the error message
		if (response == null || (code != 200)) {
			if(responseHeaders.get("Error")==null) {
				responseHeaders.put("Error", errorMessages);
			}
			else {
				errorMessages = responseHeaders.get("Error");
			}
		}

		// Build the header response
		String fullResponse = "HTTP/1.0 "+ code + CRLF;
		Iterator<String> it = responseHeaders.keySet().iterator();
		while(it.hasNext()) {
			String keyHeader = it.next();
			fullResponse += keyHeader + ": " +responseHeaders.get(keyHeader) + CRLF;
		}
		fullResponse += "Content-Type: text/html; charset=UTF-8" + CRLF;
		fullResponse += "Content-Length: " + response.getBytes("UTF-8").length + CRLF;
		fullResponse += CRLF;
		// and the response
		fullResponse += response ;
		// write the result
		writer.write( fullResponse ) ;
		try {
			writer.close() ;
			reader.close();
			socket.close();
		}
		catch(Exception exp) {
			// nothing to do : if there is an error on the stream it is because the client has already disconnected
		}
	}
}
