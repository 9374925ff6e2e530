/*
 * Holds a block of routing-style metrics as twelve separate int fields and converts it to and from
 * its wire bytes. setValue unpacks a received value in a fixed order: three 16-bit fields, then
 * six 32-bit fields, then three 8-bit fields. getBytes writes the same fields back in that order
 * after a type and length header. The setters and getters only touch the fields between those two
 * steps, and the string and int accessors carry no value for this attribute.
 */
package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;

public class ServiceMetricsAttribute extends Attribute {
	private int _autonomousSystem;
	private int _sourceProtocol;
	private int _statusFlags;
	private int _delay;
	private int _bandwidth;
	private int _MTU;
	private int _hopcount;
	private int _tag;
	private int _routerID;
	private int _reliability;
	private int _load;
	private int _opaqueFlags;
	
	public ServiceMetricsAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}
	@Override
	public byte[] getBytes() {
		int length = getLength();
		// The buffer reserves the fixed value length of 36 on top of the header offset. The fields
		// written take 3×2 + 6×4 + 3×1 = 33 bytes, so the last 3 bytes of the array stay zero.
		ByteBuffer bb = ByteBuffer.allocate(length + ATTRIBUTE_VALUE_OFFSET);
		bb.putShort((short)getType().getCode());
		bb.putShort((short)length);
		// The int fields are cast down, so only the low 16 bits of these three fields and the low
		// 8 bits of the last three reach the wire; a value of 70000 goes out as 4464.
		bb.putShort((short)_autonomousSystem);
		bb.putShort((short)_sourceProtocol);
		bb.putShort((short)_statusFlags);
		bb.putInt(_delay);
		bb.putInt(_bandwidth);
		bb.putInt(_MTU);
		bb.putInt(_hopcount);
		bb.putInt(_tag);
		bb.putInt(_routerID);
		bb.put((byte)_reliability);
		bb.put((byte)_load);
		bb.put((byte)_opaqueFlags);
		return bb.array();
	}
	
	public void setAutonomousSystem(int value) {
		_autonomousSystem = value;
	}
	
	public int getAutonomousSystem() {
		return _autonomousSystem;
	}
	
	public void setSourceProtocol(int value) {
		_sourceProtocol = value;
	}
	
	public int getSourceProtocol() {
		return _sourceProtocol;
	}
	
	public void setStatusFlags(int value) {
		_statusFlags = value;
	}
	
	public int getStatusFlags() {
		return _statusFlags;
	}
	
	public void setDelay(int value) {
		_delay = value;
	}
	
	public int getDalay() {
		return _delay;
	}
	
	public void setBandwidth(int value) {
		_bandwidth = value;
	}
	
	public int getBandwidth() {
		return _bandwidth;
	}
	
	public void setMTU(int value) {
		_MTU = value;
	}
	
	public int getMTU() {
		return _MTU;
	}
	
	public void setHopcount(int value) {
		_hopcount = value;
	}
	
	public int getHopcount() {
		return _hopcount;
	}
	
	public void setTag(int value) {
		_tag = value;
	}
	
	public int getTag() {
		return _tag;
	}
	
	public void setRouterID(int value) {
		_routerID = value;
	}
	
	public int getRouterID() {
		return _routerID;
	}
	
	public void setReliability(int value) {
		_reliability = value;
	}
	
	public int getReliability() {
		return _reliability;
	}
	
	public void setLoad(int value) {
		_load = value;
	}
	
	public int getLoad() {
		return _load;
	}
	
	public void setOpaqueFlags(int value) {
		_opaqueFlags = value;
	}
	
	public int getOpaqueFlags() {
		return _opaqueFlags;
	}
	@Override
	public int getLength() {
		return 36;
	}
	@Override
	public void setValue(String value) {}
	@Override
	public void setValue(int value) {}
	@Override
	public void setValue(byte[] value) {
		ByteBuffer bb = ByteBuffer.wrap(value);
		// Masking reads the 16-bit and 8-bit fields as unsigned, so 0xFFFF becomes 65535 rather
		// than -1, while the 32-bit fields stay signed. The value must hold at least 33 bytes, or
		// ByteBuffer throws BufferUnderflowException.
		_autonomousSystem = bb.getShort() & 0xFFFF;
		_sourceProtocol = bb.getShort() & 0xFFFF;
		_statusFlags = bb.getShort() & 0xFFFF;
		_delay = bb.getInt();
		_bandwidth = bb.getInt();
		_MTU = bb.getInt();
		_hopcount = bb.getInt();
		_tag = bb.getInt();
		_routerID = bb.getInt();
		_reliability = bb.get() & 0xFF;
		_load = bb.get() & 0xFF;
		_opaqueFlags = bb.get() & 0xFF;
	}
	@Override
	public String getStringValue() {
		// This attribute has no single string or int form, so callers read the typed getters
		// instead.
		return null;
	}
	@Override
	public int getIntValue() {
		return -1;
	}
}
