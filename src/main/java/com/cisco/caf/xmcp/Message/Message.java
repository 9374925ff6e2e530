/*
 * Builds, serializes and parses protocol messages made of a 20-byte header followed by attributes;
 * the header holds type plus class, length, a magic cookie and a 12-byte transaction ID. The
 * constructor picks the integrity digest size from the configuration's major version. Both
 * getLength and getBytes read the configuration, so it must be set before either is called.
 * getMessage parses a received buffer back into a Message and hands each attribute to
 * Attribute.getAttribute, while validateHeader checks only the first 8 bytes and reports the
 * payload length.
 */
package com.cisco.caf.xmcp.Message;

import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.ClientConfiguration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;

public class Message {
	public static final int MESSAGE_HEADER_LENGTH = 20; // Length of the message header
	public static final int ATTRIBUTE_HEADER_LENGTH = 4; // Length of the attribute header.
	public int messageIntegrityDigestSize;
	public int messageIntegrityLength; // Length of the message integrity header + value.

	// XMCP Header field offsets.
	public static final int TYPE_OFFSET = 0;
	public static final int TYPE_SIZE = 2;
	public static final int LENGTH_OFFSET = 2;
	public static final int LENGTH_SIZE = 2;
	public static final int MAGIC_COOKIE_OFFSET = 4;
	public static final int MAGIC_COOKIE_SIZE = 4;
	public static final int TRANSACTION_ID_OFFSET = 8;
	public static final int TRANSACTION_ID_SIZE = 12;
	
	public static final int SHA1_SIZE = 20;
	public static final int SHA256_SIZE = 32;

	public static final byte[] MAGIC_COOKIE = { (byte) 0x7F, (byte) 0x5A,
			(byte) 0x9B, (byte) 0xC7 };
	private MessageType _messageType;
	private byte[] _transactionID = new byte[TRANSACTION_ID_SIZE];
	private List<Attribute> _attributes = new ArrayList<Attribute>();
	private MessageClass _messageClass;
	private ClientConfiguration _configuration;

	public Message(ClientConfiguration configuration, MessageType messageType,
			MessageClass messageClass) {
	    // Major version 1 uses a 20-byte SHA-1 digest and any other version a 32-byte SHA-256 one.
	    // With the 4-byte attribute header, the integrity attribute takes 24 or 36 bytes.
	    if (configuration.major == 1) {
	        messageIntegrityDigestSize = SHA1_SIZE;
	    } else {
	        messageIntegrityDigestSize = SHA256_SIZE;
	    }
	    messageIntegrityLength = (messageIntegrityDigestSize + ATTRIBUTE_HEADER_LENGTH);
		setMessageType(messageType);
		setMessageClass(messageClass);
		setConfiguration(configuration);
	}

	/**
	 * Returns the payload length from the header, which excludes the 20 header bytes. It returns
	 * -1 when the data is shorter than 8 bytes, the top three bits are set, the type is unknown or
	 * Query, the class is Reserved, the cookie differs or the length is 0.
	 */
	public static int validateHeader(byte[] data) {
		if (data == null || data.length < MAGIC_COOKIE_OFFSET + MAGIC_COOKIE_SIZE) {
			return -1;
		}

		if ((data[0] & 0xE0) != 0) {
			return -1;
		}

		ByteBuffer bb = ByteBuffer.wrap(data);
		// The raw 16-bit word mixes type and class bits, and each lookup masks out the other's
		// bits; for example, 0x0101 is ClientRegister with class Response.
		int rawType = bb.getShort();
		MessageType messageType = MessageType.lookup(rawType);
		if (messageType == null) {
			return -1;
		}
		switch (messageType) {
		default:
			return -1;
		case ClientRegister: // Fall through
		case ClientUnRegister:
		case ClientRegisterRevoke:
		case ServicePublish:
		case ServiceUnPublish:
		case ServicePublishRevoke:
		case ServiceSubscribe:
		case ServiceUnSubscribe:
		case ServiceWithdraw:
		case ServiceNotify:
		case KeepAlive:
			break;
		}

		if (MessageClass.lookup(rawType) == MessageClass.Reserved) {
			return -1;
		}

		int length = bb.getShort() & 0xFFFF;
		byte[] cookieArray = new byte[MAGIC_COOKIE_SIZE];
		bb.get(cookieArray);
		for (int i = 0; i < MAGIC_COOKIE_SIZE; i++) {
			if (cookieArray[i] != MAGIC_COOKIE[i]) {
				return -1;
			}
		}

		if (length > 0) {
			return length;
		}

		return -1;
	}

