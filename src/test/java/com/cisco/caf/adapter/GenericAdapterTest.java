/*
 * Checks the round trip between a GenericAdapter and a raw XmcpPeer connected through a stub
 * XmcpForwarder. The peer subscribes to service 800, sub-service 1, and receives the adapter's
 * publication. The peer's own publish, republish and unpublish of one UUID must reach the
 * adapter's listener as exactly three events, in order. It also checks that deleting an object the
 * adapter does not hold throws IllegalArgumentException, and that deleting the adapter's own
 * object sends a withdraw for its UUID.
 */
package com.cisco.caf.adapter;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.examples.adapter.GenericAdapterExample.NamedObject;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageType;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.XmcpForwarder;

/**
 * Another party's objects reach a GenericAdapter as added, modified and deleted; its own reach the
 * other party.
 */
class GenericAdapterTest {

	@Test
	void objectsTravelBothWays() throws Exception {
		// Port 0 lets the stub take a free port, which is read back with getPort.
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		RouterConnection rc = new RouterConnection() {
			public String getClientLabel() { return "test"; }
			public String getForwarderAddr() { return "localhost"; }
			public int getPort() { return forwarder.getPort(); }
			public String getUsername() { return ""; }
			public String getPassword() { return ""; }
			public String getLocalAddr() { return "127.0.0.1"; }
			public int getServiceID() { return 800; }
			public int getSubServiceID() { return 1; }
		};
		GenericAdapter<NamedObject> adapter = new GenericAdapter<NamedObject>(new NamedObject(), rc);
		// Events arrive asynchronously, hence the CopyOnWriteArrayList and the await calls on its
		// size.
		List<String> events = new CopyOnWriteArrayList<String>();
		adapter.addListener(new ObjectListener() {
			public void objectAdded(UUID id) { events.add("added " + adapter.getObject(id).getName()); }
			public void objectModified(UUID id) { events.add("modified " + adapter.getObject(id).getName()); }
			// getObject runs after the deletion here, so the recorded text is "deleted null".
			public void objectDeleted(UUID id) { events.add("deleted " + adapter.getObject(id)); }
		});
		try (XmcpPeer peer = new XmcpPeer(forwarder.getPort(), 1)) {
			// Subscribing to any instance lets the peer receive every instance of service 800,
			// sub-service 1.
			peer.subscribe(800, 1, Service.getAnyServiceInstance());
			NamedObject mine = new NamedObject("mine");
			adapter.publish(mine);
			// The first message the peer receives carries the marshalled name as its ServiceData.
			assertEquals("mine", peer.next().getAttribute(AttributeType.ServiceData).getStringValue());
			assertTrue(adapter.contains(mine));

			UUID theirs = UUID.randomUUID();
			// Versions 1 and then 2 of the same UUID: the first is reported as added and the
			// second as modified, with the new name.
			peer.publish(800, 1, theirs, 1, "theirs");
			await(() -> events.size() == 1);
			peer.publish(800, 1, theirs, 2, "renamed");
			await(() -> events.size() == 2);
			assertEquals("renamed", adapter.getObject(theirs).getName());
			peer.unpublish(800, 1, theirs);
			await(() -> events.size() == 3);
			assertEquals(List.of("added theirs", "modified renamed", "deleted null"), events);
			assertEquals(null, adapter.getObject(theirs));

			// An object the adapter never held is refused rather than silently ignored.
			assertThrows(IllegalArgumentException.class, () -> adapter.delete(new NamedObject("unknown")));
			adapter.delete(mine);
			// the peer also hears of its own publications; skip to the withdraw of mine
			Message message;
			do {
				message = peer.next();
			} while (message.getMessageType() != MessageType.ServiceWithdraw
					|| !((ServiceIdentityAttribute) message.getAttribute(AttributeType.ServiceIdentity)).getServiceInstance().equals(mine.getUuid()));
			assertFalse(adapter.contains(mine));
			adapter.shutdown();
		}
		// The forwarder is closed only after the try block has closed the peer.
		forwarder.close();
	}
}
