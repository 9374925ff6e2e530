/*
 * Stores one 32-bit integer and always encodes it as an 8-byte record: the type, a length of 4,
 * then the big-endian value.
 */
package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;

/*
 * Data of this type are represented as a 4-byte big-endian
 * integer. The value represents an integer as defined by
 * the attribute.
 */
public class IntAttribute extends Attribute {

    /**
     * The super constructor sets this through setValue; an initializer here would reset it
     * afterwards.
     */
    private int _value;

    public IntAttribute( AttributeType inType, byte[] inValue ) {
        super( inType, inValue );
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.allocate( ATTRIBUTE_VALUE_OFFSET + 4 );
        bb.putShort( ( short ) getType().getCode() );
        bb.putShort( ( short ) this.getLength() );
        bb.putInt( this._value );

        return bb.array();
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public void setValue( String inValue ) {
        // Throws NumberFormatException when the text is not a decimal int.
        this._value = Integer.parseInt( inValue );
    }

    @Override
    public void setValue( int inValue ) {
        this._value = inValue;
    }

    @Override
    public void setValue( byte[] inValue ) {
        // Reads the first four bytes as a big-endian int. Extra bytes are ignored, and fewer than
        // four throw BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap( inValue );
        this._value = bb.getInt();
    }

    @Override
    public String getStringValue() {
        return String.valueOf( this._value );
    }

    @Override
    public int getIntValue() {
        return this._value;
    }

    @Override
    public String toString() {
        return this._type + ": " + this.getStringValue();
    }
}
