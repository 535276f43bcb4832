package com.vallezo.utils;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class Utils {

	/**
	 * Try to bind the port, if already in use then return false
	 * @param port Interger
	 * @return boolean
	 */
	public static boolean checkAvailablePort(int port) {
		try {
			// Any IOException, not only a port already in use, gives false.
			ServerSocket server = new ServerSocket(port);			
			server.close();
			return true;
		} catch (IOException ex) {						
		}
		return false;
	}
}
