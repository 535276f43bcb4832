/*
 * Compares the configured local Onyx version with the first line of a remote version file on a
 * background thread, and logs a notice when they differ. Any exception is logged at INFO and
 * otherwise ignored.
 */
package com.vallezo.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check that they local version is not obsolete from the last current version
 * 
 */
public class CheckVersion extends Thread {
	/**
	 * Logging
	 */
	protected static Logger logger = Logger.getLogger(CheckVersion.class.getName());

	/**
	 * The remote location
	 */
	private static final String REMOTE_VERSION_LOCATION = "http://www.updates.example/onyx/onyx.version";
	
	/**
	 * The local version
	 */
	protected String localVersion = null;
	
	/**
	 * Constructor
	 */
	public CheckVersion(String localVersion) {
		this.localVersion = localVersion;
	}
	
	@Override
	public void run() {
		setName("VersionChecker");
		logger.log(Level.INFO, "Checking if Onyx is up to date");	
		try {
			URL url = new URL(REMOTE_VERSION_LOCATION);
			String remoteVersion = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
				remoteVersion = reader.readLine();
			}
			// A remote line of "1.2.0" against local "1.0.0" logs the upgrade notice. An empty
			// response leaves remoteVersion null, which also counts as different.
			if (!localVersion.equals(remoteVersion)) {
		        logger.log(Level.INFO, "Your onyx version(" + localVersion +") is obsolete, please upgrade to version: " + remoteVersion);
		        logger.log(Level.WARNING, "Your onyx version(" + localVersion +") is obsolete, please upgrade to version: " + remoteVersion);
			}
			logger.log(Level.INFO, "Check complete");	
		} catch (Exception e) {
			// URL, network or read errors end up here and only produce an INFO message.
			logger.log(Level.INFO, "By-passing the test, reason: " + e.getMessage());	
		}
	}
}
