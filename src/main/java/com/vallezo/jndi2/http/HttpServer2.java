package com.vallezo.jndi2.http;

import com.vallezo.jndi2.PasswordManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer2 implements Runnable {

	/** Logger */
    protected static Logger logger = Logger.getLogger(HttpServer2.class.getName());
    
	/** Session Timeout on server set to 30  min */
    public static final long SESSION_TIMEOUT = 30*60*1000L;

    /** Password Manager */
    protected PasswordManager passwordManager=null;

    /** Request listeners */
    protected List<RequestListener> listeners=null;

	/** Store the sessions according to ip address on client */
    protected Map<InetAddress,Long> sessions = null;
    /** Store the credential according to ip address on client */
    protected Map<InetAddress,Hashtable<String,String>> credentials = null;
    
	// Is the server running
	private volatile boolean running = false;

	/** The listening socket, closed by stop */
	private ServerSocket serverSocket = null;

    /** Listening Port */
    private int port = 0;

	/** Lock used when handing a request over to a handler */
	private Object lock = new Object();

    /**
     * Construct a new Http Server on the
     * given port.
     *
     * @param port the port to listen for request
     */
    public HttpServer2(int port) {
    	this(port,null);
	}
    
	/**
     * Construct a new Http Server on the
     * given port and use the password manager
     * if sent
     *
     * @param port the port to listen for request
     */
    public HttpServer2(int port, PasswordManager passwordManager) {
        logger.log(Level.INFO,"Creating a Http Server on "+port);
        this.port = port;
        this.passwordManager = passwordManager;
        listeners=new Vector<RequestListener>();
        sessions = new Hashtable<InetAddress,Long>();
        credentials = new Hashtable<InetAddress, Hashtable<String,String>>();
    }

    /**
     * Gets the password manager
     * @return the password manager associated with this server
     */
    public PasswordManager getPasswordManager() {
        return passwordManager;
    }

	/**
	 * Gets the credentials of the session of the given address if it is still valid
	 * @param address ip address of the session
	 * @return the session credentials
	 */
	public Map<String,String> getSession(InetAddress address) {
		if(sessions.containsKey(address) && (System.currentTimeMillis()-sessions.get(address))<=SESSION_TIMEOUT) {
			return credentials.get(address);
		}
		return new HashMap<String,String>();
	}

    /**
     * Add a session for the given connection
     * @param address ip address to add session
     * @param username
     * @param password
     */
    public void addSession(InetAddress address, String username, String password) {
    	sessions.put(address,System.currentTimeMillis());
        Hashtable<String,String> credentialDetails = credentials.get(address);
        if(credentialDetails==null) {
            credentialDetails = new Hashtable<String,String>();
        }
        credentialDetails.put(username,password);
    	credentials.put(address,credentialDetails);
    }

    /**
     * Remove the session linked to connection
     * @param address ip address to remove session
     */
    public void removeSession(InetAddress address) {
    	sessions.remove(address);
        credentials.remove(address);
    }

	/*
	 * Clean all session that has timeout
	 */
	public void cleanSessions() {
		long now = System.currentTimeMillis();
		Iterator<InetAddress> it = sessions.keySet().iterator();
		while( it.hasNext()) {
			InetAddress address = it.next();
			long timestamp = sessions.get(address);
			if(now-timestamp>SESSION_TIMEOUT) {
				it.remove();
                credentials.remove(address);
			}
		}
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
    	try {
    		if (serverSocket != null) serverSocket.close();
    	}
    	catch(IOException ioe) {
    		// already closed
    	}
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
	public String fireEventToRequestListeners(String request, Map<String,String> headers, Map<String,String> responses) {
		String response = "";
		for(RequestListener listener : listeners) {
			response += listener.handle(request, headers, responses);
		}
		return response;
	}

    /**
     * Running the Http Server
     */
    public void run() {
    	Thread.currentThread().setName("HttpServer-"+port);
        try {
    		// Create a new socket endpoint
            serverSocket = new ServerSocket(port);
            logger.log(Level.INFO,"HttpServer running on port "+serverSocket.getLocalPort());

            // Server loop
            while(running) {

            	// Wait for connections
            	Socket socket = serverSocket.accept();

            	// clean sessions
            	cleanSessions();

				try {
					// Hand request over to the request handler
					synchronized(lock) {
						HttpRequestHandler handler = new HttpRequestHandler(socket, this );
						Thread thread = new Thread(handler);
						thread.start();
					}
				}
				catch(Exception exp) {
					logger.log(Level.WARNING,"A severe error occurred when handling a client connection ("+exp.getMessage()+")", exp);
				}
            }
        }
        catch(IOException ioe) {
            // stop closes the socket, which ends a waiting accept
            if (running) logger.log(Level.SEVERE,"Error occurred when running the Http Server (Serious stopping)", ioe);
        }
        logger.log(Level.INFO,"Http Server stopped");
    }
}
