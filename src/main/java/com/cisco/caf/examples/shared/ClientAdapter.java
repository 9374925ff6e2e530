/*
 * Builds the XMCP Client for the example programs from the properties held by
 * ClientConfigurationStore, and keeps one client at a time in a static field. getClient first
 * disconnects and drops any earlier client. When the Service Discovery Enabled setting is true, it
 * tries discovery. If discovery is off, throws UnknownHostException or yields null, it creates the
 * client from the version, forwarder, port and label settings.
 */
package com.cisco.caf.examples.shared;

import com.cisco.caf.xmcp.Client;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the example programs' client from the settings in {@link ClientConfigurationStore}.
 */
public class ClientAdapter {

	private static final Logger _logger = Logger.getLogger(ClientAdapter.class.getCanonicalName());
	/**
	 * The client made by the latest getClient call; every call replaces it.
	 */
	private static Client _client;

	private ClientAdapter() {
	}

	/**
	 * A client made by an earlier call is disconnected first, so new settings take effect. With
	 * service discovery enabled the forwarder is discovered; when discovery finds none, the
	 * forwarder settings are used.
	 */
	public static synchronized Client getClient() {
		if (_client != null) {
			_client.disconnect();
			_client = null;
		}
		Properties props = ClientConfigurationStore.getInstance().getProps();
		String userName = props.getProperty("Username");
		String password = props.getProperty("Password");
		// Used by both paths; a non-numeric Domain throws NumberFormatException before any client
		// is made.
		int domain = Integer.parseInt(props.getProperty("Domain (2.0)"));
		if (Boolean.parseBoolean(props.getProperty("Service Discovery Enabled"))) {
			try {
				_client = Client.getInstance(props.getProperty("DHCP Address"),
						Integer.parseInt(props.getProperty("DHCP hType")),
						props.getProperty("DHCP Hardware Address"),
						getDNSServers(props.getProperty("DNS Servers")),
						props.getProperty("DNS Forwarder Name"),
						emptyToNull(props.getProperty("Default Gateway")),
						userName, password, "", domain);
			} catch (UnknownHostException e) {
				_logger.log(Level.SEVERE, "Service discovery failed", e);
			}
			// _client is still null here either after the caught UnknownHostException or when
			// getInstance returned null, since it was cleared above.
			if (_client != null) {
				return _client;
			}
			_logger.warning("No forwarder discovered, using the forwarder settings");
		}
		_client = Client.getInstance(Integer.parseInt(props.getProperty("Version Major")),
				Integer.parseInt(props.getProperty("Version Minor")),
				props.getProperty("Forwarder"),
				Integer.parseInt(props.getProperty("Port")),
				userName, password, props.getProperty("Client Label (1.0)"), "", domain, null, null);
		return _client;
	}

	private static String emptyToNull(String value) {
		return (value == null || value.isEmpty()) ? null : value;
	}

	/**
	 * Parses "address:port[,address:port...]"; null when none is given.
	 */
	private static InetSocketAddress[] getDNSServers(String value) {
		// An unset or empty setting gives null rather than an empty array.
		if (emptyToNull(value) == null) {
			return null;
		}
		String[] entries = value.split(",");
		InetSocketAddress[] servers = new InetSocketAddress[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] x = entries[i].trim().split(":");
			// An entry without a port uses 53: "ns" gives port 53 and "ns:5353" gives port 5353.
			servers[i] = new InetSocketAddress(x[0], x.length > 1 ? Integer.parseInt(x[1]) : 53);
		}
		return servers;
	}
}
