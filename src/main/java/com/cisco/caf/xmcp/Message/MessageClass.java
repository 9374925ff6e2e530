/*
 * Maps the class bits of a message's type word to four classes. lookup masks with 0x0110, so only
 * bits 4 and 8 count; the four codes cover every combination of those bits, so any input finds a
 * class, e.g. 0x0111 gives Error.
 */
package com.cisco.caf.xmcp.Message;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageClass
{
    Request(0),
    
	Reserved(16),
	
	Response(256),
	
	Error(272);
	
	private int _code;
	
	MessageClass(int code)
	{
		_code = code;
	}
	
	public int getCode() { return _code; }
	
	private static final Map<Integer, MessageClass> lookup = new HashMap<Integer, MessageClass>();
    static
    {
        for(MessageClass s : EnumSet.allOf(MessageClass.class))
            lookup.put(s.getCode(), s);
    }
    
    public static MessageClass lookup(int type)
    {
        return lookup.get(type & 0x0110);
    }
}
