/*
 * STAND-IN for the DHCP server that ServerDiscoverer asks for an XMCP forwarder. It answers each
 * DISCOVER with an OFFER sent to the sender's address on port 68: option 3 (routers) names the
 * gateway, and when the DISCOVER carries option 125, option 125 names the forwarders as
 * VIVSOption reads it (enterprise 9, sub-option 20, version 2, an IPv4 TCP entry each). No leases.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.DhcpServer [forwarder address:port[,address:port...] [gateway]]
 *        (default 127.0.0.1:5000 127.0.0.1; listens on UDP 127.0.0.1:67, which needs root)
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;

public class DhcpServer {

	private static final byte VIVS_OPTION = 125;
	private static final byte ROUTERS_OPTION = 3;
	private final DatagramSocket _socket;
	private final List<InetSocketAddress> _forwarders;
	private final InetAddress _gateway;
	private final int _replyPort;

	public static void main(String[] args) throws IOException {
		List<InetSocketAddress> forwarders = new ArrayList<InetSocketAddress>();
		for (String forwarder : (args.length > 0 ? args[0] : "127.0.0.1:5000").split(",")) {
			String[] x = forwarder.split(":");
			forwarders.add(new InetSocketAddress(x[0], Integer.parseInt(x[1])));
		}
		DhcpServer server = new DhcpServer(67, forwarders, InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1"), 68);
		System.out.println("DHCP server stand-in listening on " + server._socket.getLocalSocketAddress());
		server.serve();
	}

	public DhcpServer(int port, List<InetSocketAddress> forwarders, InetAddress gateway, int replyPort) throws IOException {
		_socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		_forwarders = forwarders;
		_gateway = gateway;
		_replyPort = replyPort;
	}

	public DhcpServer start() {
		Thread thread = new Thread(this::serve, "DHCP stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() {
		_socket.close();
	}

	public void serve() {
		byte[] buffer = new byte[1500];
		while (!_socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				_socket.receive(packet);
				DHCPPacket discover = DHCPPacket.getPacket(packet);
				DHCPPacket offer = new DHCPPacket();
				offer.setOp((byte) 2); // BOOTREPLY
				offer.setHtype(discover.getHtype());
				offer.setHlen(discover.getHlen());
				offer.setXid(discover.getXid());
				offer.setChaddr(discover.getChaddr());
				offer.setDhcp(true);
				offer.setDHCPMessageType((byte) 2); // DHCPOFFER
				offer.setOptionAsInetAddresses(ROUTERS_OPTION, new InetAddress[] { _gateway });
				if (discover.getOption(VIVS_OPTION) != null) {
					offer.setOption(new DHCPOption(VIVS_OPTION, vivsValue()));
				}
				byte[] reply = offer.serialize();
				_socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), _replyPort));
			} catch (Exception e) {
				if (!_socket.isClosed()) {
					System.err.println("DHCP stand-in: " + e);
				}
			}
		}
	}

	/**
	 * Enterprise 9, then sub-option 20 holding version 2 and an entry per forwarder: family 0
	 * (IPv4), the address, the port and protocol 1 (TCP).
	 */
	private byte[] vivsValue() {
		int entries = 9 * _forwarders.size();
		ByteBuffer bb = ByteBuffer.allocate(4 + 1 + 2 + 1 + entries);
		bb.putInt(9);
		bb.put((byte) (2 + 1 + entries));
		bb.put((byte) 20);
		bb.put((byte) (1 + entries));
		bb.put((byte) 2);
		for (InetSocketAddress forwarder : _forwarders) {
			bb.put((byte) 0);
			bb.put(forwarder.getAddress().getAddress());
			bb.putShort((short) forwarder.getPort());
			bb.putShort((short) 1);
		}
		return bb.array();
	}
}
