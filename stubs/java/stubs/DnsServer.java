/*
 * STAND-IN for the DNS server that ServerDiscoverer asks for XMCP forwarders by DNS-SD. For a PTR
 * query of the service name it answers with, in the additional section, a TXT record whose second
 * string holds the protocol version 2.0 and an SRV record of the same owner naming the forwarder's
 * host and port, beside a TXT record of one empty string for another instance; for that host it
 * answers A with the forwarder's address and AAAA with no record.
 * Other names get a name error.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.DnsServer [port [service name [forwarder address:port]]]
 *        (default 5353 _xmcp._tcp.local. 127.0.0.1:5000; UDP on 127.0.0.1)
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsServer {

	private static final long TTL = 60;
	private final DatagramSocket _socket;
	private final Name _service;
	private final Name _instance;
	private final Name _host;
	private final InetSocketAddress _forwarder;

	public static void main(String[] args) throws IOException {
		String[] forwarder = (args.length > 2 ? args[2] : "127.0.0.1:5000").split(":");
		DnsServer server = new DnsServer(args.length > 0 ? Integer.parseInt(args[0]) : 5353,
				args.length > 1 ? args[1] : "_xmcp._tcp.local.",
				new InetSocketAddress(forwarder[0], Integer.parseInt(forwarder[1])));
		System.out.println("DNS server stand-in listening on " + server._socket.getLocalSocketAddress());
		server.serve();
	}

	public DnsServer(int port, String serviceName, InetSocketAddress forwarder) throws IOException {
		_socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		_service = Name.fromString(serviceName, Name.root);
		_instance = Name.fromString("forwarder", _service);
		_host = Name.fromString("forwarder-host", _service);
		_forwarder = forwarder;
	}

	public int getPort() {
		return _socket.getLocalPort();
	}

	public DnsServer start() {
		Thread thread = new Thread(this::serve, "DNS stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() {
		_socket.close();
	}

	public void serve() {
		byte[] buffer = new byte[512];
		while (!_socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				_socket.receive(packet);
				Message query = new Message(java.util.Arrays.copyOf(buffer, packet.getLength()));
				byte[] reply = answer(query).toWire();
				_socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (Exception e) {
				if (!_socket.isClosed()) {
					System.err.println("DNS stand-in: " + e);
				}
			}
		}
	}

	private Message answer(Message query) throws IOException {
		Record question = query.getQuestion();
		Message response = new Message(query.getHeader().getID());
		response.getHeader().setFlag(Flags.QR);
		response.getHeader().setFlag(Flags.AA);
		response.addRecord(question, Section.QUESTION);
		Name name = question.getName();
		if (name.equals(_service) && question.getType() == Type.PTR) {
			response.addRecord(new PTRRecord(_service, DClass.IN, TTL, _instance), Section.ANSWER);
			response.addRecord(new TXTRecord(_instance, DClass.IN, TTL,
					java.util.List.of("txtvers=1", "protovers=2.0")), Section.ADDITIONAL);
			response.addRecord(new TXTRecord(Name.fromString("other", _service), DClass.IN, TTL, ""), Section.ADDITIONAL);
			response.addRecord(new SRVRecord(_instance, DClass.IN, TTL, 0, 0, _forwarder.getPort(), _host), Section.ADDITIONAL);
		} else if (name.equals(_host) && question.getType() == Type.A && _forwarder.getAddress() instanceof Inet4Address) {
			response.addRecord(new ARecord(_host, DClass.IN, TTL, _forwarder.getAddress()), Section.ANSWER);
		} else if (!name.equals(_host) && !name.equals(_service)) {
			response.getHeader().setRcode(Rcode.NXDOMAIN);
		}
		return response;
	}
}
