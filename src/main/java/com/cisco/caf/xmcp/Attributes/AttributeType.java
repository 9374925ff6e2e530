package com.cisco.caf.xmcp.Attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/*
 * Each XMCP message is made up of segments called "attributes".  Each
 * attribute is associated with an integer value.  This enum is the
 * AttributeType to integer value map.  It is used to build a hash
 * map of the type to value.  Using the hashmap, associating the type
 * with its integer value is a simple table lookup.
 */

public enum AttributeType {

    /**
     * Each code is the wire type value. Codes must stay unique, or the lookup map keeps only the
     * last constant with that code.
     */
    UserName(0x06),
    MessageIntegrity(0x08),
    Nonce(0x15),
    Realm(0x14),
    ErrorCode(0x09),
    ClientName(0x1001),
    ClientHandle(0x1002),
    ProtocolVersion(0x1003),
    PageSize(0x1004),
    ClientLabel(0x1005),
    Keepalive(0x1006),
    ServiceIdentity(0x1007),
    ServiceTransportAddress(0x1008),
    ServiceProtocol(0x1009),
    ServiceFlags(0x100A),
    ServiceVersion(0x100B),
    ServiceData(0x100C),
    ServiceMetrics(0x100D),
    SubscriptionID(0x100E),
    ServiceRemovedReason(0x100F),
    QueryID(0x1010),
    Domain(0x1011),
    ServiceReachabilityXML(0x1012);

    private int _code;

    /**
     * Filled once in the static initializer below and only read afterwards.
     */
    private static final Map<Integer,AttributeType> lookup = new HashMap<Integer,AttributeType>();

    static {
        for( AttributeType attributeType : EnumSet.allOf( AttributeType.class ) ){
             lookup.put( attributeType.getCode(), attributeType );
        }
    }

    private AttributeType( int code ) {
        this._code = code;
    }

    public int getCode() {
        return this._code;
    }

    /**
     * Returns null for a code with no constant.
     */
    static public AttributeType lookup( int code ){
        return lookup.get(code);
    }

}
