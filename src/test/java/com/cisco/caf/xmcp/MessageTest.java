/*
 * Tests the XMCP message codec. A Message with attributes is turned into bytes with getBytes, its
 * header is checked by validateHeader, and it is parsed back with getMessage. roundTrip joins
 * these three steps and checks that validateHeader reports the body length, which is the total
 * length minus the header. Other tests cover signing with credentials for each protocol version,
 * and headers for which validateHeader returns -1 and getMessage returns null.
 */
package com.cisco.caf.xmcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ErrorAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceFlag;
import com.cisco.caf.xmcp.Attributes.ServiceFlagsAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceMetricsAttribute;
import com.cisco.caf.xmcp.Attributes.TransportAddressAttribute;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.net.InetAddress;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The wire format: each attribute kind through encode and parse, and the header checks.
 */
class MessageTest {

	/**
	 * Major 2 with an empty user and password, so messages built with it carry no integrity
	 * attribute.
	 */
	private static final ClientConfiguration V2 = new ClientConfiguration(2, 0, "localhost", 5000, "", "", "", "", 0);

	private static Message roundTrip(ClientConfiguration config, Message message) {
		byte[] data = message.getBytes();
		// validateHeader returns the body length only; for example, a 28-byte message with its
		// 20-byte header gives 8.
		assertEquals(message.getLength() - Message.MESSAGE_HEADER_LENGTH, Message.validateHeader(data));
		return Message.getMessage(config, data);
	}

