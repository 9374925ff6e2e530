/*
 * Checks that each ServerDiscoverer path returns a connected Client for the expected forwarder.
 * The DHCP path uses the forwarder addresses in the offer, the gateway path connects on
 * ServerDiscoverer.getDefaultPort, and the DNS-SD path asks the given DNS servers for the service
 * name. assertConnectedTo checks the state and port and then disconnects, so the next discovery
 * does not reuse that connection.
 */
package com.cisco.caf.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cisco.caf.xmcp.Client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.DhcpServer;
import stubs.DnsServer;
import stubs.XmcpForwarder;

/**
 * Discovery reaches the stand-in forwarder through the DHCP and DNS stand-ins. DHCP uses the
 * fixed UDP ports 67 and 68 (root).
 */
class DiscoveryTest {

	private static void assertConnectedTo(Client client, XmcpForwarder forwarder) {
		assertNotNull(client);
		assertEquals(Client.State.Connected, client.getState());
		assertEquals(forwarder.getPort(), client.getConfiguration().forwarderPort);
		client.disconnect();
	}

	@Test
	void dhcpNamesTheForwarderOrTheGateway() throws Exception {
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		// Bound to the default port because the gateway path connects there, not to the port
		// listed in the offer.
		XmcpForwarder gatewayForwarder = new XmcpForwarder(ServerDiscoverer.getDefaultPort()).start();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Sixteen entries: sub-option 20 is longer than 127 bytes and the offer longer than 400
		DhcpServer dhcp = new DhcpServer(67, Collections.nCopies(16, new InetSocketAddress(loopback, forwarder.getPort())), loopback, 68).start();
		try {
			// Both discoveries use the same DHCP server; the first must connect to the listed
			// forwarder, the second to the one on the default port.
			assertConnectedTo(ServerDiscoverer.discoverDHCP(loopback, 1, "00:00:00:00:00:01"), forwarder);
			assertConnectedTo(ServerDiscoverer.discoverDefaultGateway(loopback, 1, "00:00:00:00:00:01"), gatewayForwarder);
		} finally {
			dhcp.close();
			forwarder.close();
			gatewayForwarder.close();
		}
	}

	@Test
	void dnsServiceDiscoveryAsksTheGivenServers() throws Exception {
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		// The DNS server answers for this service name with the forwarder's loopback address and
		// port.
		DnsServer dns = new DnsServer(0, "_xmcp._tcp.example.", new InetSocketAddress("127.0.0.1", forwarder.getPort())).start();
		try {
			InetSocketAddress[] servers = { new InetSocketAddress("127.0.0.1", dns.getPort()) };
			// Only the server in this array is asked, so the result comes from the DnsServer
			// started above.
			assertConnectedTo(ServerDiscoverer.discoverDNSSD(servers, "_xmcp._tcp.example."), forwarder);
		} finally {
			dns.close();
			forwarder.close();
		}
	}
}
