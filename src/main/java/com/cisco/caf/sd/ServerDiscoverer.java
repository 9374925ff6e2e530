/*
 * Finds a server and returns a connected Client, either through DHCP or through DNS service
 * discovery. The DHCP paths build a one-off instance, start a receiver thread on port 68 and send
 * a DISCOVER to the given server. They then wait on the instance's monitor until the receiver
 * stores addresses from option 125 or from the routers option, and try connectClient on each
 * address. The DNS path sends a PTR query, keeps targets whose TXT and SRV records both appear,
 * and tries them by priority group in weighted random order. The flags, result fields and
 * credentials are static, so concurrent discoveries overwrite each other's state.
 */
package com.cisco.caf.sd;

import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.Utility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dhcp4java.DHCPBadPacketException;
import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.HardwareAddress;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class ServerDiscoverer{

    /**
     * Four bytes, regenerated on every DISCOVER sent, so each request carries a new xid.
     */
    private static byte[] _transactionID;
    private static final int TRANSACTION_ID_SIZE = 4;
    /**
     * Read by the receiver loop; the receiver clears it on a usable reply, and the caller clears
     * it on every exit path to stop the loop.
     */
    private static boolean running;
    private static String userName = "";
    private static String passWord = "";
    private static String clientName = "";
    private static int domain = 0;
    private static DatagramSocket udpSock;
    private static DatagramPacket udpPack;
    private static InetAddress[] gatewayAddrs;
    /**
     * TCP addresses taken from an option-125 reply; null means no usable reply yet, and it is
     * written only while holding the instance monitor.
     */
    private static List<InetSocketAddress> tcpAddrs;
    /**
     * The first DISCOVER plus at most four re-sends per discovery.
     */
    private static final int maxRetries = 4;

    private int retry;
    /**
     * Receive timeout in ms, doubled after each re-send: 4000, 8000, 16000, 32000, 64000.
     */
    private int RETRY_TIME = 4000;
    /**
     * The caller waits at most 120000 ms. Timeouts of 4+8+16+32 s pass before the fourth re-send,
     * so this wait ends during the following 64 s window, before the receiver switches to an
     * unbounded timeout.
     */
    private int DHCP_WAIT = 120000;
    /**
     * Port used for routers found through DHCP, and returned by getDefaultPort.
     */
    private static final int default_port = 4788;
    private static final int DHCP_xmit_port = 67;
    private static final int DHCP_rcv_port = 68;
    private InetAddress DHCPServer;
    private int hType;
    private String hardwareAddress;
    /**
     * The receive socket is opened by the receiver thread and closed by the caller; it may still
     * be null if the thread has not opened it, hence the null checks before each close.
     */
    private DatagramSocket s;

    /**
     * Private: instances come only from discoverDHCP and discoverDefaultGateway, so retry and
     * RETRY_TIME start fresh for each discovery.
     */
    private ServerDiscoverer(InetAddress DHCPServer, int hType, String hardwareAddress) {
        this.DHCPServer = DHCPServer;
        this.hType = hType;
        this.hardwareAddress = hardwareAddress;
        retry = 0;
    }

    public static void generateTransactionID() {
        _transactionID = new byte[TRANSACTION_ID_SIZE];
        for (int i = 0; i < TRANSACTION_ID_SIZE; i++) {
            _transactionID[i] = (byte) (Math.random() * 255);
        }
    }

    /**
     * Applies to every later connectClient call in the process, so it is called before discovery;
     * otherwise the initial empty values are used.
     */
    public static void setClientParams(String user, String pw, String cName, int dom){
        userName = user;
        passWord = pw;
        clientName = cName;
        domain = dom;
    }

    /**
     * Builds a BOOTREQUEST carrying the DHCPDISCOVER message type from this instance's hardware
     * type and address, optionally adding the option-125 request. Each call opens its own socket,
     * sends one datagram to DHCPServer on port 67 and closes the socket. An IOException is only
     * logged, and then nothing is sent.
     */
    public void sendDHCPDiscoverRequest(boolean addOption) {
        try {
            HardwareAddress hardware = HardwareAddress.getHardwareAddressByString(hardwareAddress);
            udpSock = new DatagramSocket();

            DHCPPacket discover = new DHCPPacket();
            discover.setOp(DHCPConstants.BOOTREQUEST);
            discover.setHtype(Utility.integerToOneByte(hType));
            // The hardware length comes from the parsed address, e.g. 6 for a six-byte address.
            discover.setHlen(Utility.integerToOneByte(hardware.getHardwareAddress().length));
            discover.setHops((byte) 0);
            generateTransactionID();
            discover.setXid(Utility.fourBytesToInteger(_transactionID));
            byte[] flag = new byte[4];
            flag[0] = (byte) 0x10;
            flag[1] = 0x00;
            flag[2] = 0x00;
            flag[3] = 0x00;
            discover.setFlags((short) Utility.fourBytesToInteger(flag));
            discover.setChaddr(hardware.getHardwareAddress());
            discover.setDhcp(true);
            discover.setDHCPMessageType(DHCPConstants.DHCPDISCOVER);
            // True on the option-125 path; the routers path sends a plain DISCOVER.
            if(addOption){
                DHCPOption VIVS = new DHCPOption(Utility.integerToOneByte(125), VIVSOption.getClientOptionValue());
                discover.setOption(VIVS);
            }

            byte[] msg = discover.serialize();

            // Broadcast is enabled so that DHCPServer may be a broadcast address.
            udpSock.setBroadcast(true);

            udpPack = new DatagramPacket(msg, msg.length, DHCPServer, DHCP_xmit_port);

            udpSock.send(udpPack);
            udpSock.close();

        } catch (IOException ex) {
            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A fresh instance per call, so the retry count and timeout start over.
     */
    public static Client discoverDHCP(InetAddress DHCPServer, int htype, String hardwareAddr) {
        ServerDiscoverer discover = new ServerDiscoverer(DHCPServer, htype, hardwareAddr);
        return (discover.discoverXMCPServers());
    }

    /**
     * Starts the receiver, sends the first DISCOVER, then waits for the receiver's notify or
     * DHCP_WAIT. It tries every TCP address the reply named and returns the first connected
     * Client, or null. Each exit clears running and closes s.
     */
    private Client discoverXMCPServers() {
        // The shared flag and result are reset before the receiver starts, so a result left by an
        // earlier discovery is not reused.
        running = true;
        tcpAddrs = null;
        Thread rcvThread = new Thread() {

            @Override
            public void run() {
                try {
                    // Binds the DHCP client port; if binding fails, the SocketException handler
                    // below wakes the caller.
                    s = new DatagramSocket(DHCP_rcv_port);
                    s.setSoTimeout(RETRY_TIME);
                    // Datagrams longer than 1500 bytes are truncated to the buffer.
                    byte[] reply = new byte[1500];

                    DatagramPacket pack = new DatagramPacket(reply, reply.length);

                    while (running) {
                        try {
                            s.receive(pack);
                            DHCPPacket response = DHCPPacket.getPacket(pack);
                            DHCPOption vendorOption = response.getOption(Utility.integerToOneByte(125));
                            if (vendorOption != null) {
                                // If the option does not have the expected layout, getTCPAddresses
                                // returns null. The loop still stops and the caller is woken, and
                                // the caller then returns null.
                                VIVSOption vivsOpt = new VIVSOption(vendorOption);
                                // Stores the result and notifies under the same monitor the caller
                                // waits on, so the caller sees tcpAddrs set when it wakes.
                                synchronized (ServerDiscoverer.this) {
                                    tcpAddrs = vivsOpt.getTCPAddresses();
                                    running = false;
                                    ServerDiscoverer.this.notify();
                                }

                            }
                        } catch (DHCPBadPacketException ex) {
                            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                            if (retry < maxRetries) {
                                retry++;
                                sendDHCPDiscoverRequest(true);
                                RETRY_TIME = RETRY_TIME * 2;
                                s.setSoTimeout(RETRY_TIME);
                            } else {
                                // After maxRetries re-sends, the receiver blocks until a datagram
                                // arrives or the caller closes s.
                                s.setSoTimeout(0);
                            }
                        }
                    }

                } catch (SocketException ex) {
                    // The caller is woken at once instead of waiting out DHCP_WAIT; tcpAddrs stays
                    // null, so it returns null.
                    Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                    synchronized (ServerDiscoverer.this) {
                        ServerDiscoverer.this.notify();
                    }
                }
            }
        };
        rcvThread.start();
        sendDHCPDiscoverRequest(true);
        synchronized (this) {
            try {
                // An answer may already have come (and notified) before this wait starts
                if (tcpAddrs == null) {
                    this.wait(DHCP_WAIT);
                }
                // Addresses are tried in reply order; each attempt takes at least 3 s and a failed
                // one about 8 s, all while this monitor is held.
                if (tcpAddrs != null) {
                    for (InetSocketAddress sa : tcpAddrs) {
                        Client c = connectClient(sa.getAddress(), sa.getPort());
                        if (c != null) {
                            running = false;
                            // Closing the socket unblocks the receiver's receive, and with running
                            // false its loop ends.
                            if (s != null) {
                                s.close();
                            }
                            return (c);
                        }
                    }
                    running = false;
                    if (s != null) {
                        s.close();
                    }
                    return null;
                } else {
                    running = false;
                    if (s != null) {
                        s.close();
                    }
                    return (null);
                }

            } catch (InterruptedException ex) {
                // An interrupted wait is treated like no reply: the receiver is stopped and null
                // is returned.
                Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                running = false;
                if (s != null) {
                    s.close();
                }
                return (null);
            }

        }
    }

    /*
     * These methods provide access to the DNS server list, if desired.
     */
    public static String[] getDefaultDNSServers() {
        // The servers come from dnsjava's view of the system resolver configuration.
        return (ResolverConfig.getCurrentConfig().servers());
    }

    /**
     * Queries PTR records for name, matches TXT and SRV records from the additional section, sorts
     * the matches by priority and hands them to dnsSort. Returns the first connected Client or
     * null; IO failures are logged, and an IllegalArgumentException returns null silently.
     */
    public static Client discoverDNSSD(InetSocketAddress[] dnsServers, String name) {
        try {
            if (name.isEmpty()) {
                // An empty name falls back to the DNS root name.
                name = Name.root.toString();
            }

            if (dnsServers != null) {
                try {
                    // Only the given servers are asked, not the machine's own resolvers as well
                    ExtendedResolver extendedResolver = new ExtendedResolver(new Resolver[0]);
                    for (InetSocketAddress sa : dnsServers) {
                        if (sa != null) {
                            // Each resolver is built from the socket address's host name and port;
                            // null entries are skipped.
                            SimpleResolver resolv = new SimpleResolver(sa.getHostName());
                            resolv.setPort(sa.getPort());
                            extendedResolver.addResolver(resolv);
                        }

                    }
                    // Replaces dnsjava's process-wide default resolver and does not restore it, so
                    // the A and AAAA lookups in tryPriorityList, and any later Lookup, also use
                    // these servers.
                    Lookup.setDefaultResolver(extendedResolver);

                } catch (IOException iox) {
                    // A given server that can't be resolved ends DNS-SD, rather than asking other servers
                    Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, iox);
                    return (null);
                }
            }

            Message m = Message.newQuery(Record.newRecord(Name.fromString(name), Type.PTR, DClass.IN));
            Message r = Lookup.getDefaultResolver().send(m);
            // Only the additional section is read; targets missing from it are never tried, even
            // if the answer section names them.
            Record[] servers = r.getSectionArray(Section.ADDITIONAL);
            ArrayList<Name> targets = new ArrayList<Name>();
            HashMap<Name, SRVRecord> hosts = new HashMap<Name, SRVRecord>();
            for (Record rec : servers) {
                // A target qualifies when its second TXT string contains "2.0", e.g. strings ["x",
                // "v2.0"]. A TXT record with one string yields "" and is skipped.
                if (rec.getType() == Type.TXT) {
                    List attr = ((TXTRecord) rec).getStrings();
                    String protovers = attr.size() > 1 ? (String) attr.get(1) : "";
                    if (protovers.contains("2.0")) {
                        targets.add(rec.getName());
                    }

                }
                else if (rec.getType() == Type.SRV) {
                    // SRV records are keyed by owner name; a later one with the same name replaces
                    // the earlier.
                    hosts.put(rec.getName(), (SRVRecord) rec);
                }
            }
            List<DNSTargetRecord> records = new ArrayList<DNSTargetRecord>();
            // Only qualifying names that also have an SRV record are kept; a name listed twice in
            // TXT records yields two entries.
            for (Name n : targets) {
                if (hosts.containsKey(n)) {
                    records.add(new DNSTargetRecord(hosts.get(n)));
                }
            }
            // Sorts ascending by SRV priority, which dnsSort relies on to group equal priorities.
            Collections.sort(records);
            return (dnsSort(records));

        } catch (IOException ex) {
            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException iax){
          return (null);
        }
        return (null);
    }


    /**
     * Walks the priority-sorted list, collecting runs of equal priority. Each finished run is
     * passed with its weight total to tryPriorityList, lowest priority first, and the first
     * connected Client is returned. An empty list returns null.
     */
    private static Client dnsSort(List<DNSTargetRecord> records){
        int currPriority = 0;
        int currSum = 0;
        int i = 0;
        List<DNSTargetRecord> l = new ArrayList<DNSTargetRecord>();
        for (DNSTargetRecord rec : records) {
            if (l.isEmpty()) {
                currPriority = rec.getSRVRecord().getPriority();
                currSum = rec.getSRVRecord().getWeight();
                rec.setRunningSum(currSum);
                // i counts iterations, so records.get(i) is rec itself.
                l.add(records.get(i));
            } else if (currPriority == rec.getSRVRecord().getPriority()) {
                // A zero-weight record is put at the front with running sum 0, so only a draw of 0
                // picks it. E.g. weight 10 first (sum 10), then weight 0, gives [w0:0, w10:10]; a
                // draw of 0 picks w0 and 1 to 10 picks w10.
                if (rec.getSRVRecord().getWeight() == 0) {
                    rec.setRunningSum(0);
                    l.add(0, rec);
                } else {
                    currSum += rec.getSRVRecord().getWeight();
                    rec.setRunningSum(currSum);
                    l.add(rec);
                }
            } else{ // we move to the next group.
                // A priority change closes the previous run, which is tried before the new run is
                // started with this record.
                Client c = tryPriorityList(l, currSum);
                if(c != null){
                    return(c);
                }
                l = new ArrayList<DNSTargetRecord>();
                currPriority = rec.getSRVRecord().getPriority();
                currSum = rec.getSRVRecord().getWeight();
                rec.setRunningSum(currSum);
                l.add(rec);
            }
            i++;
            // The loop has no trailing step after the last record, so the final run is tried here.
            // E.g. priorities 1,1,2 with weights 5,3,7: run one (sums 5, 8) is tried at the third
            // record, and run two (sum 7) is tried here.
            if (i == records.size()){ // last record reached, try the final priority group
                return(tryPriorityList(l, currSum));
            }
        }
        return(null);

    }

    /*
     * Try to retrieve the addresses of the DNS SRV host target in random order based on the priority groups
     */
    private static Client tryPriorityList(List<DNSTargetRecord> records, int sum){
        Client c = null;
        if(records.size() == 1){
           Lookup look = new Lookup(records.get(0).getSRVRecord().getTarget(), Type.AAAA, DClass.IN);
            // Lookup.run returns null when there are no records, so the null checks skip that
            // address type.
            Record[] answers = look.run();
            if(answers != null){
                for(int i = 0; i < answers.length; i++){
                    c = connectClient(((AAAARecord)answers[i]).getAddress(), records.get(0).getSRVRecord().getPort());
                    if (c != null){
                        return(c);
                    }
                }
            }

            look = new Lookup(records.get(0).getSRVRecord().getTarget(), Type.A, DClass.IN);
            answers = look.run();
            if(answers != null){
                for(int i = 0; i < answers.length; i++){
                    c = connectClient(((ARecord)answers[i]).getAddress(),records.get(0).getSRVRecord().getPort());
                    if (c != null){
                        return(c);
                    }                   
                }
            }
            
        } else if (sum == 0){
            for(DNSTargetRecord target : records){
                Lookup look = new Lookup(target.getSRVRecord().getTarget(), Type.AAAA, DClass.IN);
                Record[] answers = look.run();
                if(answers != null){
                    for(int i = 0; i < answers.length; i++){
                        c = connectClient(((AAAARecord)answers[i]).getAddress(), target.getSRVRecord().getPort());
                        if (c != null){
                            return(c);
                        }
                    }
                }

                look = new Lookup(target.getSRVRecord().getTarget(), Type.A, DClass.IN);
                answers = look.run();
                if(answers != null){
                    for(int i = 0; i < answers.length; i++){
                        c = connectClient(((ARecord)answers[i]).getAddress(), target.getSRVRecord().getPort());
                        if (c != null){
                            return(c);
                        }
                    }
                }
            }
        }
        else{
            Random rand = new Random();
            while(records.size()>0){
                // The draw covers 0 to sum inclusive, and the first record whose running sum
                // reaches it wins. E.g. weights 2 and 3 give sums 2 and 5: draws 0 to 2 pick the
                // first and 3 to 5 the second.
                int handle = rand.nextInt(sum+1);
                DNSTargetRecord target = records.get(0);
                for(DNSTargetRecord rec : records){
                    if (rec.getRunningSum() >= handle){
                        target = rec;
                        break;
                    }
                }

                Lookup look = new Lookup(target.getSRVRecord().getTarget(), Type.AAAA, DClass.IN);
                Record[] answers = look.run();
                if(answers != null){
                    for(int i = 0; i < answers.length; i++){
                        c = connectClient(((AAAARecord)answers[i]).getAddress(), target.getSRVRecord().getPort());
                        if (c != null){
                            return(c);
                        }
                    }
                }

                look = new Lookup(target.getSRVRecord().getTarget(), Type.A, DClass.IN);
                answers = look.run();
                if(answers != null){
                    for(int i = 0; i < answers.length; i++){
                        c = connectClient(((ARecord)answers[i]).getAddress(), target.getSRVRecord().getPort());
                        if (c != null){
                            return(c);
                        }
                    }
                }
                // A failed target is removed, its weight is taken off sum, and the running sums
                // are rebuilt in list order so the next draw covers only the remaining targets.
                // E.g. failing the weight-3 target leaves sum 2 and [w2:2].
                sum = sum-target.getSRVRecord().getWeight();
                records.remove(target);
                int runningSum = 0;
                for (DNSTargetRecord rec : records) {
                    runningSum += rec.getSRVRecord().getWeight();
                    rec.setRunningSum(runningSum);
                }
            }
        }
        // Reached only when every attempt failed, so c is null here.
        return(c);
    }


    /**
     * Like discoverDHCP, but looks for routers instead of the option-125 server list.
     */
    public static Client discoverDefaultGateway(InetAddress DHCPServer, int htype, String hardwareAddr) {
        ServerDiscoverer discover = new ServerDiscoverer(DHCPServer, htype, hardwareAddr);
        return (discover.discoverDefaultRouters());
    }

    /**
     * Same receiver, retry and wait scheme as the option-125 path, but the DISCOVER carries no
     * option 125 and the receiver reads the routers option. Each router address is then tried at
     * default_port.
     */
    public Client discoverDefaultRouters() {
        try {
          gatewayAddrs = null;
          running = true;
          Thread rcvThread = new Thread() {

              @Override
              public void run() {
                  try {
                      s = new DatagramSocket(DHCP_rcv_port);
                      s.setSoTimeout(RETRY_TIME);
                      byte[] reply = new byte[1500];

                      DatagramPacket pack = new DatagramPacket(reply, reply.length);

                      while (running) {
                          try {
                              s.receive(pack);
                              DHCPPacket response = DHCPPacket.getPacket(pack);
                              DHCPOption defaultGateway = response.getOption(DHCPConstants.DHO_ROUTERS);
                              if (defaultGateway != null) {
                                  synchronized (ServerDiscoverer.this) {
                                    // The router addresses are stored and the caller is notified
                                    // under the shared monitor, as on the option-125 path.
                                    gatewayAddrs = defaultGateway.getValueAsInetAddrs();
                                    running = false;
                                    ServerDiscoverer.this.notify();
                                  }
                              }

                          } catch (DHCPBadPacketException ex) {
                              Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                          } catch (IOException ex) {
                              Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                              if (retry < maxRetries) {
                                  retry++;
                                  sendDHCPDiscoverRequest(false);
                                  RETRY_TIME = RETRY_TIME * 2;
                                  s.setSoTimeout(RETRY_TIME);
                              } else {
                                  s.setSoTimeout(0);
                              }
                          }
                      }

                  } catch (SocketException ex) {
                      Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
                      synchronized (ServerDiscoverer.this) {
                          ServerDiscoverer.this.notify();
                      }
                  }
              }
          };
          rcvThread.start();
          sendDHCPDiscoverRequest(false);
          synchronized (this) {
              // The check covers a reply that was stored and notified before this wait began.
              if (gatewayAddrs == null) {
                  this.wait(DHCP_WAIT);
              }
              if (gatewayAddrs != null) {
                  for (InetAddress a : gatewayAddrs) {
                      Client c = connectClient(a, default_port);
                      if (c != null) {
                          running = false;
                          if (s != null) {
                              s.close();
                          }
                          return (c);
                      }
                  }
                  running = false;
                  if (s != null) {
                      s.close();
                  }
                  return (null);
              } else {
                  // No reply arrived within DHCP_WAIT; the method falls through to return null.
                  running = false;
                  if (s != null) {
                      s.close();
                  }
              }
          }
        } catch (InterruptedException ex) {
            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
            running = false;
            if (s != null) {
                s.close();
            }
        }
        return (null);
    }

    /*
     * A convenience method for discovering the server should it succeed.
     */
    public static Client connectClient(InetAddress address, int port) {

        Client c = Client.getInstance(2, 0, address.getHostAddress(), port, userName, passWord, "", clientName, domain, null, null);
        try {
            Thread.sleep(3000);
            if (c.getState().equals(Client.State.Connected)) { // We should have received an auth, reg success, or failure by now
                return (c);
            } else {
                c.disconnect();
                Thread.sleep(5000);
                return (null);
            }

        } catch (InterruptedException ex) {
            Logger.getLogger(ServerDiscoverer.class.getName()).log(Level.SEVERE, null, ex);
            if (c.getState().equals(Client.State.Connected)) { // We should have received an auth, reg success, or failure by now
                return (c);
            } else {
                c.disconnect();
                return (null);
            }
        }
    }

    public static int getDefaultPort(){
        return(default_port);
    }
}