	@Test
	void everyAttributeKindSurvivesEncodeAndParse() throws Exception {
		Message message = new Message(V2, MessageType.ServiceNotify, MessageClass.Request);
		// Gives the message a transaction id so the parsed copy can be compared with it byte for
		// byte.
		message.generateTransactionID();
		UUID instance = UUID.randomUUID();
		ServiceIdentityAttribute identity = XmcpPeer.identity(0x1234, 0x7FFF, instance);
		message.addAttribute(identity);
		// 70000 does not fit in 16 bits, so the version must be written and read with more than
		// two bytes.
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceVersion, 70000));
		// A 3-byte value; the attributes after it must still parse in the right place.
		message.addAttribute(Attribute.getAttribute(AttributeType.ClientName, "odd"));
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceData, new byte[] { 1, 2, 3, 4, 5 }));
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceTransportAddress,
				new Address(new byte[] { 127, 0, 0, 1 }, 40000).getBytes()));
		// Eight raw flag bytes, which must read back as trust 1 and visible 0.
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, new byte[] { 0, 2, 0, 1, 0, 3, 0, 0 }));
		message.addAttribute(Attribute.getAttribute(AttributeType.ClientLabel, "four"));

		Message parsed = roundTrip(V2, message);
		assertEquals(MessageType.ServiceNotify, parsed.getMessageType());
		assertEquals(MessageClass.Request, parsed.getMessageClass());
		assertArrayEquals(message.getTransactionID(), parsed.getTransactionID());
		ServiceIdentityAttribute si = (ServiceIdentityAttribute) parsed.getAttribute(AttributeType.ServiceIdentity);
		assertEquals(0x1234, si.getServiceID());
		assertEquals(0x7FFF, si.getSubServiceID());
		assertEquals(instance, si.getServiceInstance());
		assertEquals(70000, parsed.getAttribute(AttributeType.ServiceVersion).getIntValue());
		assertEquals("odd", parsed.getAttribute(AttributeType.ClientName).getStringValue());
		// Binary service data comes back as a string of the same byte values.
		assertEquals("\1\2\3\4\5", parsed.getAttribute(AttributeType.ServiceData).getStringValue());
		Address address = ((TransportAddressAttribute) parsed.getAttribute(AttributeType.ServiceTransportAddress)).getAddress();
		assertEquals("127.0.0.1:40000", address.toString());
		ServiceFlagsAttribute flags = (ServiceFlagsAttribute) parsed.getAttribute(AttributeType.ServiceFlags);
		assertEquals(1, flags.getServiceFlag(ServiceFlag.TRUST_FLAG).getValue());
		assertEquals(0, flags.getServiceFlag(ServiceFlag.VISIBLE_FLAG).getValue());
		assertEquals("four", parsed.getAttribute(AttributeType.ClientLabel).getStringValue());
	}

	@Test
	void lengthsAndUnsignedFieldsFollowTheBytesWritten() throws Exception {
		Message message = new Message(V2, MessageType.ServicePublish, MessageClass.Error);
		ErrorAttribute error = (ErrorAttribute) Attribute.getAttribute(AttributeType.ErrorCode, new byte[4]);
		// An Error-class message carrying code 401 and its phrase, read back below.
		error.setError(401, "Unauthorized");
		message.addAttribute(error);
		// A non-ASCII name whose encoded byte count exceeds its character count, so the length
		// must follow the bytes written.
		message.addAttribute(Attribute.getAttribute(AttributeType.UserName, "Zoë Ångström"));
		ServiceMetricsAttribute metrics = (ServiceMetricsAttribute) Attribute.getAttribute(AttributeType.ServiceMetrics, new byte[36]);
		// 255 and 200 do not fit a signed byte; they must read back as unsigned values.
		metrics.setReliability(255);
		metrics.setLoad(200);
		message.addAttribute(metrics);
		TransportAddressAttribute address = (TransportAddressAttribute) Attribute.getAttribute(AttributeType.ServiceTransportAddress,
				new Address(new byte[] { 127, 0, 0, 1 }, 80).getBytes());
		// Replacing the IPv4 address with an IPv6 one grows the address from 4 to 16 bytes, and
		// the encoded length must follow.
		address.setAddress(new Address(InetAddress.getByName("::1").getAddress(), 8080));
		message.addAttribute(address);

		Message parsed = roundTrip(V2, message);
		ErrorAttribute parsedError = (ErrorAttribute) parsed.getAttribute(AttributeType.ErrorCode);
		assertEquals(401, parsedError.getErrorCode());
		assertEquals("Unauthorized", parsedError.getErrorPhrase());
		assertEquals("Zoë Ångström", parsed.getAttribute(AttributeType.UserName).getStringValue());
		metrics = (ServiceMetricsAttribute) parsed.getAttribute(AttributeType.ServiceMetrics);
		assertEquals(255, metrics.getReliability());
		assertEquals(200, metrics.getLoad());
		Address parsedAddress = ((TransportAddressAttribute) parsed.getAttribute(AttributeType.ServiceTransportAddress)).getAddress();
		assertEquals(InetAddress.getByName("::1"), parsedAddress.getInetAddress());
		assertEquals(8080, parsedAddress.getPort());
	}

	@Test
	void signedMessagesEndWithTheIntegrityDigestOfTheirVersion() {
		// Runs for majors 1 and 2 with credentials; toString must not show the password.
		for (int major = 1; major <= 2; major++) {
			ClientConfiguration config = new ClientConfiguration(major, 0, "localhost", 5000, "user", "secret", "", "", 0);
			assertFalse(config.toString().contains("secret"));
			Message message = new Message(config, MessageType.ClientRegister, MessageClass.Request);
			message.addAttribute(Attribute.getAttribute(AttributeType.PageSize, 10));
			Message parsed = roundTrip(config, message);
			assertEquals(10, parsed.getAttribute(AttributeType.PageSize).getIntValue());
			// The integrity attribute is 20 bytes long for major 1 and 32 bytes for major 2.
			int digest = major == 1 ? 20 : 32;
			assertEquals(digest, parsed.getAttribute(AttributeType.MessageIntegrity).getLength());
		}
	}

	@Test
	void validateHeaderRejectsBadHeaders() {
		Message message = new Message(V2, MessageType.KeepAlive, MessageClass.Response);
		message.addAttribute(Attribute.getAttribute(AttributeType.Keepalive, 1000));
		byte[] good = message.getBytes();
		// The single Keepalive attribute makes an 8-byte body.
		assertEquals(8, Message.validateHeader(good));

		byte[] cookie = good.clone();
		// Changing byte 5 breaks the header check, so validateHeader returns -1 and getMessage
		// returns null.
		cookie[5] = 0;
		assertEquals(-1, Message.validateHeader(cookie));
		assertNull(Message.getMessage(V2, cookie));

		byte[] topBits = good.clone();
		// A set bit among the top bits of the first byte is rejected.
		topBits[0] |= 0x20;
		assertEquals(-1, Message.validateHeader(topBits));

		byte[] unknownType = good.clone();
		unknownType[1] = 12; // Query
		assertEquals(-1, Message.validateHeader(unknownType));

		byte[] reserved = good.clone();
		// A known type with the reserved 0x10 bit set in the second byte is rejected.
		reserved[0] = 0;
		reserved[1] = (byte) (11 | 0x10);
		assertEquals(-1, Message.validateHeader(reserved));

		// A message with no attributes fails the header check.
		Message empty = new Message(V2, MessageType.ServiceNotify, MessageClass.Response);
		assertEquals(-1, Message.validateHeader(empty.getBytes()));

		// Arrays too short to hold a header give -1 and null.
		assertEquals(-1, Message.validateHeader(new byte[4]));
		assertNull(Message.getMessage(V2, new byte[10]));
	}
}
