package com.cisco.caf.xmcp.Attributes;

/*
 * The service flags field is composed of a list of (index, value) pairs. The index 
 * is represented by 2 octets of the service flags using the first 
 * 2 octets of the pair. The value is represented by 2 octets of 
 * the service flags field using the next 2 octets of the pair.
 */
public class ServiceFlag {

    // Flags visible to the remote peer or shared in the DHT
    static public final int REMOVAL_FLAG = 1;
    // Flags internal to the Forwarder, hidden from peers
    static public final int TRUST_FLAG = 2;
    // Flags hidden from the DHT but visible to peers
    static public final int VISIBLE_FLAG = 3;
    // index locating the flag
    public int index;   // unsigned short (2 bytes)
    // value of the flag at the given index
    public int value;   // unsigned short (2 bytes)

    /**
     * Stored as int, but only the low 16 bits of each field are serialized. They are read back
     * with getShort, so values above 0x7FFF return negative.
     */
    public ServiceFlag( int inIndex, int inValue ) {
        this.setIndex( inIndex );
        this.setValue( inValue );
    }

    public final void setIndex( int inIndex ) {
        this.index = inIndex;
    }

    public final void setValue( int inValue ) {
        this.value = inValue;
    }

    public int getIndex() {
        return this.index;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "Index: " + this.index + " Value: " + this.value;
    }
}
