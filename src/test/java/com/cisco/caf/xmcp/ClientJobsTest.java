/*
 * Runs Client against one XmcpForwarder started for the whole class, with XmcpPeer as a second
 * client. The peer subscribes in order to see what this client publishes, and publishes services
 * for this client to find. Each test connects through connect, which keeps the Client in _client
 * so that the @AfterEach method disconnects it. The listener appends found and lost matches to
 * lists that the test polls with await, since the callbacks come on the client's threads. The
 * tests cover protocol 2 publish, republish and withdraw, subscriptions to any instance or one
 * instance, keepalives, shutdown and disconnect, protocol 1 with and without credentials, and the
 * version in the register message.
 */
package com.cisco.caf.xmcp;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ServiceFlag;
import com.cisco.caf.xmcp.Attributes.ServiceFlagsAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Attributes.TransportAddressAttribute;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageType;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.XmcpForwarder;

/**
 * The client jobs against the stand-in forwarder, with a second party speaking XMCP.
 */
class ClientJobsTest {

	private static XmcpForwarder _forwarder;
	private Client _client;
	/**
	 * Copy-on-write lists because the client's threads add matches while the test thread reads
	 * sizes and entries.
	 */
	private final List<Service> _found = new CopyOnWriteArrayList<Service>();
	private final List<Service> _lost = new CopyOnWriteArrayList<Service>();
	private final SubscriptionMatchListener _listener = new SubscriptionMatchListener() {
		public void serviceFound(Service subscription, Service match) {
			_found.add(match);
		}

		public void serviceLost(Service subscription, Service match) {
			_lost.add(match);
		}
	};

	@BeforeAll
	static void startForwarder() throws Exception {
		_forwarder = new XmcpForwarder(0, 1000).start();
	}

	@AfterAll
	static void stopForwarder() throws Exception {
		_forwarder.close();
	}

	@AfterEach
	void disconnect() {
		// A test that never connects leaves _client null.
		if (_client != null) {
			_client.disconnect();
		}
	}

	/**
	 * Replaces _client and blocks until the client is Connected, so callers can publish or
	 * subscribe at once.
	 */
	private Client connect(int major, String user, String password) throws InterruptedException {
		_client = Client.getInstance(major, 0, "localhost", _forwarder.getPort(), user, password, "label", "test", 7177, null, null);
		await(() -> _client.getState() == Client.State.Connected);
		return _client;
	}

