package com.cisco.caf.examples.cop;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.examples.shared.ClientConfigurationStore;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageType;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XmcpForwarder;

/**
 * Units shared between two COPs: a peer's publications become unit events, and this COP's units
 * reach the peer.
 */
class CopTest {

	@TempDir
	Path _home;

	/** The next request the peer receives about the given unit */
	private static Message next(XmcpPeer peer, UUID unitId) throws InterruptedException {
		while (true) {
			Message message = peer.next();
			if (((ServiceIdentityAttribute) message.getAttribute(AttributeType.ServiceIdentity)).getServiceInstance().equals(unitId)) {
				return message;
			}
		}
	}

	@Test
	void unitsTravelBetweenCops() throws Exception {
		System.setProperty("user.home", _home.toString());
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		ClientConfigurationStore.getInstance().setProp("Port", String.valueOf(forwarder.getPort()));
		// as CopXmcpMain does: the adapter subscribes before the units are shown
		CafAdapter.getInstance();
		Units units = Units.getInstance();
		List<String> events = new CopyOnWriteArrayList<String>();
		units.addUnitsListener(new UnitsListener() {
			public void unitAdded(Unit unit) { events.add("added " + unit.getUnitName() + " " + unit.getX()); }
			public void unitReplaced(Unit unit) { events.add("replaced " + unit.getUnitName() + " " + unit.getX()); }
			public void unitDeleted(Unit unit) { events.add("deleted " + unit.getUnitName()); }
		});
		try (XmcpPeer peer = new XmcpPeer(forwarder.getPort(), 2)) {
			peer.subscribe(0x27d, 1, Service.getAnyServiceInstance());

			// The peer's unit: added, replaced, deleted
			Unit theirs = new Unit("Bravo", "Bob", "Kentucky", false);
			peer.publish(0x27d, 1, theirs.getUnitId(), 1, theirs.generateXML());
			await(() -> events.contains("added Bravo 0.0"));
			theirs.setX(7.5);
			peer.publish(0x27d, 1, theirs.getUnitId(), 2, theirs.generateXML());
			await(() -> events.contains("replaced Bravo 7.5"));
			assertFalse(units.getUnitById(theirs.getUnitId()).isMyUnit());
			peer.unpublish(0x27d, 1, theirs.getUnitId());
			await(() -> events.contains("deleted Bravo"));
			assertEquals(null, units.getUnitById(theirs.getUnitId()));

			// This COP's unit reaches the peer; a second add of the same id is refused
			Unit mine = new Unit("Alpha", "Ann", "Boone", true);
			units.addUnit(mine);
			assertThrows(IllegalArgumentException.class, () -> units.addUnit(mine));
			assertTrue(next(peer, mine.getUnitId()).getAttribute(AttributeType.ServiceData).getStringValue().contains("unitName='Alpha'"));
			await(() -> units.getUnitById(mine.getUnitId()) != null && events.contains("replaced Alpha 0.0"));
			Unit changed = Unit.parseXML(mine.generateXML());
			changed.setX(12.5);
			units.replaceUnit(changed);
			assertTrue(units.getUnitById(mine.getUnitId()).isMyUnit());
			assertEquals(2, next(peer, mine.getUnitId()).getAttribute(AttributeType.ServiceVersion).getIntValue());
			// this COP's own copy of version 2 arrives on the client's thread before the delete
			await(() -> events.contains("replaced Alpha 12.5"));
			units.deleteUnit(units.getUnitById(mine.getUnitId()));
			assertEquals(MessageType.ServiceWithdraw, next(peer, mine.getUnitId()).getMessageType());
			await(() -> units.size() == 0);

			// A Deleted notification carrying another instance of a stored unit removes it
			Unit charlie = new Unit("Charlie", "Cy", "Dayton", false);
			units.notifyUnitAdded(charlie);
			units.notifyUnitDeleted(Unit.parseXML(charlie.generateXML()));
			assertEquals(0, units.size());
		}
		CafAdapter.getInstance().shutdown();
		forwarder.close();
	}

	@Test
	void quotedTextComesBackUnchanged() {
		String text = "R&D's <\"HQ\">";
		assertEquals(text, Utils.unquoteSpecialCharacters(Utils.quoteSpecialCharacters(text)));
	}
}
