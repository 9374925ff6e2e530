package com.cisco.caf.xmcp.Attributes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 
 * Each address element consists of the following fields:
 * Address Family (2 bytes): Used to represent the address family 
 *      of the address. The address family is IPv4 if the field contains 1 
 *      and IPv6 if the field contains 2. Other values are reserved for future 
 *      address families. 
 * Port (2 bytes): The port on which the remote party is listening to the SAF 
 *      Client for this service. 
 * Address (variable): Contains an address of the remote party. The length of 
 *      this field is determined by the address family field. An address family 
 *      of 1 has an address length of 4 bytes. An IPv6 address, which has an 
 *      address family of 2, has a length of 16 bytes.
 * 
 */
public class Address {

    static public final int IPV4_ADDRESS_LENGTH = 4;        // 4 bytes
    static public final int IPV6_ADDRESS_LENGTH = 16;       // 16 bytes
    static public final int IPV4_FAMILY = 1;                // 2 bytes
    static public final int IPV6_FAMILY = 2;                // 2 bytes
    private byte _address[];
    private int _port;

    /**
     * The bytes are copied, so later changes to inAddress do not affect this object. getBytes
     * writes a family code only for 4- or 16-byte addresses.
     */
    public Address( byte[] inAddress, int inPort ) {
        this._address = new byte[inAddress.length];
        System.arraycopy( inAddress, 0, this._address, 0, inAddress.length );
        this._port = inPort;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for( byte value : this._address ) {
            builder.append( value & 0xff );
            count++;
            if( count != this._address.length )
                builder.append( "." );
        }
        builder.append( ":" ).append( this._port );
        return builder.toString();
    }

    public byte[] getBytes() {
        // Layout is family (2), port (2), address. IPv4 gives 2+2+4 = 8 bytes and IPv6 gives
        // 2+2+16 = 20. The short cast keeps the port's low 16 bits, so 50000 is sent as the
        // unsigned value.
        ByteBuffer bb = ByteBuffer.allocate( this._address.length + 4 );
        // add address length indicator
        if( this._address.length == IPV4_ADDRESS_LENGTH ) {
            bb.putShort( ( short ) IPV4_FAMILY );
        } else if( this._address.length == IPV6_ADDRESS_LENGTH ) {
            bb.putShort( ( short ) IPV6_FAMILY );
        }
        // serialize port
        bb.putShort( ( short ) this._port );
        // serialize address
        bb.put( this._address );

        return bb.array();
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // getByAddress throws UnknownHostException for lengths other than 4 or 16.
        return InetAddress.getByAddress( this._address );
    }

    public int getPort() {
        return this._port;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( obj instanceof Address ) {
            // Equality compares the serialized form (family, port, address), not the fields
            // directly.
            ByteBuffer bb1 = ByteBuffer.wrap( this.getBytes() );
            ByteBuffer bb2 = ByteBuffer.wrap( ( ( Address ) obj ).getBytes() );
            return ( bb1.equals( bb2 ) );
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + Arrays.hashCode( this._address );
        hash = 83 * hash + this._port;
        return hash;
    }
}