	@Test
	void protocol2PublishesRepublishesAndUnpublishes() throws Exception {
		Client client = connect(2, "", "");
		assertEquals(7177, client.getConfiguration().domain);
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			// The returned subscription id must come back in each notify sent for this
			// subscription.
			int subscriptionID = peer.subscribe(300, Service.ANY_SUBSERVICE_ID, Service.getAnyServiceInstance());
			UUID instance = UUID.randomUUID();
			Service publication = client.createPublication(300, 1, instance, "127.0.0.1", 9000, TransportProtocol.TCP, "hello".getBytes());
			// learned and visibleToUnauthenticatedClients show up below as TRUST and VISIBLE flag
			// values of 1.
			publication.publish(Service.ServiceTrustFlag.learned, Service.ServiceVisibilityFlag.visibleToUnauthenticatedClients);

			Message notify = peer.next();
			assertEquals(MessageType.ServiceNotify, notify.getMessageType());
			assertEquals(subscriptionID, notify.getAttribute(AttributeType.SubscriptionID).getIntValue());
			assertEquals(instance, ((ServiceIdentityAttribute) notify.getAttribute(AttributeType.ServiceIdentity)).getServiceInstance());
			assertEquals("hello", notify.getAttribute(AttributeType.ServiceData).getStringValue());
			assertEquals(1, notify.getAttribute(AttributeType.ServiceVersion).getIntValue());
			assertEquals(TransportProtocol.TCP.getCode(), notify.getAttribute(AttributeType.ServiceProtocol).getIntValue());
			assertEquals(9000, ((TransportAddressAttribute) notify.getAttribute(AttributeType.ServiceTransportAddress)).getAddress().getPort());
			ServiceFlagsAttribute flags = (ServiceFlagsAttribute) notify.getAttribute(AttributeType.ServiceFlags);
			assertEquals(1, flags.getServiceFlag(ServiceFlag.TRUST_FLAG).getValue());
			assertEquals(1, flags.getServiceFlag(ServiceFlag.VISIBLE_FLAG).getValue());

			// a request sent while the last one is unanswered is dropped by the service
			await(() -> publication.getState() == Service.State.published);
			publication.setServiceData("again".getBytes());
			publication.publish();
			notify = peer.next();
			// Publishing again raises the service version from 1 to 2 and carries the new data.
			assertEquals(2, notify.getAttribute(AttributeType.ServiceVersion).getIntValue());
			assertEquals("again", notify.getAttribute(AttributeType.ServiceData).getStringValue());

			await(() -> publication.getState() == Service.State.published);
			// With the networkOutage reason, the withdraw carries a REMOVAL flag of 1.
			publication.unPublish(Service.ServiceRemovalReason.networkOutage);
			Message withdraw = peer.next();
			assertEquals(MessageType.ServiceWithdraw, withdraw.getMessageType());
			flags = (ServiceFlagsAttribute) withdraw.getAttribute(AttributeType.ServiceFlags);
			assertEquals(1, flags.getServiceFlag(ServiceFlag.REMOVAL_FLAG).getValue());
		}
	}

	@Test
	void protocol2SubscriptionFindsReplacesAndLoses() throws Exception {
		Client client = connect(2, "", "");
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			UUID existing = UUID.randomUUID();
			// Published before the subscription exists, so the subscription must also find
			// services already present.
			peer.publish(400, 7, existing, 1, "before");
			Service subscription = client.createSubscription(400, Service.ANY_SUBSERVICE_ID, _listener);
			subscription.subscribe();
			await(() -> _found.size() == 1);
			assertEquals("before", new String(_found.get(0).getServiceData()));

			UUID later = UUID.randomUUID();
			// Three publishes: a new instance on 400, the same instance on 401, which does not
			// match, and version 2 on 400. The new instance and its replacement each call
			// serviceFound, so found reaches 3.
			peer.publish(400, 8, later, 1, "new");
			peer.publish(401, 8, later, 1, "other service");
			peer.publish(400, 8, later, 2, "newer");
			await(() -> _found.size() == 3);
			// Holds one entry per instance, with the data of the latest version.
			Service match = subscription.getMatchingServices().stream()
					.filter(s -> s.getServiceInstance().equals(later)).findFirst().get();
			assertEquals("newer", new String(match.getServiceData()));

			// Withdrawing one instance calls serviceLost once and leaves the earlier instance
			// matched.
			peer.unpublish(400, 8, later);
			await(() -> _lost.size() == 1);
			assertEquals(later, _lost.get(0).getServiceInstance());
			assertEquals(1, subscription.getMatchingServices().size());
		}
		// The publisher's connection drops: its remaining publication is lost
		await(() -> _lost.size() == 2);
	}

	@Test
	void subscriptionToOneInstanceFindsReplacesAndLosesIt() throws Exception {
		Client client = connect(2, "", "");
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			UUID instance = UUID.randomUUID();
			Service subscription = client.createSubscription(450, 1, instance, _listener);
			subscription.subscribe();
			// Waits for the subscription to be accepted before the peer publishes.
			await(() -> subscription.getState() == Service.State.subscribed);
			// Same service and subservice but another instance: this one must not match.
			peer.publish(450, 1, UUID.randomUUID(), 1, "other instance");
			peer.publish(450, 1, instance, 1, "exact");
			await(() -> _found.size() == 1);
			assertEquals("exact", new String(_found.get(0).getServiceData()));
			peer.publish(450, 1, instance, 2, "newer");
			await(() -> _found.size() == 2);
			assertEquals("newer", new String(subscription.getMatchingServices().get(0).getServiceData()));

			peer.unpublish(450, 1, instance);
			await(() -> _lost.size() == 1);
			// serviceLost hands over the match with the last data it held.
			assertEquals("newer", new String(_lost.get(0).getServiceData()));
		}
	}

	@Test
	void keepalivesKeepTheClientConnectedAndShutdownWithdrawsItsServices() throws Exception {
		Client client = connect(2, "", "");
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			peer.subscribe(500, 1, Service.getAnyServiceInstance());
			Service publication = client.createPublication(500, 1, UUID.randomUUID());
			publication.setServiceData("x".getBytes());
			publication.publish();
			assertEquals(MessageType.ServiceNotify, peer.next().getMessageType());
			// Counted from the current total, so keepalives sent in earlier tests do not count;
			// two more prove that the connection is being kept alive.
			int keepalives = _forwarder.getKeepalives();
			await(() -> _forwarder.getKeepalives() >= keepalives + 2);
			assertEquals(Client.State.Connected, client.getState());

			// With the removal-reason flag on, shutdown withdraws the publication, which the peer
			// sees before the state reaches ShutDown.
			client.hasRemovalReasonFlag(true);
			client.shutdown();
			assertEquals(MessageType.ServiceWithdraw, peer.next().getMessageType());
			await(() -> client.getState() == Client.State.ShutDown);
		}
	}

	@Test
	void disconnectEndsTheClient() throws Exception {
		Client client = connect(2, "", "");
		client.disconnect();
		await(() -> client.getState() == Client.State.ShutDown);
	}

	private void protocol1Exchange(String user, String password) throws Exception {
		// A protocol 1 client gets a positive handle once connected.
		Client client = connect(1, user, password);
		assertTrue(client.getClientHandle() > 0);
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			peer.subscribe(600, 1, Service.getAnyServiceInstance());
			Service publication = client.createPublication(600, 1, UUID.randomUUID(), "127.0.0.1", 80, TransportProtocol.UDP, "v1".getBytes());
			publication.publish();
			assertEquals("v1", peer.next().getAttribute(AttributeType.ServiceData).getStringValue());

			// A protocol 2 publication without protocol or address still reaches a protocol 1 subscriber
			client.createSubscription(700, 1, _listener).subscribe();
			peer.publish(700, 1, UUID.randomUUID(), 1, "from v2");
			await(() -> _found.size() == 1);
			assertEquals("from v2", new String(_found.get(0).getServiceData()));
		}
	}

	@Test
	void protocol1WithoutCredentials() throws Exception {
		protocol1Exchange("", "");
	}

	@Test
	void protocol1WithCredentialsSignsItsMessages() throws Exception {
		protocol1Exchange("user", "secret");
		// Giving a user and password turns on authentication in the configuration.
		assertTrue(_client.getConfiguration().authenticate);
	}

	@Test
	void registerCarriesTheMinorVersion() throws Exception {
		// A bare ServerSocket plays the forwarder only to capture the first message the client
		// sends.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			_client = Client.getInstance(2, 5, "localhost", server.getLocalPort(), "", "", "", "", 0, null, null);
			try (Socket socket = server.accept()) {
				byte[] data = new byte[1024];
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// The first 20 bytes are the header; validateHeader returns the body length, which
				// is then read into the rest of the array.
				in.readFully(data, 0, 20);
				int length = Message.validateHeader(data);
				in.readFully(data, 20, length);
				Message register = Message.getMessage(_client.getConfiguration(), data);
				// Major in the upper 16 bits, minor in the lower: 2 << 16 plus 5 is 131077.
				assertEquals((2 << 16) + 5, register.getAttribute(AttributeType.ProtocolVersion).getIntValue());
			}
		}
	}
}
