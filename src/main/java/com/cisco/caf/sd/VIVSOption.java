/*
 * Builds and reads the vendor option that ServerDiscoverer exchanges over DHCP.
 * getClientOptionValue produces the request bytes sent in a DISCOVER. The constructor copies a
 * received option's code and value, then parse fills the TCP and UDP address lists that the
 * getters return. The lists stay null unless the code is 125 and the enterprise number, response
 * type and response version all match, so callers get null rather than an empty list for an
 * unexpected option.
 */
package com.cisco.caf.sd;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dhcp4java.DHCPOption;

public class VIVSOption extends DHCPOption{
    private List<InetSocketAddress> _TCPAddresses;
    private List<InetSocketAddress> _UDPAddresses;

    private static final int    DEFAULT_CODE             = 125;
    private static final int    DEFAULT_ENTERPRISE       = 9;
    private static final byte   DEFAULT_RESPONSE_TYPE    = 20;
    private static final byte   DEFAULT_REQUEST_TYPE     = 19;
    private static final byte   DEFAULT_REQUEST_VERSION  = 1;
    private static final byte   DEFAULT_RESPONSE_VERSION = 2;
    private static final byte   IPV4_FAMILY              = 0;
    private static final byte   IPV6_FAMILY              = 41;
    private static final byte   TCP_PROTOCOL             = 1;
    private static final byte   UDP_PROTOCOL             = 2;
    private static final int    IPV4_ADDRESS_LENGTH      = 4;
    private static final int    IPV6_ADDRESS_LENGTH      = 16;
    private static final byte[] SERVICE_NAME             = "XMCP Server".getBytes();

    public VIVSOption(DHCPOption o){
        // The code and value are copied from the received option before parse runs, so parse reads
        // them through getCode and getValue.
        super(o.getCode(), o.getValue());
        parse();
    }

    private void parse(){
        if(getCode() == DEFAULT_CODE){
            ByteBuffer bb = ByteBuffer.wrap(getValue());
            // The 8-byte check covers the fixed header read next: 4-byte enterprise number, data
            // length, type, sub-option length and version.
            if(bb.remaining() >= 8 && bb.getInt() == DEFAULT_ENTERPRISE){
                // The data-length byte is skipped; the sub-option length read below bounds the
                // entries instead.
                bb.get();
                if(bb.get() == DEFAULT_RESPONSE_TYPE){
                    // Masked so lengths above 127 stay positive, e.g. byte 0xC8 gives 200, not
                    // -56.
                    int subOptionLength = bb.get() & 0xFF;
                    if(bb.get() == DEFAULT_RESPONSE_VERSION){
                        int remainder = subOptionLength-2;
                        _TCPAddresses = new ArrayList<InetSocketAddress>();
                        _UDPAddresses = new ArrayList<InetSocketAddress>();
                        // Reads entries until the sub-option length is used up or the buffer ends.
                        // An IPv4 entry takes 1+4+2+2 = 9 bytes and an IPv6 entry takes 1+16+2+2 =
                        // 21.
                        while(remainder > 0 && bb.hasRemaining()){
                            try{
                                byte family = bb.get();
                                byte[] addressArray = new byte[0];
                                if(family == IPV4_FAMILY){
                                    addressArray = new byte[IPV4_ADDRESS_LENGTH];
                                }
                                else if (family == IPV6_FAMILY){
                                    addressArray = new byte[IPV6_ADDRESS_LENGTH];
                                }
                                // A truncated last entry stops parsing, keeping the addresses read
                                // so far.
                                if(bb.remaining() < addressArray.length + 2 + 2){
                                    break;
                                }
                                bb.get(addressArray, 0, addressArray.length);
                                short port = bb.getShort();
                                short protocol = bb.getShort();
                                // Counted before the address is built, so an entry of an unknown family is passed over too
                                remainder = remainder-(1+ addressArray.length+2+2); // 1 is family, then nbr bytes, then 2 for port and 2 for protocol
                                if(protocol == TCP_PROTOCOL){
                                    // The port is masked to unsigned, e.g. 0xC000 read as -16384
                                    // becomes 49152. Protocols other than 1 and 2 are read but
                                    // dropped.
                                    _TCPAddresses.add(new InetSocketAddress(InetAddress.getByAddress(addressArray), port & 0xFFFF));
                                }
                                else if (protocol == UDP_PROTOCOL){
                                    _UDPAddresses.add(new InetSocketAddress(InetAddress.getByAddress(addressArray), port & 0xFFFF));
                                }
                            } catch (UnknownHostException ex) {
                                // An address that cannot be built is logged and the loop continues
                                // with the next entry.
                                Logger.getLogger(VIVSOption.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }

        }
    }

    public List<InetSocketAddress> getTCPAddresses(){
        return(_TCPAddresses);
    }

    public List<InetSocketAddress> getUDPAddresses(){
        return(_UDPAddresses);
    }

    /**
     * Lays out the request: 4-byte enterprise number, data length, request type, sub-option
     * length, version, then the service name. With the 11-byte SERVICE_NAME the lengths are 14 and
     * 12, and the buffer is 8+11 = 19 bytes, filled exactly.
     */
    public static byte[] getClientOptionValue(){
        ByteBuffer bb = ByteBuffer.allocate(8+SERVICE_NAME.length);
        bb.putInt(DEFAULT_ENTERPRISE);
        bb.put((byte)(2+(1+SERVICE_NAME.length)));
        bb.put(DEFAULT_REQUEST_TYPE);
        bb.put((byte)(1+SERVICE_NAME.length));
        bb.put(DEFAULT_REQUEST_VERSION);
        bb.put(SERVICE_NAME);
        return(bb.array());
    }
}
