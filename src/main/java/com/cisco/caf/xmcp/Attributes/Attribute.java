/*
 * Defines the common shape of every XMCP attribute: a 4-byte header (a 2-byte type code, then a
 * 2-byte length), followed by the value. The static getAttribute factories build the subclass that
 * matches the AttributeType from a string, an int, a raw value or an encoded buffer. The
 * constructor passes the raw value to the subclass's setValue, so each subclass parses its own
 * value format.
 */
package com.cisco.caf.xmcp.Attributes;

import com.cisco.caf.xmcp.Utility;

import java.nio.ByteBuffer;

/*
 * Base class for attributes.  This is an abstract class, and can't
 * be instantiated directly.  Use the getAttribute factory methods
 * to obtain instances based on the AttributeType enum value.
 */

public abstract class Attribute {

    // byte array indices for attribute TLV format
    static public final int ATTRIBUTE_TYPE_OFFSET = 0;
    static public final int ATTRIBUTE_TYPE_SIZE = Short.SIZE / 8;
    static public final int ATTRIBUTE_LENGTH_SIZE = Short.SIZE / 8;
    static public final int ATTRIBUTE_LENGTH_OFFSET = ATTRIBUTE_TYPE_OFFSET + ATTRIBUTE_TYPE_SIZE;
    /**
     * The header is type plus length, so the value starts at 0 + 2 + 2 = 4. Subclasses size their
     * output buffers as value length plus this offset.
     */
    static public final int ATTRIBUTE_VALUE_OFFSET = ATTRIBUTE_LENGTH_OFFSET + ATTRIBUTE_LENGTH_SIZE;

    protected AttributeType _type;

    /**
     * setValue is overridable and runs before the subclass's field initializers and constructor
     * body. A subclass field given an initializer would overwrite what setValue stored here.
     */
    protected Attribute( AttributeType inType, byte[] inValue ) {
        this.setType( inType );
        this.setValue( inValue );
    }

    public AttributeType getType () {
        return this._type;
    }

    public final void setType( AttributeType inType ) {
        this._type = inType;
    }

    public abstract byte[] getBytes();

    // number of bytes in the attribute value
    public abstract int getLength();

    public abstract void setValue( String inValue );

    public abstract void setValue( int inValue );

    public abstract void setValue( byte[] inValue );

    public abstract String getStringValue();

    public abstract int getIntValue();

    public static Attribute getAttribute( AttributeType inType, String inValue ) {
        // String.getBytes uses the platform default charset, so non-ASCII text can encode
        // differently from host to host.
        return getAttribute( inType, inValue.getBytes() );
    }

    public static Attribute getAttribute( AttributeType inType, int inValue ) {
        return getAttribute( inType, Utility.integerToFourBytes( inValue ) );
    }

    public static Attribute getAttribute( AttributeType inType, byte[] inValue ) {
        // A null type, or a type not listed below such as QueryID, returns null instead of
        // throwing, so callers must check the result.
        if( inType != null ) {
            switch( inType ) {
                case UserName:
                case Realm:
                case ClientName:
                case ClientLabel:
                case ServiceReachabilityXML:
                    return new StringAttribute( inType, inValue );
                case ClientHandle:
                case ProtocolVersion:
                case PageSize:
                case Keepalive:
                case ServiceProtocol:
                case ServiceVersion:
                case SubscriptionID:
                case ServiceRemovedReason:
                case Domain:
                    return new IntAttribute( inType, inValue );
                case ServiceData:
                case MessageIntegrity:
                case Nonce:
                    return new ByteArrayAttribute( inType, inValue );
                case ServiceIdentity:
                    return new ServiceIdentityAttribute( inType, inValue );
                case ServiceTransportAddress:
                    return new TransportAddressAttribute( inType, inValue );
                case ServiceFlags:
                    return new ServiceFlagsAttribute( inType, inValue );
                case ServiceMetrics:
                    return new ServiceMetricsAttribute( inType, inValue );
                case ErrorCode:
                    return new ErrorAttribute( inType, inValue );
            }
        }
        return null;
    }

    public static Attribute getAttribute( byte[] inBuffer, int inStartIndex ) {
        // The view shares inBuffer and its relative gets start at inStartIndex.
        ByteBuffer bb = ByteBuffer.wrap( inBuffer, inStartIndex, inBuffer.length - inStartIndex );
        int type = bb.getShort();
        // An unknown code gives a null type, which makes the final getAttribute call return null.
        AttributeType attribType = AttributeType.lookup( type );
        // Masking keeps the length unsigned, 0 to 65535; for example, raw 0xFFFF reads as 65535,
        // not -1. Any padding after the value is neither read nor skipped here.
        int length = bb.getShort() & 0xFFFF;
        byte[] valueArray = new byte[length];
        // Throws BufferUnderflowException when fewer than length bytes remain after the header.
        bb.get( valueArray );

        return getAttribute( attribType, valueArray );
    }
}