	public final void setConfiguration(ClientConfiguration configuration) {
		_configuration = configuration;
	}

	public ClientConfiguration getConfiguration() {
		return _configuration;
	}

	public final void setMessageClass(MessageClass messageClass) {
		_messageClass = messageClass;
	}

	public MessageClass getMessageClass() {
		return _messageClass;
	}

	public final void setMessageType(MessageType type) {
		_messageType = type;
	}

	public MessageType getMessageType() {
		return _messageType;
	}

	public void setTransactionID(byte[] id) {
		// Copies exactly 12 bytes, so an id shorter than 12 throws IndexOutOfBoundsException and
		// extra bytes are ignored.
		System.arraycopy(id, 0, _transactionID, 0, TRANSACTION_ID_SIZE);
	}

	public void generateTransactionID() {
		for (int i = 0; i < TRANSACTION_ID_SIZE; i++) {
			_transactionID[i] = (byte) (Math.random() * 255);
		}
	}

	public byte[] getTransactionID() {
		// Returns the internal array itself, so a caller changing it alters this message's ID.
		return _transactionID;
	}

	public boolean equalTransactionID(Message otherMessage) {
		byte[] otherID = otherMessage.getTransactionID();
		for (int i = 0; i < TRANSACTION_ID_SIZE; i++) {
			if (otherID[i] != _transactionID[i]) {
				return false;
			}
		}
		return true;
	}

	public void addAttribute(Attribute attribute) {
		if (attribute != null) {
			_attributes.add(attribute);
		}
	}

	/**
	 * Returns the first attribute whose code matches, or null; a later duplicate is never
	 * returned.
	 */
	public Attribute getAttribute(AttributeType type) {
		for (Attribute attribute : _attributes) {
			if (attribute.getType().getCode() == type.getCode()) {
				return attribute;
			}
		}

		return null;
	}

	public byte[] getBytes() {
		int length = getLength();
		int remainder = 0;
		// When authenticating, the buffer is padded up to a multiple of 64 bytes. Example: header
		// 20 + one attribute with 4 value bytes (8) + SHA-1 integrity 24 = 52, so the remainder is
		// 52 and the buffer is 64 bytes, the last 12 zero.
		if (_configuration.authenticate) {
			remainder = length % 64;
		}
		ByteBuffer bb = null;
		if (remainder > 0) {
			bb = ByteBuffer.allocate(length + (64 - remainder));
		} else {
			bb = ByteBuffer.allocate(length);
		}

		bb.putShort((short) (getMessageType().getCode() | getMessageClass()
				.getCode()));
		// The length field counts the attributes and the integrity attribute but not the header or
		// the 64-byte padding, so the example above sends 32.
		bb.putShort((short) (length - MESSAGE_HEADER_LENGTH));
		bb.put(MAGIC_COOKIE);
		bb.put(_transactionID);

		for (Attribute attribute : _attributes) {
			bb.put(attribute.getBytes());
		}

		if (_configuration.authenticate) {
		    byte[] result = bb.array();
			try {
			    Mac mac;
			    if (_configuration.major == 1) {
			        mac = Mac.getInstance("HmacSHA1");
			    } else {
			        mac = Mac.getInstance("HmacSHA256");
			    }
			    
				mac.init(getConfiguration().signingKey);

				// The MAC covers the whole buffer; the integrity attribute is then written after the last attribute.
				int offset = bb.position();
				bb.position(0);
				mac.update(result);
				byte[] signature = mac.doFinal();
				bb.position(offset);
				bb.putShort((short) AttributeType.MessageIntegrity.getCode());
				bb.putShort((short) messageIntegrityDigestSize);
				bb.put(signature);
			} catch (Exception e) {
				Logger.getLogger(Message.class.getName()).log(Level.SEVERE,
						"Can't find HmacSHA1/HmacSHA256 runtime routine.", e);
			}
		}

		return bb.array();
	}

