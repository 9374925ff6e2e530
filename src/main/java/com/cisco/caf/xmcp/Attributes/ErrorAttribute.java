package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;

/*
 * The Error code attribute represents a SAF specific response to a 
 * XMCP request.  The value of the error attribute is an error code
 * followed by a human readable phrase. 
 */

public class ErrorAttribute extends Attribute {

    private String _errorPhrase;
    private int _errorCode;

    /**
     * The value is a 4-byte error code followed by the phrase bytes.
     */
    public ErrorAttribute( AttributeType inType, byte[] inValue ) {
        super( inType, inValue );
    }

    @Override
    public byte[] getBytes() {
        int length = getLength();
        ByteBuffer bb = ByteBuffer.allocate( length + ATTRIBUTE_VALUE_OFFSET );
        byte[] phrase = this._errorPhrase.getBytes();

        // attribute type
        bb.putShort( ( short ) getType().getCode() );

        // attribute length: the 4-byte code plus the phrase bytes
        bb.putShort( ( short ) ( phrase.length + 4 ) );

        // error code
        bb.putInt( this._errorCode );

        // error phrase
        bb.put( phrase );
       
        return bb.array();
    }

    @Override
    public int getLength() {
        // The phrase plus the 4-byte code, rounded up to a multiple of 4. The phrase "Bad" gives
        // 3+4 = 7, which becomes 8, in a 12-byte buffer.
        int length = this._errorPhrase.getBytes().length + 4;
        // save room for padding
        int remainder = length % 4;
        if( remainder > 0 ) {
            length += ( 4 - remainder );
        }
        return length;
    }

    /**
     * Only setError and setValue(byte[]) change the code. setValue(String) and setValue(int)
     * replace just the phrase.
     */
    public void setError( int inCode, String inMessage ) {
        this._errorCode = inCode;
        this._errorPhrase = inMessage;
    }

    public String getErrorPhrase() {
        return this._errorPhrase;
    }

    public int getErrorCode() {
        return this._errorCode;
    }

    @Override
    public void setValue( String inValue ) {
        this._errorPhrase = inValue;
    }

    @Override
    public void setValue( int inValue ) {
        this._errorPhrase = String.valueOf( inValue );
    }

    @Override
    public void setValue( byte[] inValue ) {
        ByteBuffer bb = ByteBuffer.wrap( inValue );
        // Fewer than 4 bytes throws BufferUnderflowException.
        this._errorCode = bb.getInt();
        // the phrase is everything after the 4-byte error code
        byte[] phrase = new byte[bb.remaining()];
        bb.get( phrase );
        // The phrase is decoded with the platform default charset.
        this._errorPhrase = new String( phrase );
    }

    @Override
    public String getStringValue() {
        return this._errorPhrase;
    }

    @Override
    public int getIntValue() {
        return this._errorCode;
    }

    @Override
    public String toString() {
        return this._type + ": Error Code: " + this._errorCode + " Phrase: " + this._errorPhrase;
    }
}
