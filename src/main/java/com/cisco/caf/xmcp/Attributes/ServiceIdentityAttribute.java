package com.cisco.caf.xmcp.Attributes;

import java.nio.ByteBuffer;
import java.util.UUID;

/*
 * The Service identity attribute represents an identifier 
 * assigned to a service. It is broken into three components:
 * 
 * Service ID: A 16-bit value denoting the service identifiers 
 *      from the service registry defined for SAF.
 * Subservice ID: A 16-bit value denoting the subservice identifier. Combined 
 *      with the Service ID field, this identifies the specific service and the 
 *      specific attribute of the service for higher level functionality such as TCP 
 *      or UDP proxy for the service.
 * Service Instance: A 128-bit identifier unique to each publisher that is allocated by 
 *      the client and provided to the Forwarder. The service instance is used by 
 *      the remote SAF Forwarder to differentiate between different services 
 *      advertised by the service publisher with the same (Service ID, Subservice ID) 
 *      pair.
 */
public class ServiceIdentityAttribute extends Attribute {

    /**
     * Stored as int but read back with getShort, so IDs above 0x7FFF return negative. Only the low
     * 16 bits are written.
     */
    private int _serviceID;      // unsigned short (2 bytes)
    private int _subServiceID;   // unsigned short (2 bytes)
    private UUID _serviceInstance;    // 128-bit identifier (16 bytes)

    public ServiceIdentityAttribute( AttributeType inType, byte[] inValue ) {
        super( inType, inValue );
    }

    @Override
    public byte[] getBytes() {
        // Fixed value size of 2+2+16 = 20 bytes, which is 24 with the header. It is already a
        // multiple of 4, so there is no padding.
        int length = getLength();
        ByteBuffer bb = ByteBuffer.allocate( length + ATTRIBUTE_VALUE_OFFSET );

        // attribute type
        bb.putShort( ( short ) getType().getCode() );

        // attribute length
        bb.putShort( ( short ) length );

        // service ID, subservice ID and service instance
        bb.putShort( ( short ) this._serviceID );
        bb.putShort( ( short ) this._subServiceID );
        // The UUID is written most significant half first, matching the read order in
        // setValue(byte[]).
        bb.putLong( this._serviceInstance.getMostSignificantBits() );
        bb.putLong( this._serviceInstance.getLeastSignificantBits() );

        return bb.array();
    }

    /**
     * No range check is made. inInstance must be non-null for getBytes and toString.
     */
    public void setService( int inServiceID, int inSubServiceID, UUID inInstance ) {
        this._serviceID = inServiceID;
        this._subServiceID = inSubServiceID;
        this._serviceInstance = inInstance;
    }

    public int getServiceID() {
        return this._serviceID;
    }

    public int getSubServiceID() {
        return this._subServiceID;
    }

    public UUID getServiceInstance() {
        return this._serviceInstance;
    }

    @Override
    public int getLength() {
        return 20;
    }

    /**
     * The String and int forms are ignored. Only bytes or setService set the identity.
     */
    @Override
    public void setValue( String inValue ) {
    }

    @Override
    public void setValue( int inValue ) {
    }

    @Override
    public void setValue( byte[] inValue ) {
        // Needs at least 20 bytes, else BufferUnderflowException. Extra bytes are ignored.
        ByteBuffer bb = ByteBuffer.wrap( inValue );
        this._serviceID = bb.getShort();
        this._subServiceID = bb.getShort();
        // Java evaluates arguments left to right, so the first getLong read is the most
        // significant half.
        this._serviceInstance = new UUID( bb.getLong(), bb.getLong() );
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
        return this._type + ": " + "ID=" + this._serviceID + " SubID=" + this._subServiceID + " Instance=" + this._serviceInstance.toString();
    }
}
