/*
 * Keeps an attribute value as a string, set from a string, an int or raw bytes, and writes it
 * after a type and length header, padded to a four-byte boundary.
 */
package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;

public class StringAttribute extends Attribute {
	private String _value;
	
	public StringAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	public byte[] getBytes() {
		int length = getLength();
		ByteBuffer bb = ByteBuffer.allocate(length + ATTRIBUTE_VALUE_OFFSET);
		bb.putShort((short)getType().getCode());
		byte[] bytes = _value.getBytes();
		// The length field carries the unpadded byte count while getLength pads it. For "abcde"
		// the field says 5, but the buffer holds 8 value bytes, the last 3 zero.
		bb.putShort((short)bytes.length);
		bb.put(bytes);
		return bb.array();
	}
	
	public int getLength() {
		int length = _value.getBytes().length;
		int remainder = length % 4;
		if (remainder > 0) length += (4 - remainder);
		return length;
	}
	
	public void setValue(String value) {
		_value = value;
	}
	
	public void setValue(int value) {
		_value = String.valueOf(value);
	}
	
	public void setValue(byte[] value) {
		_value = new String(value);
	}
	
	public String getStringValue() {
		return _value;
	}
	
	public int getIntValue() {
		// Throws NumberFormatException when the text is not a decimal integer.
		return Integer.parseInt(_value);
	}
	
	public String toString() {
		return _type + " : " + getStringValue();
	}
}
