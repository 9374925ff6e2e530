/*
 * Checks that the settings store reads clientConfiguration.properties from the user's home folder
 * on top of its defaults, writes changes back to that file, and resets to the defaults. It also
 * checks that ClientAdapter builds its Client from those settings and builds a new Client once
 * changed settings are saved. user.home points at a temporary folder, and the file is written
 * there before getInstance is called.
 */
package com.cisco.caf.examples.shared;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.cisco.caf.xmcp.Client;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XmcpForwarder;

/**
 * The settings file: loaded at first use over the defaults, saved, reset; and the client that
 * ClientAdapter builds from it.
 */
class ClientConfigurationStoreTest {

	@TempDir
	Path _home;

	@Test
	void settingsLoadSaveAndResetAndTheClientFollowsThem() throws Exception {
		// Set before the store is first asked for, so that the store finds the file written just
		// below in the temporary folder.
		System.setProperty("user.home", _home.toString());
		// Port 0 gives the forwarder a free port; that port goes into the file so that the client
		// built from the settings connects to this forwarder.
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		try (FileWriter out = new FileWriter(_home.resolve("clientConfiguration.properties").toFile())) {
			out.write("Forwarder=127.0.0.1\nPort=" + forwarder.getPort() + "\n");
		}
		ClientConfigurationStore store = ClientConfigurationStore.getInstance();
		Properties props = store.getProps();
		// The file sets only Forwarder and Port, so Domain (2.0) comes from the defaults, and the
		// 15 keys are the defaults with the file's values laid over them.
		assertEquals("127.0.0.1", props.getProperty("Forwarder"));
		assertEquals("7177", props.getProperty("Domain (2.0)"));
		assertEquals(15, props.size());

		Client client = ClientAdapter.getClient();
		await(() -> client.getState() == Client.State.Connected);
		// The port and domain strings from the properties reach the client configuration as
		// numbers.
		assertEquals(forwarder.getPort(), client.getConfiguration().forwarderPort);
		assertEquals(7177, client.getConfiguration().domain);

		// New settings: the earlier client is disconnected and a new one built from them
		store.setProp("Version Major", "1");
		store.setProp("Client Label (1.0)", "label-1");
		store.saveProps();
		Client second = ClientAdapter.getClient();
		// Saving changed settings makes ClientAdapter hand out a different Client built from the
		// new values.
		assertNotSame(client, second);
		await(() -> second.getState() == Client.State.Connected);
		assertEquals(1, second.getConfiguration().major);
		assertEquals("label-1", second.getConfiguration().clientLabel);

		// Reads the file back without the store, to check that saveProps wrote the changed key and
		// also kept the Port loaded from the original file.
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(_home.resolve("clientConfiguration.properties").toFile())) {
			saved.load(in);
		}
		assertEquals("1", saved.getProperty("Version Major"));
		assertEquals(String.valueOf(forwarder.getPort()), saved.getProperty("Port"));

		// setDefaultValues changes the same Properties object getProps returned, so props shows
		// the reset without another getProps call.
		store.setDefaultValues();
		assertEquals("localhost", props.getProperty("Forwarder"));
		assertEquals("5000", props.getProperty("Port"));
		assertEquals("2", props.getProperty("Version Major"));
		second.disconnect();
		forwarder.close();
	}
}
