/*
 * Builds DHCP option 125 payloads by hand to test how VIVSOption reads forwarder addresses, and
 * checks that DNSTargetRecord sorts by SRV priority.
 */
package com.cisco.caf.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dhcp4java.DHCPOption;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

/**
 * Reading forwarders from DHCP option 125, and the priority order of DNS-SD targets.
 */
class VIVSOptionTest {

	/**
	 * Layout: a 4-byte enterprise number, a data length, sub-option 20 with its own length and a
	 * version byte, then 9 bytes per entry: a zero byte, IPv4 127.0.0.x, a port and a protocol
	 * code. For one entry, the buffer is 8 + 9 = 17 bytes, the data length 3 + 9 = 12 and the
	 * sub-option length 1 + 9 = 10.
	 */
	private static byte[] option(int enterprise, int version, int[][] entries) {
		ByteBuffer bb = ByteBuffer.allocate(8 + 9 * entries.length);
		bb.putInt(enterprise);
		bb.put((byte) (3 + 9 * entries.length));
		bb.put((byte) 20);
		bb.put((byte) (1 + 9 * entries.length));
		bb.put((byte) version);
		for (int[] entry : entries) {
			bb.put((byte) 0);
			bb.put(new byte[] { 127, 0, 0, (byte) entry[0] });
			bb.putShort((short) entry[1]);
			bb.putShort((short) entry[2]);
		}
		return bb.array();
	}

	@Test
	void entriesAreSortedByProtocolAndBadOptionsGiveNone() {
		// Entries 1 and 3 carry protocol 1 and come back in getTCPAddresses in that order; entry
		// 2, with protocol 2, is the only UDP address.
		VIVSOption option = new VIVSOption(new DHCPOption((byte) 125, option(9, 2, new int[][] { { 1, 4788, 1 }, { 2, 50000, 2 }, { 3, 5000, 1 } })));
		assertEquals(List.of(new InetSocketAddress("127.0.0.1", 4788), new InetSocketAddress("127.0.0.3", 5000)), option.getTCPAddresses());
		assertEquals(List.of(new InetSocketAddress("127.0.0.2", 50000)), option.getUDPAddresses());
		// Fifteen entries give a sub-option length of 136 and a data length of 138; the byte casts
		// make these negative, so all 15 come back only if the parser reads the lengths as
		// unsigned.
		int[][] fifteen = new int[15][];
		for (int i = 0; i < fifteen.length; i++) {
			fifteen[i] = new int[] { i + 1, 5000 + i, 1 };
		}
		assertEquals(15, new VIVSOption(new DHCPOption((byte) 125, option(9, 2, fifteen))).getTCPAddresses().size());

		// An enterprise number of 10 instead of 9, or a version of 1 instead of 2, gives null
		// rather than an empty list.
		assertNull(new VIVSOption(new DHCPOption((byte) 125, option(10, 2, new int[][] { { 1, 4788, 1 } }))).getTCPAddresses());
		assertNull(new VIVSOption(new DHCPOption((byte) 125, option(9, 1, new int[][] { { 1, 4788, 1 } }))).getTCPAddresses());
	}

	@Test
	void targetsSortByPriority() throws Exception {
		List<DNSTargetRecord> records = new ArrayList<DNSTargetRecord>();
		// Ports differ with the priority so each record is distinct; after sorting, the two
		// priority-10 records come first.
		for (int priority : new int[] { 20, 10, 30, 10 }) {
			records.add(new DNSTargetRecord(new SRVRecord(Name.fromString("x."), DClass.IN, 60, priority, 0, 4788 + priority, Name.fromString("h."))));
		}
		Collections.sort(records);
		List<Integer> priorities = new ArrayList<Integer>();
		for (DNSTargetRecord record : records) {
			priorities.add(record.getSRVRecord().getPriority());
		}
		assertEquals(List.of(10, 10, 20, 30), priorities);
	}
}
