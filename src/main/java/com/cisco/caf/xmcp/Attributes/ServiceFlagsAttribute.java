/*
 * Keeps an ordered list of (index, value) flag pairs, each written as two 2-byte fields, so the
 * value length is four times the pair count. The super constructor parses the raw bytes through
 * setValue(byte[]). After that, flags can be replaced, appended or looked up by index. The string
 * and int setters do nothing, and the matching getters return null and -1.
 */
package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * The Service Flags attribute represents the service-related 
 * flags that a SAF Forwarder carries for a service.
 */
public class ServiceFlagsAttribute extends Attribute {

    private List<ServiceFlag> _serviceFlags;

    public ServiceFlagsAttribute( AttributeType inType, byte[] inValue ) {
        super( inType, inValue );
    }

    @Override
    public byte[] getBytes() {
        int length = getLength();
        ByteBuffer bb = ByteBuffer.allocate( length + ATTRIBUTE_VALUE_OFFSET );

        // attribute type
        bb.putShort( ( short ) getType().getCode() );

        // attribute length
        bb.putShort( ( short ) length );

        // (index, value) pairs
        for( ServiceFlag flag : this._serviceFlags ) {
            // The casts keep only the low 16 bits, so an index or value above 65535 loses its high
            // bits.
            bb.putShort( ( short ) flag.index );
            bb.putShort( ( short ) flag.value );
        }

        return bb.array();
    }

    public void setServiceFlags( List<ServiceFlag> inServiceFlags ) {
        // Copies the list, so later changes to the caller's list do not affect this attribute.
        this._serviceFlags = new ArrayList<ServiceFlag>( inServiceFlags );
    }

    public void addServiceFlag( ServiceFlag inServiceFlag ) {
        this._serviceFlags.add( inServiceFlag );
    }

    public void addServiceFlags( List inServiceFlags ) {
        this._serviceFlags.addAll( inServiceFlags );
    }

    public List getServiceFlags() {
        // Returns a copy of the list; the ServiceFlag objects in it are shared, not copied.
        return new ArrayList<ServiceFlag>( this._serviceFlags );
    }

    /**
     * A linear scan that returns the first flag whose index matches, or null. When indexes are
     * duplicated, only the first is ever found.
     */
    public ServiceFlag getServiceFlag( int inIndex ) {
        for( ServiceFlag flag : this._serviceFlags ) {
            if( flag.index == inIndex )
                return flag;
        }
        return null;
    }

    @Override
    public int getLength() {
        return ( this._serviceFlags.size() * 4 );
    }

    @Override
    public void setValue( String inValue ) {
    }

    @Override
    public void setValue( int inValue ) {
    }

    @Override
    public void setValue( byte[] inValue ) {
        this._serviceFlags = new ArrayList<ServiceFlag>();
        // A null value leaves an empty list, so getLength gives 0 and getBytes writes only the
        // 4-byte header.
        if( inValue != null ) {
            ByteBuffer bb = ByteBuffer.wrap( inValue );
            // Steps four bytes per pair. If the length is not a multiple of 4, the last getShort
            // throws BufferUnderflowException. getShort sign-extends, so raw values of 0x8000 and
            // above are stored as negative ints.
            for( int offset = 0; offset < inValue.length; offset += 4 ) {
                int index = bb.getShort();
                int flag = bb.getShort();
                this._serviceFlags.add( new ServiceFlag( index, flag ) );
            }
        }
    }

    @Override
    public String getStringValue() {
        return null;
    }

    @Override
    public int getIntValue() {
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder( this._type + ":\n" );
        for( ServiceFlag flag : this._serviceFlags ) {
            builder.append( "\t" ).append( flag.toString() ).append( "\n" );
        }
        return builder.toString();
    }
}