	public int getLength() {
		// Sums the header, each attribute's padded value length plus its 4-byte header, and the
		// integrity attribute when authenticating. It excludes the 64-byte padding that getBytes
		// adds.
		int length = MESSAGE_HEADER_LENGTH;
		for (Attribute attribute : _attributes) {
			length += attribute.getLength(); // The attributes overall length
			length += ATTRIBUTE_HEADER_LENGTH; // The length of the type and
												// length fields
		}
		if (_configuration.authenticate) {
			length += messageIntegrityLength;
		}
		return length;
	}

	public static Message getMessage(ClientConfiguration configuration,
			byte[] data) {
		// Returns null when data is shorter than the header, when the declared length runs past
		// the data, or when the cookie differs. An unknown type or class code still yields a
		// message, with a null type or class.
		if (data == null || data.length < MESSAGE_HEADER_LENGTH) {
			return null;
		}
		ByteBuffer bb = ByteBuffer.wrap(data);
		int rawType = bb.getShort();
		Message message = new Message(configuration,
				MessageType.lookup(rawType), MessageClass.lookup(rawType));

		// The declared payload length plus 20 gives the end offset of the message in data, so
		// trailing bytes past it are not parsed.
		int length = (bb.getShort() & 0xFFFF) + MESSAGE_HEADER_LENGTH;
		if (length > data.length) {
			return null;
		}
		byte[] cookieArray = new byte[MAGIC_COOKIE_SIZE];
		bb.get(cookieArray);
		for (int i = 0; i < MAGIC_COOKIE_SIZE; i++) {
			if (cookieArray[i] != MAGIC_COOKIE[i]) {
				Logger.getLogger(Message.class.getName()).log(
						Level.WARNING,
						"Message has the wrong magic cookie '{'{0}:{1}:{2}:{3}'}'",
						new Object[] { cookieArray[0], cookieArray[1],
								cookieArray[2], cookieArray[3] });
				return null;
			}
		}

		byte[] transactionID = new byte[TRANSACTION_ID_SIZE];
		bb.get(transactionID);
		message.setTransactionID(transactionID);

		// Now deserialize the attributes!
		int offset = MESSAGE_HEADER_LENGTH;
		// The loop stops once fewer than 4 bytes remain before the end. When an attribute can't be
		// parsed, only its 4-byte header is skipped.
		while (offset + ATTRIBUTE_HEADER_LENGTH <= length) {
			Attribute attribute = Attribute.getAttribute(data, offset);
			if (attribute != null) {
				message.addAttribute(attribute);
				// Every attribute, ErrorCode included, advances by its header and padded length.
				int advance = ATTRIBUTE_HEADER_LENGTH + attribute.getLength();
				// A non-positive step would keep offset still or move it back, so the whole parse
				// is abandoned instead.
				if (advance <= 0) {
					return null;
				}
				offset += advance;
			} else {
				offset += ATTRIBUTE_HEADER_LENGTH;
			}
		}

		return message;
	}

	public String toString() {
		// The dump shows only the first 4 of the 12 transaction ID bytes, as hex.
		StringBuilder builder = new StringBuilder("Message : " + _messageType
				+ " " + _messageClass + "\n");
		// Dump transaction ID.
		builder.append("\tTransactionID :")
				.append(String.format("%1$02X", _transactionID[0])).append(".")
				.append(String.format("%1$02X", _transactionID[1])).append(".")
				.append(String.format("%1$02X", _transactionID[2])).append(".")
				.append(String.format("%1$02X", _transactionID[3])).append("\n");
		builder.append("\tAttributes:\n");
		for (Attribute attribute : _attributes) {
			builder.append("\t\t").append(attribute.toString()).append("\n");
		}

		return builder.toString();
	}
}
