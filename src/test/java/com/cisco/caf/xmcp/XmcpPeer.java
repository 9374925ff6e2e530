/*
 * Opens a TCP connection to a forwarder and registers with it, with a daemon thread reading every
 * incoming message. Responses go to a private queue that call drains and matches by transaction
 * ID. Requests are answered at once and queued in requests for next. publish, unpublish and
 * subscribe each build a request with the helpers and go through call, so they block for up to
 * five seconds waiting for the answer.
 */
package com.cisco.caf.xmcp;

import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A second XMCP party for tests, speaking to a forwarder through the project's Message classes.
 * Requests it receives (notify, withdraw) are answered and queued.
 */
public class XmcpPeer implements AutoCloseable {

	private final Socket _socket;
	private final ClientConfiguration _config;
	/**
	 * Filled only by the reader thread and taken only by call; a response that no call takes stays
	 * queued and makes the next call fail.
	 */
	private final BlockingQueue<Message> _responses = new LinkedBlockingQueue<Message>();
	/**
	 * Each incoming request, already answered, in the order it arrived.
	 */
	public final BlockingQueue<Message> requests = new LinkedBlockingQueue<Message>();

	public XmcpPeer(int port, int major) throws Exception {
		_config = new ClientConfiguration(major, 0, "localhost", port, "", "", "peer", "peer", 0);
		_socket = new Socket("localhost", port);
		// The reader must be running before the register call below, because call waits on
		// responses that only the reader puts on the queue.
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
		Message register = request(MessageType.ClientRegister);
		// The major version goes in the upper 16 bits: major 2 is sent as 0x20000, which the
		// forwarder shifts right by 16 to read back.
		register.addAttribute(Attribute.getAttribute(AttributeType.ProtocolVersion, major << 16));
		call(register);
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(_socket.getInputStream());
			while (true) {
				byte[] header = new byte[20];
				in.readFully(header);
				// The length at header offset 2 is unsigned and counts only the bytes after the
				// 20-byte header; a length of 24 gives a 44-byte message.
				int length = ByteBuffer.wrap(header).getShort(2) & 0xFFFF;
				byte[] data = Arrays.copyOf(header, 20 + length);
				in.readFully(data, 20, length);
				Message message = Message.getMessage(_config, data);
				if (message.getMessageClass() == MessageClass.Request) {
					// The answer has no attributes and repeats the request's transaction ID, so
					// the sender can pair them; it is sent before queuing so the sender stops
					// resending.
					Message answer = new Message(_config, message.getMessageType(), MessageClass.Response);
					answer.setTransactionID(message.getTransactionID());
					send(answer);
					requests.add(message);
				} else {
					_responses.add(message);
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	public Message request(MessageType type) {
		Message message = new Message(_config, type, MessageClass.Request);
		message.generateTransactionID();
		return message;
	}

	/**
	 * Synchronized because the reader thread (answering requests) and test threads (calls) write
	 * to the same stream.
	 */
	public synchronized void send(Message message) throws IOException {
		_socket.getOutputStream().write(message.getBytes(), 0, message.getLength());
	}

	public Message call(Message message) throws Exception {
		send(message);
		Message response = _responses.poll(5, TimeUnit.SECONDS);
		// Takes only the next response; a late or out-of-order response fails with an
		// AssertionError, as does a timeout.
		if (response == null || !response.equalTransactionID(message)) {
			throw new AssertionError("no response to " + message.getMessageType());
		}
		return response;
	}

	public static ServiceIdentityAttribute identity(int serviceID, int subServiceID, UUID instance) {
		// Starts from an all-zero 20-byte identity value that setService then fills.
		ServiceIdentityAttribute si = (ServiceIdentityAttribute) Attribute.getAttribute(AttributeType.ServiceIdentity, new byte[20]);
		si.setService(serviceID, subServiceID, instance);
		return si;
	}

	public void publish(int serviceID, int subServiceID, UUID instance, int version, String data) throws Exception {
		Message message = request(MessageType.ServicePublish);
		message.addAttribute(identity(serviceID, subServiceID, instance));
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceVersion, version));
		message.addAttribute(Attribute.getAttribute(AttributeType.ServiceData, data.getBytes()));
		call(message);
	}

	public void unpublish(int serviceID, int subServiceID, UUID instance) throws Exception {
		Message message = request(MessageType.ServiceUnPublish);
		message.addAttribute(identity(serviceID, subServiceID, instance));
		call(message);
	}

	public int subscribe(int serviceID, int subServiceID, UUID instance) throws Exception {
		Message message = request(MessageType.ServiceSubscribe);
		message.addAttribute(identity(serviceID, subServiceID, instance));
		// The forwarder's response carries the new subscription's ID, which a later unsubscribe
		// needs.
		return call(message).getAttribute(AttributeType.SubscriptionID).getIntValue();
	}

	/** The next notify or withdraw, within five seconds */
	public Message next() throws InterruptedException {
		Message message = requests.poll(5, TimeUnit.SECONDS);
		if (message == null) {
			throw new AssertionError("nothing received");
		}
		return message;
	}

	@Override
	public void close() throws IOException {
		_socket.close();
	}

	/**
	 * Polls every 50 ms and fails once more than 10 seconds have passed; a condition that is
	 * already true returns at once without sleeping.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}
}
