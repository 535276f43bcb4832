package com.vallezo.jndi2.http;

import com.vallezo.jndi2.PasswordManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

/**
 * This class is a Light Http Server that permit to listen
 * on a specific port request and answers to these request.
 * 
 * <p>
 *  This server uses asynchronous management using the java.nio API.
 * </p>
 *
 */
public class HttpServer implements Runnable {

	/** Logger */
	protected static Logger logger = Logger.getLogger(HttpServer.class.getName());
	
	/** 30 mins Session Timeout on server */
	protected static final long SESSION_TIMEOUT = 30*60*1000L;
	
	/** Store the sessions according to ip address on client */
	protected Map<String,Long> sessions = null;
	
	/** Listening Port */
	protected int port = 8000;
	
	/** Is the server running */
	protected volatile boolean running = false;
	
	/** List of Request Listeners */
	protected List<RequestListener> listeners = null;
	
	/** Password Manager */
	protected PasswordManager passwordManager = null;

	/** The part of a request read so far, per client, until the end of its headers */
	protected Map<SocketChannel,String> partialRequests = new Hashtable<SocketChannel,String>();

	/**
	 * Constructs a new Server listening on the given port
	 * @param port the listening port
	 */
	public HttpServer(int port) {
		this(port,null);
	}
	
	/**
	 * Constructs a new Server listening on the given port with
	 * an associated PasswordManager
	 * @param port the listening port
	 */
	public HttpServer(int port, PasswordManager passwordManager) {
		logger.log(Level.INFO,"Creating a Http server on "+port);
		this.port = port;
		this.passwordManager = passwordManager;
		listeners = new Vector<RequestListener>();
		sessions = new Hashtable<String,Long>();
	}
	
	/**
	 * Start the server
	 */
	public void start() {
		this.running = true;
		new Thread(this).start();
	}
	
	/**
	 * Stop the server
	 */
	public void stop() {
		this.running = false;
	}
	
