package com.cisco.caf.examples.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings the example programs read to build their client, kept as a properties file in the
 * home directory (beside the shell's own shellConfiguration.xml). The file is read at first use;
 * settings it lacks keep their defaults.
 */
public class ClientConfigurationStore {

	private static final Logger _logger = Logger.getLogger(ClientConfigurationStore.class.getCanonicalName());
	private static final String CONFIG_FILE_NAME = "clientConfiguration.properties";
	private static ClientConfigurationStore _instance;
	private Properties _props = new Properties();

	public static synchronized ClientConfigurationStore getInstance() {
		if (_instance == null) {
			_instance = new ClientConfigurationStore();
		}
		return _instance;
	}

	private ClientConfigurationStore() {
		setDefaultValues();
		File file = getStoreFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				_props.load(in);
			} catch (IOException e) {
				_logger.log(Level.WARNING, "Could not read " + file, e);
			}
		}
	}

	private File getStoreFile() {
		return new File(System.getProperty("user.home"), CONFIG_FILE_NAME);
	}

	public Properties getProps() {
		return _props;
	}

	public void setProp(String name, String value) {
		_props.setProperty(name, value);
	}

	public void saveProps() {
		File file = getStoreFile();
		try (OutputStream out = new FileOutputStream(file)) {
			_props.store(out, "XMCP client settings");
		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Could not write " + file, e);
		}
	}

	/**
	 * Replaces every setting with its default; nothing is written until saveProps.
	 */
	public void setDefaultValues() {
		_props.clear();
		setProp("Version Major", "2");
		setProp("Version Minor", "0");
		setProp("Forwarder", "localhost");
		setProp("Port", "5000");
		setProp("Username", "");
		setProp("Password", "");
		setProp("Client Label (1.0)", "java-test");
		setProp("Domain (2.0)", "7177");
		setProp("Service Discovery Enabled", "false");
		setProp("DHCP Address", "127.0.0.1");
		setProp("DHCP hType", "1");
		setProp("DHCP Hardware Address", "00:00:00:00:00:01");
		setProp("Default Gateway", "");
		setProp("DNS Servers", "");
		setProp("DNS Forwarder Name", "");
	}
}
