/*
 * Decodes and encodes an address-and-port attribute. setValue reads a family code, an unsigned
 * port and an IPv4 or IPv6 address of the matching size. getBytes writes the Address's own bytes
 * after a type and length header. The raw value array drives getLength, so both setValue and
 * setAddress keep it in step with the address.
 */
package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;

public class TransportAddressAttribute extends Attribute {
	private Address _address;
	private byte[] value;
	
	public TransportAddressAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	public byte[] getBytes() {
		int length = getLength();
		ByteBuffer bb = ByteBuffer.allocate(length + ATTRIBUTE_VALUE_OFFSET);
		bb.putShort((short)getType().getCode());
		bb.putShort((short)length);
		bb.put(_address.getBytes());
		return bb.array();
	}
	
	public void setAddress(Address value) {
		_address = value;
		// getLength follows the bytes that getBytes writes
		this.value = value.getBytes();
	}
	
	public Address getAddress() {
		return _address;
	}
	
	public int getLength() {
		int length = value.length;
		int remainder = length % 4;
		if (remainder > 0) length += (4 - remainder);
		return length;
	}
	
	public void setValue(String value) {}
	
	public void setValue(int value) {}
	
	public void setValue(byte[] value) {
		// Stored before parsing, so getLength reflects the received bytes even when the family
		// matches neither IPv4 nor IPv6; in that case _address keeps its earlier value.
		this.value = value;
		ByteBuffer bb = ByteBuffer.wrap(value);
		short family = bb.getShort();
		// Masking reads the port as unsigned, so 0xFFFF gives 65535.
		int port = bb.getShort() & 0xFFFF;
		if (family == Address.IPV4_FAMILY) {
			byte[] addressBytes = new byte[Address.IPV4_ADDRESS_LENGTH];
			bb.get(addressBytes);
			_address = new Address(addressBytes, port);
		} else if (family == Address.IPV6_FAMILY) {
			byte[] addressBytes = new byte[Address.IPV6_ADDRESS_LENGTH];
			bb.get(addressBytes);
			_address = new Address(addressBytes, port);
		}
	}
	
	public String getStringValue() {
		return null;
	}
	
	public int getIntValue() {
		return -1;
	}
	
	public String toString() {
		return _type + " : " + _address.toString();
	}
}
