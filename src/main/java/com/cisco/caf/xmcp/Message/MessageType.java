/*
 * Maps the method bits of a message's type word to message types, using a table built once from
 * all constants. lookup masks with 0x3EEF, which drops the two class bits (0x0010, 0x0100) and the
 * top two bits. Codes outside 1..12 give null; for example, 0x0110 masks to 0 and has no type.
 */
package com.cisco.caf.xmcp.Message;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageType {
	ClientRegister(1),

	ClientUnRegister(2),
	
	ClientRegisterRevoke(3),

	ServicePublish(4),

	ServiceUnPublish(5),
	
	ServicePublishRevoke(6),

	ServiceSubscribe(7),
	
	ServiceUnSubscribe(8),

	ServiceWithdraw(9),

	ServiceNotify(10),

	KeepAlive(11),

	Query(12);

	private int _code;

	MessageType(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	private static final Map<Integer, MessageType> lookup = new HashMap<Integer, MessageType>();
    static
    {
        for(MessageType s : EnumSet.allOf(MessageType.class))
            lookup.put(s.getCode(), s);
    }
    
    public static MessageType lookup(int type)
    {
        return lookup.get(type & 0x3EEF);
    }
}