	/**
	 * Add a request listener 
	 * @param listener to add
	 */
	public void addRequestListener(RequestListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Remove the listener if part of the listeners
	 * @param listener to remove
	 */
	public void removeRequestListener(RequestListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Fire the request to the request listeners
	 * <p>
	 * Aggregates the response from each listener
	 * </p>
	 * @param request
	 * @param headers
	 * @param responses
	 * @return the aggregated response to send to the client
	 */
	public String fireEventToRequestListeners(String request, Hashtable<String,String> headers, Hashtable<String,String> responses) {
		String response = "";
		for(RequestListener listener : listeners) {
			response += listener.handle(request, headers, responses);
		}
		return response;
	}
	
	/**
	 * Gets the password manager
	 * @return the password manager associated with this server
	 */
	public PasswordManager getPasswordManager() {
		return passwordManager;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		Thread.currentThread().setName("HttpServer-"+port);
		try {
			// Charset and its decoder
			Charset charset = Charset.forName("ISO-8859-1");
			CharsetEncoder encoder = charset.newEncoder();
			CharsetDecoder decoder = charset.newDecoder();

			// Allocate a byte buffer (512 bytes) to hold the request.
			ByteBuffer buffer = ByteBuffer.allocate(512);

			// create a selector
			Selector selector = Selector.open();
			
			// Create a new ServerSocketChannel
			ServerSocketChannel server = ServerSocketChannel.open();
			server.socket().bind(new InetSocketAddress(port));
			server.configureBlocking(false);
			SelectionKey serverkey = server.register(selector,SelectionKey.OP_ACCEPT);
	
			logger.log(Level.INFO,"Http ready to listen");
			// Loop until stopped
			while (running) {
				// wait for an event.
				selector.select();
				// Get the set of keys that identify channels with something to tell us
				Set keys = selector.selectedKeys();
				// clean session
				long now = System.currentTimeMillis();
				Iterator<Long> it = sessions.values().iterator();
				while(it.hasNext()) {
					Long time = it.next();
					if(now-time>SESSION_TIMEOUT) {
						it.remove();
					}
				}
				// Loop through the keys
				Iterator i = keys.iterator();
				while (i.hasNext()) {
					// get the next key
					SelectionKey key = (SelectionKey) i.next();
					// remove it from the list
					i.remove();
					// The server channel ?
					if (key == serverkey) {
						// ready to accept
						if (key.isAcceptable()) {
							// Accept a client connection
							SocketChannel client = server.accept();
							client.configureBlocking(false);
							SelectionKey clientkey = client.register(selector, SelectionKey.OP_READ);
							clientkey.attach(new Integer(0));
							logger.log(Level.INFO,"New connection ");
						}
					}
					else {
						SocketChannel client = null;
						try {
							// client waiting to read
							client = (SocketChannel) key.channel();
							// read the content
							if (key.isReadable()) {
								// fill the buffer
								int bytesread = client.read(buffer);
								// connection closed 
								if (bytesread == -1) {
									partialRequests.remove(client);
									key.cancel();
									client.close();
								}
								else {
									// read the buffer as a string, after what the client sent before
									buffer.flip();
									String request = partialRequests.getOrDefault(client, "") + decoder.decode(buffer).toString();
									buffer.clear();
									if (request.indexOf("\r\n\r\n") == -1 && request.indexOf("\n\n") == -1) {
										// wait for the rest of the headers
										partialRequests.put(client, request);
										continue;
									}
									partialRequests.remove(client);

									// reading the request
									logger.log(Level.INFO,"Analyzing the request");
									BufferedReader in = new BufferedReader(new StringReader(request));
									Hashtable<String,String> headers = new Hashtable<String,String>();
									String requestBody = "";
									String requestGet = "";
									String read = null;
									// 0 = nothing read
									// 1 = headers
									// 2 = body
									// 3 = not an http request
									int state = 0;
									while ((read = in.readLine()) != null ) {
										switch(state) {
											// seek for the first line
											case 0 :
												if (read.indexOf("HTTP") != -1)
													requestGet = read.substring(read.indexOf('/')+1,read.indexOf(' ',read.indexOf('/')));
												else
													state = 3; // not own http request
												if(state==0) state = 1;
												break ;
											// reading the headers
											case 1 :
												// end of headers
												if(read.length()==0) state = 2;
												else {
													int sep = read.indexOf(':');
													if(sep!=-1) {
														headers.put(read.substring(0,sep).trim().toUpperCase(), read.substring(sep+1).trim()) ;
													}
												}
												break ;
											case 2 :
												requestBody += read ;
												break ;
										}
										if(state==3) break;
									}
									in.close();

									// building the response
									String response = "";
									String errorMessages = "";
									Hashtable<String,String> responseHeaders = new Hashtable<String,String>();
									responseHeaders.put("Content-type","text/plain");
									responseHeaders.put("Cache-Control","no-cache");
									responseHeaders.put("Server","Onyx/3.0");

									// clean path
									while(requestGet.indexOf("//")!=-1) {
										requestGet = requestGet.replaceAll("//", "/") ;
									}
									String path = requestGet;

									// get url path for authentication
									int lastSlash = path.lastIndexOf('/');
									if(lastSlash!=-1) path = path.substring(0,lastSlash);
									
									logger.log(Level.INFO,"Http path:"+path);
									// check the authentification part
									String[] credential = null;
									String ip = client.toString().substring(client.toString().lastIndexOf('/')+1,client.toString().lastIndexOf(':'));
									if(headers.get("AUTHORIZATION")!= null) {
										int basicIndex = headers.get("AUTHORIZATION").indexOf("Basic ");
										if(basicIndex!=-1) {
											String base64Authorization = headers.get("AUTHORIZATION").substring(basicIndex+6);
											try	{
												// decode the base64 credentials
												String decodedAuthorization = new String(Base64.getDecoder().decode(base64Authorization));
												String[] arrayAuthorization = decodedAuthorization.split(":", 2);
												if(arrayAuthorization.length<2) {
													logger.log(Level.INFO,"The authorization header does not contain a couple username:password "+
																	"(using no authorization)");
												}
												else {
													credential = new String[]{arrayAuthorization[0],arrayAuthorization[1]};
												}
											}
											catch(Exception exp) {
												logger.log(Level.INFO,"Error when dealing with authorization (using no authorization)",exp);
											}
										}
									}
		
									int code = 404;
									if(state==3) {
										code = 400;
										errorMessages = "Wrong HTTP Request";
									}
									// check authentication
									else if(passwordManager!=null &&
											// check authentication: a session of the address does not stand for the credentials
											(credential==null || !passwordManager.checkCredentials(path, credential[0],credential[1]))
									) {
										String errorMsg = "No credentials provided";
										if(credential != null ) {
											errorMsg = "wrong credentials ["+credential[0]+"]";
											errorMessages = errorMsg; 
										}
										logger.log(Level.INFO, "Authorization denied "+client+errorMsg);
										code = 401;
										responseHeaders.put("WWW-Authenticate", "Basic realm=\"Onyx\"");
										response = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H1>401 Unauthorised.</H1><br>"+errorMessages.replaceAll("\n", "<br/>")+"</BODY></HTML>";
										
									}
									else {
										logger.log(Level.INFO, "Authorization granted "+client);
										// update session
										sessions.put(ip, System.currentTimeMillis());
										// fire to listeners
										response = fireEventToRequestListeners(requestGet,headers,responseHeaders);
										if (response!=null && responseHeaders.get("Error") == null) {
											code = 200;
										}
										else {
											code = 400;
											errorMessages = "Could not get answer to this request";
											response = "<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H1>400 Bad Request.</H1><br>"+errorMessages.replaceAll("\n", "<br/>")+"</BODY></HTML>";
										}
									}
									if (response == null || (code != 200)) {
										responseHeaders.put("Content-type","text/html");
										if(responseHeaders.get("Error")==null) {
											responseHeaders.put("Error", errorMessages);
										}
										else {
											errorMessages = responseHeaders.get("Error");
										}
									}
									String fullResponse = "HTTP/1.0 "+ code + "\n";
									Enumeration<String> e = responseHeaders.keys();
									while(e.hasMoreElements()) {
										String keyHeader = e.nextElement();
										fullResponse += keyHeader + ": " +responseHeaders.get(keyHeader) + "\n";
									}
									fullResponse += "\n" + response + "\n";
									ByteBuffer output = encoder.encode(CharBuffer.wrap(fullResponse));
									while (output.hasRemaining()) client.write(output);
									int num = ((Integer) key.attachment()).intValue();
									key.attach(new Integer(num + 1));
									client.close();
								}
							}
						}
						// something went wrong
						catch(IOException ioe) {
							logger.log(Level.WARNING,"A severe error occurred when handling a client connection ("+ioe.getMessage()+")", ioe);
							if(client!=null) client.close();
						}
					}
				}
			}
			selector.close();
			server.close();
		}
		catch(IOException ioe) {
			logger.log(Level.SEVERE,"Error occurred when running the Service Context Server", ioe);
		}
	}
}
