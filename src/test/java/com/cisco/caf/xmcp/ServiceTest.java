package com.cisco.caf.xmcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Service's match rules: newer versions replace older ones, and the listener hears of others'
 * services only: this client's own publications are skipped.
 */
class ServiceTest {

	private final List<String> _events = new ArrayList<String>();

	private static Service match(Client client, UUID instance, int version, String data) {
		Service match = new Service(client, false);
		match.setServiceID(1);
		match.setSubServiceID(2);
		match.setServiceInstance(instance);
		match.setServiceData(data.getBytes());
		// the version counter starts at 0 and is only raised by publish
		for (int i = 0; i < version; i++) {
			match.publish();
		}
		return match;
	}

	@Test
	void matchesKeepTheNewestVersionAndSkipOwnPublications() throws Exception {
		Client client = Client.getInstance(2, 0, "localhost", 1, "", "", "", "", 0, null, null);
		Service subscription = new Service(client, false);
		subscription.addSubscriptionMatchListener(new SubscriptionMatchListener() {
			public void serviceFound(Service s, Service m) {
				_events.add("found " + new String(m.getServiceData()));
			}

			public void serviceLost(Service s, Service m) {
				_events.add("lost " + new String(m.getServiceData()));
			}
		});
		UUID instance = UUID.randomUUID();
		subscription.addMatch(match(client, instance, 2, "v2"));
		subscription.addMatch(match(client, instance, 1, "v1"));
		assertEquals("v2", new String(subscription.getMatchingServices().get(0).getServiceData()));
		Service v3 = match(client, instance, 3, "v3");
		subscription.addMatch(v3);
		assertSame(v3, subscription.getMatchingServices().get(0));
		assertEquals(1, subscription.getMatchingServices().size());

		subscription.removeMatch(match(client, instance, 0, "any"));
		subscription.removeMatch(match(client, instance, 0, "any"));
		assertEquals(0, subscription.getMatchingServices().size());

		UUID mine = UUID.randomUUID();
		Service publication = client.createPublication(1, 2, mine);
		publication.publish();
		XmcpPeer.await(() -> publication.getState() == Service.State.publishingWaitForConnection);
		subscription.addMatch(match(client, mine, 1, "mine"));
		subscription.removeMatch(match(client, mine, 1, "mine"));

		assertEquals(List.of("found v2", "found v1", "found v3", "lost v3"), _events);
		client.disconnect();
	}
}
