/*
 * Tests Service's handling of matches and of a subscription's connection states by calling its
 * methods and handing it events directly. The first test feeds matches built by the match helper
 * and checks both the match list and the listener's found/lost events. The second test steps a
 * subscription through connect, subscribe response, unsubscribe, connection loss and reconnect,
 * waiting on its state with XmcpPeer.await after each step that changes it.
 */
package com.cisco.caf.xmcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Service's match rules: newer versions replace older ones, and the listener hears of others'
 * services only: this client's own publications are skipped.
 */
class ServiceTest {

	/**
	 * Listener events in the order they arrive; the first test compares the whole list at its end,
	 * so any extra or missing event fails it.
	 */
	private final List<String> _events = new ArrayList<String>();

	/**
	 * Every match shares service 1 and sub-service 2, so only the instance, the version and the
	 * data tell them apart; a version of 0 means publish is never called.
	 */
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
		// v1 is older than v2, so the list keeps v2, yet the final assertion shows that the
		// listener still hears "found v1".
		subscription.addMatch(match(client, instance, 2, "v2"));
		subscription.addMatch(match(client, instance, 1, "v1"));
		assertEquals("v2", new String(subscription.getMatchingServices().get(0).getServiceData()));
		Service v3 = match(client, instance, 3, "v3");
		// v3 is newer and replaces v2 in place rather than being added beside it, so the list
		// still holds one entry.
		subscription.addMatch(v3);
		assertSame(v3, subscription.getMatchingServices().get(0));
		assertEquals(1, subscription.getMatchingServices().size());

		// Removal goes by the instance: version 0 and the data "any" still remove v3. The second
		// call finds nothing and adds no event, so only one "lost v3" is recorded.
		subscription.removeMatch(match(client, instance, 0, "any"));
		subscription.removeMatch(match(client, instance, 0, "any"));
		assertEquals(0, subscription.getMatchingServices().size());

		UUID mine = UUID.randomUUID();
		Service publication = client.createPublication(1, 2, mine);
		publication.publish();
		// The publication must be publishing before the matches are added; its instance then marks
		// those matches as this client's own.
		XmcpPeer.await(() -> publication.getState() == Service.State.publishingWaitForConnection);
		// These two calls on the client's own instance add no events, as the final list shows.
		subscription.addMatch(match(client, mine, 1, "mine"));
		subscription.removeMatch(match(client, mine, 1, "mine"));

		assertEquals(List.of("found v2", "found v1", "found v3", "lost v3"), _events);
		client.disconnect();
	}

	@Test
	void anUnsubscribeIsSentAgainOnceTheConnectionIsBack() throws Exception {
		Client client = Client.getInstance(2, 0, "localhost", 1, "", "", "", "", 0, null, null);
		Service subscription = client.createSubscription(1, 2);
		subscription.subscribe();
		XmcpPeer.await(() -> subscription.getState() == Service.State.subscribingWaitForConnection);
		// the events the client hands on: connected, the forwarder's answer, then a lost connection
		subscription.handleEvent(new Event(EventType.Connected));
		Message response = new Message(client.getConfiguration(), MessageType.ServiceSubscribe, MessageClass.Response);
		// The response carries subscription ID 7, which the subscription needs before an
		// unsubscribe can be sent.
		response.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, 7));
		subscription.handleEvent(new Event(EventType.ServiceSubscribeResponse, response));
		subscription.unSubscribe();
		XmcpPeer.await(() -> subscription.getState() == Service.State.unSubscribing);
		// Losing the connection while unsubscribing parks the request; the Connected event below
		// moves it back to unSubscribing, which means the unsubscribe is sent again.
		subscription.handleEvent(new Event(EventType.ConnectionLost));
		XmcpPeer.await(() -> subscription.getState() == Service.State.unSubscribingWaitForConnection);
		subscription.handleEvent(new Event(EventType.Connected));
		XmcpPeer.await(() -> subscription.getState() == Service.State.unSubscribing);
		client.disconnect();
	}
}
