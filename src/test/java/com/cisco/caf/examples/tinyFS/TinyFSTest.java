/*
 * Runs TinyFS.main with two file names and checks that each name, followed by a colon, is
 * published as service data on service 100, subservice 1. It then checks that a file service
 * published by XmcpPeer is reported on standard output.
 */
package com.cisco.caf.examples.tinyFS;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import stubs.XmcpForwarder;

/**
 * TinyFS publishes the files named and reports the file services of others. It connects to the
 * default forwarder port, 5000.
 */
class TinyFSTest {

	@Test
	void publishesFilesAndMatchesOthers() throws Exception {
		XmcpForwarder forwarder = new XmcpForwarder(5000).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try (XmcpPeer peer = new XmcpPeer(5000, 2)) {
			peer.subscribe(100, 1, Service.getAnyServiceInstance());
			// main returns while its client keeps running; the publications are read from the
			// peer.
			TinyFS.main(new String[] { "a.txt", "b.txt" });
			Set<String> files = new HashSet<String>();
			// The two notifications can arrive in either order, so the data goes into a set.
			files.add(peer.next().getAttribute(AttributeType.ServiceData).getStringValue());
			files.add(peer.next().getAttribute(AttributeType.ServiceData).getStringValue());
			assertEquals(Set.of("a.txt:", "b.txt:"), files);

			peer.publish(100, 1, UUID.randomUUID(), 1, "c.txt:");
			// The match is printed from the client's thread, so the test polls until both the
			// match line and the file name appear.
			await(() -> out.toString().contains("Subscription Filter Matched") && out.toString().contains("c.txt:"));
		} finally {
			// Restores standard output and closes the forwarder even when an assertion fails.
			System.setOut(stdout);
			forwarder.close();
		}
	}
}
