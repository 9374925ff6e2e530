/*
 * STAND-IN for the XMCP forwarder, the device on a router that XMCP clients register with. It is
 * not a forwarder: it keeps the registrations, publications and subscriptions of the clients
 * connected to it on this machine and answers what they send, using the project's own Message and
 * Attribute classes for the wire format. No errors, revokes or integrity checks.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.XmcpForwarder [port]   (default 5000)
 */
package stubs;

import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ByteArrayAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.ClientConfiguration;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class XmcpForwarder {

	/** Keepalive time handed to clients, in ms */
	private final int _keepaliveTime;
	/** Keepalives received, protocol 1's repeated ClientRegister included */
	private int _keepalives;
	/** A notify or withdraw is sent again until the client answers it, at most this often */
	private static final long RESEND_MS = 1000;
	private static final int MAX_SENDS = 20;
	private static final UUID ANY_INSTANCE = new UUID(-1L, -1L);

	private final ServerSocket _server;
	private final List<Connection> _connections = new ArrayList<Connection>();
	private final List<Publication> _publications = new ArrayList<Publication>();
	private final List<Subscription> _subscriptions = new ArrayList<Subscription>();
	private final List<Pending> _pending = new ArrayList<Pending>();
	private final Timer _resendTimer = new Timer("Forwarder resend", true);
	private int _nextSubscriptionID = 1;
	private int _nextClientHandle = 1;

	public static void main(String[] args) throws IOException {
		XmcpForwarder forwarder = new XmcpForwarder(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
		System.out.println("XMCP forwarder stand-in listening on " + forwarder._server.getLocalSocketAddress());
		forwarder.serve();
	}

	/**
	 * Listens on the given port of the loopback address; 0 picks a free port.
	 */
	public XmcpForwarder(int port) throws IOException {
		this(port, 30000);
	}

	public XmcpForwarder(int port, int keepaliveTime) throws IOException {
		_keepaliveTime = keepaliveTime;
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		_resendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				resend();
			}
		}, RESEND_MS, RESEND_MS);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public synchronized int getKeepalives() {
		return _keepalives;
	}

	/**
	 * Accepts connections on a background thread.
	 */
	public XmcpForwarder start() {
		Thread thread = new Thread("Forwarder accept") {
			@Override
			public void run() {
				serve();
			}
		};
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void serve() {
		try {
			while (true) {
				Connection connection = new Connection(_server.accept());
				synchronized (this) {
					_connections.add(connection);
				}
				connection.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * Stops listening and drops every connection.
	 */
	public void close() throws IOException {
		_resendTimer.cancel();
		_server.close();
		synchronized (this) {
			for (Connection connection : new ArrayList<Connection>(_connections)) {
				connection.socket.close();
			}
		}
	}

	private static ClientConfiguration configuration(int major) {
		return new ClientConfiguration(major, 0, "", 0, "", "", "", "", 0);
	}

	private static String key(ServiceIdentityAttribute si) {
		return (si.getServiceID() & 0xFFFF) + "." + (si.getSubServiceID() & 0xFFFF) + "." + si.getServiceInstance();
	}

	private static boolean matches(ServiceIdentityAttribute filter, ServiceIdentityAttribute service) {
		int id = filter.getServiceID() & 0xFFFF;
		int subID = filter.getSubServiceID() & 0xFFFF;
		return (id == 0xFFFF || id == (service.getServiceID() & 0xFFFF))
				&& (subID == 0xFFFF || subID == (service.getSubServiceID() & 0xFFFF))
				&& (ANY_INSTANCE.equals(filter.getServiceInstance())
						|| filter.getServiceInstance().equals(service.getServiceInstance()));
	}

	/**
	 * The attribute of the given type exactly as it stands in the raw message, or null.
	 */
	private static Attribute raw(byte[] data, AttributeType type) {
		ByteBuffer bb = ByteBuffer.wrap(data);
		int offset = Message.MESSAGE_HEADER_LENGTH;
		while (offset + Message.ATTRIBUTE_HEADER_LENGTH <= data.length) {
			int code = bb.getShort(offset) & 0xFFFF;
			int length = bb.getShort(offset + 2) & 0xFFFF;
			if (offset + Message.ATTRIBUTE_HEADER_LENGTH + length > data.length) {
				return null;
			}
			if (code == type.getCode()) {
				return new ByteArrayAttribute(type, Arrays.copyOfRange(data, offset + 4, offset + 4 + length));
			}
			offset += Message.ATTRIBUTE_HEADER_LENGTH + ((length + 3) & ~3);
		}
		return null;
	}

	private static Message response(Connection connection, Message request, Attribute attribute) {
		Message response = new Message(connection.configuration, request.getMessageType(), MessageClass.Response);
		response.setTransactionID(request.getTransactionID());
		response.addAttribute(attribute);
		return response;
	}

	private synchronized void handle(Connection connection, Message message, byte[] data) {
		if (message.getMessageType() == null) {
			return;
		}
		if (message.getMessageClass() == MessageClass.Response) {
			acknowledged(connection, message.getTransactionID());
			return;
		}
		if (message.getMessageClass() != MessageClass.Request) {
			return;
		}
		ServiceIdentityAttribute identity = (ServiceIdentityAttribute) message.getAttribute(AttributeType.ServiceIdentity);
		switch (message.getMessageType()) {
			case ClientRegister: {
				// Protocol 1 sends its keepalives as ClientRegister without a ProtocolVersion
				Attribute version = message.getAttribute(AttributeType.ProtocolVersion);
				if (version != null) {
					connection.configuration = configuration(version.getIntValue() >> 16);
				} else {
					_keepalives++;
				}
				Message response = response(connection, message, Attribute.getAttribute(AttributeType.Keepalive, _keepaliveTime));
				if (connection.configuration.major == 1) {
					if (connection.clientHandle == 0) {
						connection.clientHandle = _nextClientHandle++;
					}
					response.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, connection.clientHandle));
				} else {
					Attribute domain = message.getAttribute(AttributeType.Domain);
					response.addAttribute(Attribute.getAttribute(AttributeType.Domain, domain == null ? 0 : domain.getIntValue()));
				}
				connection.send(response);
				break;
			}
			case KeepAlive:
				_keepalives++;
				connection.send(response(connection, message, Attribute.getAttribute(AttributeType.Keepalive, _keepaliveTime)));
				break;
			case ClientUnRegister:
				connection.send(response(connection, message, Attribute.getAttribute(AttributeType.Keepalive, _keepaliveTime)));
				removeClient(connection);
				break;
			case ServicePublish: {
				connection.send(response(connection, message, identity));
				Publication publication = null;
				for (Publication p : _publications) {
					if (key(p.identity).equals(key(identity))) {
						publication = p;
					}
				}
				if (publication == null) {
					publication = new Publication();
					_publications.add(publication);
				}
				publication.owner = connection;
				publication.identity = identity;
				Attribute version = message.getAttribute(AttributeType.ServiceVersion);
				publication.version = version == null ? 0 : version.getIntValue();
				publication.data = raw(data, AttributeType.ServiceData);
				publication.protocol = raw(data, AttributeType.ServiceProtocol);
				publication.address = raw(data, AttributeType.ServiceTransportAddress);
				publication.flags = raw(data, AttributeType.ServiceFlags);
				for (Subscription s : _subscriptions) {
					if (matches(s.filter, identity)) {
						sendNotify(s, publication);
					}
				}
				break;
			}
			case ServiceUnPublish:
				connection.send(response(connection, message, identity));
				for (Publication p : new ArrayList<Publication>(_publications)) {
					if (key(p.identity).equals(key(identity))) {
						withdraw(p, raw(data, AttributeType.ServiceFlags));
					}
				}
				break;
			case ServiceSubscribe: {
				Subscription subscription = new Subscription();
				subscription.owner = connection;
				subscription.filter = identity;
				subscription.id = _nextSubscriptionID++;
				for (Subscription s : new ArrayList<Subscription>(_subscriptions)) {
					// A subscribe sent again by the same service replaces its subscription
					if (s.owner == connection && key(s.filter).equals(key(identity))) {
						removeSubscription(s);
					}
				}
				_subscriptions.add(subscription);
				connection.send(response(connection, message, Attribute.getAttribute(AttributeType.SubscriptionID, subscription.id)));
				for (Publication p : _publications) {
					if (matches(identity, p.identity)) {
						sendNotify(subscription, p);
					}
				}
				break;
			}
			case ServiceUnSubscribe: {
				Attribute id = message.getAttribute(AttributeType.SubscriptionID);
				connection.send(response(connection, message, id));
				for (Subscription s : new ArrayList<Subscription>(_subscriptions)) {
					if (s.owner == connection && id != null && s.id == id.getIntValue()) {
						removeSubscription(s);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private void sendNotify(Subscription subscription, Publication publication) {
		ClientConfiguration configuration = subscription.owner.configuration;
		Message notify = new Message(configuration, MessageType.ServiceNotify, MessageClass.Request);
		notify.generateTransactionID();
		notify.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, subscription.id));
		notify.addAttribute(publication.identity);
		notify.addAttribute(Attribute.getAttribute(AttributeType.ServiceVersion, publication.version));
		notify.addAttribute(publication.data != null ? publication.data : new ByteArrayAttribute(AttributeType.ServiceData, new byte[0]));
		if (configuration.major == 1) {
			// Protocol 1 clients read both without a check: an unknown protocol and an address
			// of no family stand for none
			notify.addAttribute(publication.protocol != null ? publication.protocol : Attribute.getAttribute(AttributeType.ServiceProtocol, 0));
			notify.addAttribute(publication.address != null ? publication.address : new ByteArrayAttribute(AttributeType.ServiceTransportAddress, new byte[8]));
		} else {
			notify.addAttribute(publication.flags != null ? publication.flags : new ByteArrayAttribute(AttributeType.ServiceFlags, new byte[0]));
			notify.addAttribute(publication.protocol);
			notify.addAttribute(publication.address);
		}
		deliver(subscription, publication, notify);
	}

	/**
	 * Removes the publication and sends a ServiceWithdraw to each subscription it matches.
	 */
	private void withdraw(Publication publication, Attribute flags) {
		_publications.remove(publication);
		for (Subscription s : _subscriptions) {
			if (matches(s.filter, publication.identity)) {
				Message withdraw = new Message(s.owner.configuration, MessageType.ServiceWithdraw, MessageClass.Request);
				withdraw.generateTransactionID();
				withdraw.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, s.id));
				withdraw.addAttribute(publication.identity);
				withdraw.addAttribute(flags != null ? flags : new ByteArrayAttribute(AttributeType.ServiceFlags, new byte[0]));
				deliver(s, publication, withdraw);
			}
		}
	}

	/**
	 * Sends a notify or withdraw and keeps it until the client answers. A newer one for the same
	 * subscription and publication replaces an unanswered older one.
	 */
	private void deliver(Subscription subscription, Publication publication, Message message) {
		String key = subscription.id + "/" + key(publication.identity);
		for (Iterator<Pending> it = _pending.iterator(); it.hasNext();) {
			if (it.next().key.equals(key)) {
				it.remove();
			}
		}
		Pending pending = new Pending();
		pending.connection = subscription.owner;
		pending.key = key;
		pending.message = message;
		_pending.add(pending);
		send(pending);
	}

	private void send(Pending pending) {
		pending.sends++;
		pending.lastSent = System.currentTimeMillis();
		pending.connection.send(pending.message);
	}

	private synchronized void resend() {
		long now = System.currentTimeMillis();
		for (Iterator<Pending> it = _pending.iterator(); it.hasNext();) {
			Pending pending = it.next();
			if (pending.sends >= MAX_SENDS) {
				it.remove();
			} else if (now - pending.lastSent >= RESEND_MS) {
				send(pending);
			}
		}
	}

	private void acknowledged(Connection connection, byte[] transactionID) {
		for (Iterator<Pending> it = _pending.iterator(); it.hasNext();) {
			Pending pending = it.next();
			if (pending.connection == connection && Arrays.equals(pending.message.getTransactionID(), transactionID)) {
				it.remove();
			}
		}
	}

	private void removeSubscription(Subscription subscription) {
		_subscriptions.remove(subscription);
		String prefix = subscription.id + "/";
		for (Iterator<Pending> it = _pending.iterator(); it.hasNext();) {
			if (it.next().key.startsWith(prefix)) {
				it.remove();
			}
		}
	}

	/**
	 * Drops a client's subscriptions and withdraws its publications.
	 */
	private void removeClient(Connection connection) {
		for (Subscription s : new ArrayList<Subscription>(_subscriptions)) {
			if (s.owner == connection) {
				removeSubscription(s);
			}
		}
		for (Publication p : new ArrayList<Publication>(_publications)) {
			if (p.owner == connection) {
				withdraw(p, null);
			}
		}
	}

	private synchronized void dropped(Connection connection) {
		_connections.remove(connection);
		removeClient(connection);
	}

	private static class Publication {
		Connection owner;
		ServiceIdentityAttribute identity;
		int version;
		Attribute data;
		Attribute protocol;
		Attribute address;
		Attribute flags;
	}

	private static class Subscription {
		Connection owner;
		ServiceIdentityAttribute filter;
		int id;
	}

	private static class Pending {
		Connection connection;
		String key;
		Message message;
		int sends;
		long lastSent;
	}

	private class Connection extends Thread {
		final Socket socket;
		ClientConfiguration configuration = configuration(2);
		int clientHandle;
		private final OutputStream _out;

		Connection(Socket socket) throws IOException {
			super("Forwarder connection " + socket.getRemoteSocketAddress());
			this.socket = socket;
			_out = socket.getOutputStream();
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[Message.MESSAGE_HEADER_LENGTH];
					in.readFully(header);
					int length = ByteBuffer.wrap(header).getShort(Message.LENGTH_OFFSET) & 0xFFFF;
					byte[] data = Arrays.copyOf(header, Message.MESSAGE_HEADER_LENGTH + length);
					in.readFully(data, Message.MESSAGE_HEADER_LENGTH, length);
					Message message = Message.getMessage(configuration, data);
					if (message != null) {
						handle(this, message, data);
					}
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				dropped(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		synchronized void send(Message message) {
			try {
				_out.write(message.getBytes(), 0, message.getLength());
				_out.flush();
			} catch (IOException e) {
				// the reader sees the closed socket and drops this client
			}
		}
	}
}
