/*
 * Maps the two transport protocols to their wire codes, TCP 1 and UDP 2, and back again through a
 * map that is filled once when the enum is initialised.
 */
package com.cisco.caf.xmcp.Attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Transport protocol of a service, as carried in the ServiceProtocol attribute.
 */
public enum TransportProtocol {
	TCP(1),

	UDP(2);

	private int _code;

	TransportProtocol(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	private static final Map<Integer, TransportProtocol> lookup = new HashMap<Integer, TransportProtocol>();
	static
	{
		for(TransportProtocol s : EnumSet.allOf(TransportProtocol.class))
			lookup.put(s.getCode(), s);
	}

	public static TransportProtocol lookup(int code)
	{
		// Any code other than 1 or 2 gives null.
		return lookup.get(code);
	}
}
