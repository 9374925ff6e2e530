/*
 * Holds an opaque value as raw bytes and writes it as a type-length-value record padded to a
 * 4-byte boundary. The string and int views are both derived from the same bytes.
 */
package com.cisco.caf.xmcp.Attributes;

import com.cisco.caf.xmcp.Utility;

import java.nio.ByteBuffer;

/*
 * Simply holds a byte array, nothing more.
 */

public class ByteArrayAttribute extends Attribute {

    /**
     * This has no initializer because the super constructor fills it through setValue before this
     * class's constructor body runs.
     */
    private byte[] _value;

    public ByteArrayAttribute( AttributeType inType, byte[] inValue ) {
        super( inType, inValue );
    }

    @Override
    public byte[] getBytes() {
        int length = getLength();
        ByteBuffer bb = ByteBuffer.allocate( length + ATTRIBUTE_VALUE_OFFSET );

        // serialize type and value
        bb.putShort( ( short ) getType().getCode() );
        // The length field carries the unpadded size, but the buffer is sized from the padded
        // getLength. For example, 5 value bytes give a 4 + 8 = 12 byte array whose last 3 bytes
        // stay zero.
        bb.putShort( ( short ) this._value.length );
        bb.put( this._value );

        return bb.array();
    }

    @Override
    public int getLength() {
        int length = this._value.length;
        // save room for padding
        int remainder = length % 4;
        // Rounds up to a multiple of 4: 5 becomes 8, while 8 and 0 stay as they are.
        if( remainder > 0 ) {
            length += ( 4 - remainder );
        }
        return length;
    }

    @Override
    public void setValue( String inValue ) {
        this._value = inValue.getBytes();
    }

    @Override
    public void setValue( int inValue ) {
        this._value = Utility.integerToFourBytes( inValue );
    }

    @Override
    public void setValue( byte[] inValue ) {
        // wrap followed by array returns that same array, so the attribute keeps the caller's
        // array and later changes to it show through.
        ByteBuffer bb = ByteBuffer.wrap( inValue );
        this._value = bb.array();
    }

    @Override
    public String getStringValue() {
        return new String( this._value );
    }

    @Override
    public int getIntValue() {
        return Utility.byteToInteger( this._value );
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int colCount = 0;

        for( byte b : this._value ) {
            if( colCount == 0 ) {
                builder.append( "\t" );
            }
            builder.append( String.format( "%1$02X", b ) ).append( " " );
            if( colCount % 8 == 0 ) {
                builder.append( " " );
            }
            // The test runs before the increment, so a row ends after the byte at colCount 16.
            // Each full row therefore holds 17 bytes, with an extra space after the 1st, 9th and
            // 17th.
            if( colCount++ > 15 ) {
                builder.append( "\n" );
                colCount = 0;
            }
        }

        return this._type + ":\n" + builder.toString();
    }
}
