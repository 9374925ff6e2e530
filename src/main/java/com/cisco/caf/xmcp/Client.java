package com.cisco.caf.xmcp;

import com.cisco.caf.sd.ServerDiscoverer;
import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ErrorAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceFlag;
import com.cisco.caf.xmcp.Attributes.ServiceFlagsAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client represents an XMCP client implementation
 */
public class Client implements Runnable {
	/** Singleton Instance Reference */
	private static Client _instance;
	/** Socket Handles */
	private Socket _s;
	/** Connect Parameters */
	private ClientConfiguration _config;
	/** Socket IOStreams */
	private BufferedInputStream _bis;
	private BufferedOutputStream _bos;
	/** RX Thread */
	private Thread _rxThread;
	/** Event Thread */
	private Thread _eventThread;
	/** Run Flag */
	private boolean _keepRunning;
	/** Internal Timer */
	private Timer _timer;
	/** Client handle assigned by the forwarder */
	private int _clientHandle;
	/** Inbound event queue that all received events are pushed onto for processing */
	private BlockingQueue<Event> _eventQueue;
	/** Current connection state */
	private State _currentState;
	/** Time in ms to wait for a reply */
	public static final long REPLY_WAIT_TIME = 3000;
	/** Time in ms to retry a failed connection */
	public static final long RETRY_TIME = 50;
	/** Time in ms to wait for unregister request before exit */
	public static final long SHUTDOWN_TIME = 5000;
	/** Time in ms to wait between keepalives */
	private long _keepAliveTime = -1;
	/** Number of failed error retries */
	private int _retryCount;
	/** Maximum number of failed error retries */
	public static final int MAX_RETRY_COUNT = 3;
	/** Array of services this client owns; the receiver and event threads read it while the application adds and removes */
	public List<Service> _services = new CopyOnWriteArrayList<Service>();
	/** Logger */
	private final static Logger _log = Logger.getLogger(Client.class.getName());
	/** Maximum page size for operations */
	private final static int MAX_PAGE_SIZE = 10;
	/** Default page size to use */
	private int pageSize = MAX_PAGE_SIZE;
	/** Default realm for v1 xmcp connections */
	public static final String REALM_VALUE = "\"SAF\"";
	/** Protocol version for use in ClientRegister messages */
	private int protocolVersion;
	/** Global Client state change listener */
	private ClientStateChangeListener _listener;
	/** Debug flag */
	private static boolean _isDebug = false;
	/** Flag to indicate the service flag attribute reason will be included in ClientUnregister */
	private boolean hasRemovalReasonFlag = false;
	/** Value of removal reason flag (0 or 1) */
	private int removalReasonValue = 0;
	/** Error listener */
	private ErrorListener _errorListener;
	
	/**
	 * Standard set of states for XMCP Client
	 */
	public enum State {
		/**
		 * DisConnected becomes Connected on a ClientRegisterResponse. Connected goes back to
		 * DisConnected on loss or revoke, and to ShuttingDown on Shutdown. ShutDown is set only
		 * after the event loop ends.
		 */
		DisConnected, Connected, ShuttingDown, ShutDown,
	}
	
	/**
	 * Primary constructor
	 * @param config {@link ClientConfiguration}
	 * @param listener {@link ClientStateChangeListener}
	 * @param errorListener {@link ErrorListener}
	 */
	private Client(ClientConfiguration config, ClientStateChangeListener listener, ErrorListener errorListener) {
		if (_isDebug) {
			_log.log(Level.CONFIG, config.toString());
		}
		// Set attributes
		_config = config;
		addClientStateChangeListener(listener);
		addErrorListener(errorListener);
		byte[] major	=	Utility.integerToTwoBytes(config.major);
		byte[] minor	=	Utility.integerToTwoBytes(config.minor);
		// Places the major version in the upper 16 bits and the minor version in the lower 16 bits
		// of the ProtocolVersion value sent in ClientRegister: 2.5 gives (2 << 16) + 5.
		protocolVersion		=	((Utility.twoBytesToInteger(major)<< 16) + Utility.twoBytesToInteger(minor));
		_eventQueue = new LinkedBlockingQueue<Event>();
		_timer = new Timer("Request Timer");
		_eventThread = new Thread(this);
		_eventThread.setName("XMCP Event Handler");
		// Start the Event Handler Thread
		_eventThread.start();
	}
	
	/**
	 * Get the clientHandle associated with this Client
	 * @return the clientHandle
	 */
	public int getClientHandle() {
		return _clientHandle;
	}
	
	/**
	 * Sets the debug mode
	 * @param debug
	 */
	public static void setDebug(boolean debug) {
		_isDebug = debug;
	}
	
	/**
	 * Get the current debug mode
	 * @return
	 */
	public static boolean isDebug() {
		return _isDebug;
	}
	
	/**
	 * Adds a {@link ClientStateChangeListener}
	 * @param listener {@link ClientStateChangeListener}
	 */
	public final void addClientStateChangeListener(ClientStateChangeListener listener) {
		this._listener	=	listener;
	}
	
	/**
	 * Adds a {@link ErrorListener}
	 * @param listener {@link ErrorListener}
	 */
	public final void addErrorListener(ErrorListener listener) {
		this._errorListener	=	listener;
	}
	
	/**
	 * Removes a {@link ClientStateChangeListener}
	 */
	public void removeClientStateChangeListner() {
		this._listener	=	null;
	}
	
	/**
	 * Removes a {@link ErrorListener}
	 */
	public void removeErrorListener() {
		this._errorListener	=	null;
	}
	
	/**
	 * Adds a flag for removal reason in ClientUnregister Requests.
	 * @param addFlag - If true flag is added, else it is not added.
	 */
	public void hasRemovalReasonFlag(boolean addFlag) {
		this.hasRemovalReasonFlag	=	addFlag;
	}
	
	/**
	 * Set the removal reason flag value.
	 * @param value - Only values 0 and 1 are used. Any other value is ignored.
	 */
	public void setRemovalFlagValue(int value) {
		// Other values leave the current setting unchanged.
		if(value == 0 || value == 1) {
			this.removalReasonValue	=	value;
		}
	}

	/**
	 * Change default page size, only while connected
	 * @param pageSize Must be a value between 1 and MAX_PAGE_SIZE
	 */
	public void changePageSize(int pageSize) {
		// Changes only while Connected, and only to a value from 1 to 10. The new size goes out
		// with the next keepalive or ClientRegister.
		if (this.getState().equals(State.Connected) && pageSize >= 1 && pageSize <= MAX_PAGE_SIZE && this.pageSize != pageSize) {
			this.pageSize = pageSize;
		}
	}

	/**
	 * Creates a new {@link Service}
	 * @return instance of {@link Service}
	 */
	public Service createService() {
		Service service	=	new Service(this);
		_services.add(service);
		return service;
	}

	/**
	 * Creates a subscription {@link Service} with a service instance specified
	 * @param serviceID Service Identifier
	 * @param subServiceID Subservice Identifier
	 * @param instance Service Instance {@link UUID}
	 * @param listener {@link SubscriptionMatchListener}
	 * @return Instance of {@link Service}
	 */
	public Service createSubscription(int serviceID, int subServiceID, UUID instance, SubscriptionMatchListener listener) {
		Service service	=	new Service(this);
		_services.add(service);
		service.setServiceID(serviceID);
		service.setSubServiceID(subServiceID);
		service.setServiceInstance(instance);
		service.addSubscriptionMatchListener(listener);
		return service;
	}

	/**
	 * Creates a subscription for all {@link Service}s with a service instance specified
	 * @param serviceID Service Identifier
	 * @param subServiceID Subservice Identifier
	 * @param instance Service Instance {@link UUID}
	 */
	public Service createSubscription(int serviceID, int subServiceID, UUID instance) {
		return createSubscription(serviceID, subServiceID, instance, null);
	}

	/**
	 * Creates a new subscription for all {@link Service}s
	 * @param serviceID Service Identifier
	 * @param subServiceID Subservice Identifier
	 */
	public Service createSubscription(int serviceID, int subServiceID) {
		return createSubscription(serviceID, subServiceID, Service.getAnyServiceInstance(), null);
	}

	/**
	 * Creates a new subscription for all {@link Service}s
	 * @param serviceID Service Identifier
	 * @param subServiceID Subservice Identifier
	 * @param listener {@link SubscriptionMatchListener}
	 */
	public Service createSubscription(int serviceID, int subServiceID, SubscriptionMatchListener listener) {
		return createSubscription(serviceID, subServiceID, Service.getAnyServiceInstance(), listener);
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param instance Service Instance
	 * @param IPAddress IP address for the service
	 * @param port Port Number for the service
	 * @param protocol Transport Protocol {@link TransportProtocol}
	 * @param data Service data
	 * @param listener {@link SubscriptionMatchListener}
	 * @return the new {@link Service}
	 * @throws UnknownHostException
	 */
	public Service createPublication(int serviceID, int subServiceID, UUID instance, String IPAddress, int port,
			TransportProtocol protocol, byte[] data, SubscriptionMatchListener listener) throws UnknownHostException {
		Service service	=	new Service(this);
		_services.add(service);
		service.setServiceID(serviceID);
		service.setSubServiceID(subServiceID);
		service.setServiceInstance(instance);
		service.setTransportProtocol(protocol);
		byte[] ia	=	InetAddress.getByName(IPAddress).getAddress();
		service.setTransportAddress(new Address(ia, port));
		service.setServiceData(data);
		service.addSubscriptionMatchListener(listener);
		return service;
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param instance Service Instance
	 * @param IPAddress IP address for the service
	 * @param port Port Number for the service
	 * @param protocol Transport Protocol {@link TransportProtocol}
	 * @param data Service data
	 * @throws UnknownHostException
	 */
	public Service createPublication(int serviceID, int subServiceID, UUID instance, String IPAddress, int port,
			TransportProtocol protocol, byte[] data) throws UnknownHostException {
		return createPublication(serviceID, subServiceID, instance, IPAddress, port, protocol, data, null);
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param instance Service Instance
	 * @param IPAddress IP address for the service
	 * @param port Port Number for the service
	 * @param protocol Transport Protocol {@link TransportProtocol}
	 * @throws UnknownHostException
	 */
	public Service createPublication(int serviceID, int subServiceID, UUID instance, String IPAddress, int port,
			TransportProtocol protocol) throws UnknownHostException {
		return createPublication(serviceID, subServiceID, instance, IPAddress, port, protocol, null, null);
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param IPAddress IP address for the service
	 * @param port Port Number for the service
	 * @param protocol Transport Protocol {@link TransportProtocol}
	 * @throws UnknownHostException
	 */
	public Service createPublication(int serviceID, int subServiceID, String IPAddress, int port,
			TransportProtocol protocol) throws UnknownHostException {
		return createPublication(serviceID, subServiceID, UUID.randomUUID(), IPAddress, port, protocol, null, null);
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param instance Service Instance
	 */
	public Service createPublication(int serviceID, int subServiceID, UUID instance) {
		try {
			return createPublication(serviceID, subServiceID, instance, "0.0.0.0", 0, TransportProtocol.TCP, null, null);
		} catch (UnknownHostException ex) {
			Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public Service createPublication(int serviceID, int subServiceID, UUID instance, SubscriptionMatchListener listener) {
		try {
			return createPublication(serviceID, subServiceID, instance, "0.0.0.0", 0, TransportProtocol.TCP, null, listener);
		} catch (UnknownHostException ex) {
			Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	/**
	 * Creates a new publication {@link Service}
	 * @param serviceID ServiceIdentifier
	 * @param subServiceID Subservice identifier
	 * @param IPAddress IP address for the service
	 * @param port Port Number for the service
	 * @param protocol Transport Protocol {@link TransportProtocol}
	 * @param data Service data
	 * @throws UnknownHostException
	 */
	public Service createPublication(int serviceID, int subServiceID, String IPAddress, int port,
			TransportProtocol protocol, byte[] data) throws UnknownHostException {
		return createPublication(serviceID, subServiceID, UUID.randomUUID(), IPAddress, port, protocol, data, null);
	}
	
	/**
	 * Destroy a {@link Service}
	 * @param service {@link Service}
	 */
	public void destroyService(Service service) {
		// A service already in shutdown is not shut down again. Either way it is removed from this
		// client.
		if (!service.getState().equals(Service.State.shutdown)) {
			service.shutdown();
		}
		_services.remove(service);
	}

	/**
	 * Method for external Objects to send {@link Event}s to be handled by us
	 * @param event
	 */
	public void handleEvent(Event event) {
		// Events given to handleEvent are discarded once the event loop has stopped.
		if (_keepRunning) {
			_eventQueue.add(event);
		}
	}

	/**
	 * Return the {@link ClientConfiguration}
	 * @return {@link ClientConfiguration}
	 */
	public ClientConfiguration getConfiguration() {
		return _config;
	}

	/**
	 * Use this method to send a packet to the forwarder
	 * @param message
	 */
	public synchronized void sendMessage(Message message) {
		// Messages are silently dropped while no connection exists.
		if (_bos == null) {
			return;
		}
		try {
			if (_isDebug) {
				_log.log(Level.FINER, "TX->{0}", message.toString());
			}
			// Send the message down the pipe
			_bos.write(message.getBytes(), 0, message.getLength());
			_bos.flush();
			// Restart the keepalive timer since we just sent something
			if (_keepAliveTime > 0) {
				setTOT(_keepAliveTime);
			}
		} catch (Exception e) {
			// A write failure is only printed. Loss of the connection is reported by the receiver
			// thread.
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel/Purge the master task timer
	 */
	private void destroyTimer() {
		if (_tot != null) {
			_tot.cancel();
			_timer.purge();
			_timer.cancel();
			_timer = null;
			_tot = null;
		}
	}

	/** Master Timer */
	private TimerTask _tot;
	/**
	 * Timer Method
	 * @param time
	 */
	private void setTOT(long time) {
		// Only one TOT task is kept pending. The old one is cancelled and purged from the timer
		// queue before a new one is scheduled.
		if (_tot != null) {
			_tot.cancel();
			_timer.purge();
		}
		_tot = new TimerTask() {
			@Override
			public void run() {
				Event tot = new Event(EventType.TOT);
				// Posts straight to the queue with offer, bypassing the _keepRunning check in
				// handleEvent. The queue is unbounded, so the offer does not fail.
				_eventQueue.offer(tot);
			}
		};
		scheduleTimerTask(_tot, time);
	}

	/**
	 * Schedule a timer task with the class timer
	 * @param task {@link TimerTask}
	 * @param time Time to run the task in ms
	 */
	public void scheduleTimerTask(TimerTask task, long time) {
		_timer.schedule(task, time);
	}

	/** The states of a publication, publish to unPublished */
	private static final EnumSet<Service.State> PUBLICATION_STATES = EnumSet.range(Service.State.publish, Service.State.unPublished);

	/**
	 * Is the passed in service one of mine??
	 * @param match
	 * @return
	 */
	public boolean isMyService(Service match) {
		UUID matchID	=	match.getServiceInstance();
		for (Service service : _services) {
			// Only publications count, not subscriptions, so a subscription to one instance still
			// hears of it. Ownership is decided by service instance UUID alone, not by service or
			// subservice ID.
			if (PUBLICATION_STATES.contains(service.getState()) && service.getServiceInstance().equals(matchID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find a {@link Service} by subscriptionID
	 * @param subscriptionID
	 * @return
	 */
	private Service findServiceBySubscriptionID(int subscriptionID) {
		for (Service service : _services) {
			if (service.equalSubscriptionID(subscriptionID)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Find a {@link Service} by transactionID
	 * @param transactionID
	 * @return
	 */
	private Service findServiceByTransactionID(byte[] transactionID) {
		for (Service service : _services) {
			if (service.equalTransactionID(transactionID)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Find a {@link Service} by identity
	 * @param si
	 * @return
	 */
	public Service findServiceByServiceIdentity(ServiceIdentityAttribute si) {
		for (Service service : _services) {
			if(service.getServiceID() == si.getServiceID()
					&& service.getSubServiceID() == si.getSubServiceID() 
					&& service.getServiceInstance().equals(si.getServiceInstance())) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Set Client state
	 * @param newState
	 */
	private synchronized void setState(State newState) {
		// Listeners are called only on a real change. They run on the calling thread while this
		// client's monitor is held, the same lock sendMessage uses.
		if (_currentState != newState) {
			_currentState = newState;
			if (_listener != null) {
				_listener.clientStateChanged(this, newState);
			}
		}
	}
	
	/**
	 * Method for returning the current client state
	 * @return _currentState {@link State}
	 */
	public State getState() {
		return _currentState;
	}
	
	/**
	 * Event Handling Thread
	 */
	@Override
	public void run() {
		if (_isDebug) {
			_log.log(Level.FINE, "Event Handler Thread Started");
		}
		// Set on the event thread itself. Events given to handleEvent before this point are
		// dropped, but the timer's TOT is not.
		_keepRunning = true;
		// Now the timer starts running constantly
		setState(State.DisConnected);
		// Connecting is driven by the timer. This first TOT fires after 5 ms while DisConnected,
		// and that is what calls sendConnect.
		setTOT(5);
		while (_keepRunning) {
			try {
				// Get the next event
				Event event = _eventQueue.take();
				// Extract the pieces I will need later
				Message message = event.getMessage();
				EventType type = event.getType();
				if (_isDebug) {
					_log.log(Level.FINE, "Got XMCP Event {0} in state {1}", new Object[]{event, _currentState});
				}
				// Handle the event
				switch (_currentState) {
					case DisConnected:
						switch (type) {
							// A shutdown while disconnected exits without sending
							// ClientUnRegister.
							case Shutdown:
								// We are trying to exit
								_keepRunning = false;
								break;
							case ClientRegisterResponse:
								setState(State.Connected);
								// We got configuration data for the keepalive
								_keepAliveTime = message.getAttribute(AttributeType.Keepalive).getIntValue() / 2;
								// Get client handle in case we need it later so we can send a unregister
								if (_config.major == 1) {
									// Only v1 uses a client handle. v2 instead takes the domain
									// assigned by the forwarder.
									_clientHandle = message.getAttribute(AttributeType.ClientHandle).getIntValue();
								} else if (_config.major == 2) {
									_config.domain = message.getAttribute(AttributeType.Domain).getIntValue();
								}
								if (_isDebug) {
									_log.log(Level.FINER, "Got Reply to ClientRegister, keepAlive is {0} and clientHandle is {1}", new Object[]{_keepAliveTime * 2, _clientHandle});
								}
								// Notify all services that we are connected
								for (Service service : _services) {
									// Services are told only after the state is Connected, so they
									// see the new state when they send.
									service.handleEvent(new Event(EventType.Connected));
								}
								// Setup our keepalive time
								setTOT(_keepAliveTime);
								break;
							case TOT:
								sendConnect();
								// Setup for next attempt if needed
								if (_timer != null) {
									// destroyTimer sets _timer to null. Scheduling after that
									// would throw NullPointerException inside scheduleTimerTask.
									// While no reply arrives, a new ClientRegister goes out every
									// REPLY_WAIT_TIME ms.
									setTOT(REPLY_WAIT_TIME);
								}
								break;
							case ConnectionLost:
								destroyConnection();
								setTOT(RETRY_TIME);
								break;
							case Error:
								ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
								if (_errorListener != null ) {
									_errorListener.errorNotification(errorAttribute.getErrorCode(),errorAttribute.getErrorPhrase());	
								}
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[] { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
								setTOT(RETRY_TIME);
								break;
						}
						break;
					case Connected:
						switch (type) {
							case Shutdown:
								setState(State.ShuttingDown);
								sendUnregister();
								// Called after sendUnregister so the 5000 ms shutdown deadline
								// replaces the keepalive restart done by sendMessage. The loop
								// then exits on the response or on this TOT, whichever comes
								// first.
								setTOT(SHUTDOWN_TIME);
								break;
							case TOT:
								sendKeepalive();
								// This must come after sendKeepalive. sendMessage restarts the
								// timer with _keepAliveTime, and this call replaces that with the
								// shorter reply wait.
								setTOT(REPLY_WAIT_TIME);
								break;
							case KeepAlive:
								if (_isDebug) {
									_log.log(Level.FINER, "Setting keepalive to {0}", _keepAliveTime);
								}
								setTOT(_keepAliveTime);
								break;
							case ClientRegisterResponse:
								if (_isDebug) {
									_log.log(Level.FINER, "Setting keepalive to {0}", _keepAliveTime);
								}
								setTOT(_keepAliveTime);
								break;
							case ConnectionLost:
							// A revoke from the forwarder is handled the same way as a lost
							// socket. The client reconnects through a TOT 20 ms later.
							case ClientRegisterRevoke:
								destroyConnection();
								// State changes before the services are told, so their
								// ConnectionLost handling sees DisConnected.
								setState(State.DisConnected);
								for (Service service : _services) {
									service.handleEvent(new Event(EventType.ConnectionLost));
								}
								setTOT(20);
								break;
							case Error:
								ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
								if (_errorListener != null ) {
									_errorListener.errorNotification(errorAttribute.getErrorCode(),errorAttribute.getErrorPhrase());	
								}
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[] { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
								// Post-increment means the first four errors schedule a retry, and
								// the fifth (count 4 > 3) drops the connection.
								if (_retryCount++ > MAX_RETRY_COUNT) {
									// Queued rather than handled inline, because only this thread
									// takes from the queue. The ConnectionLost is processed on a
									// later pass of the loop.
									handleEvent(new Event(EventType.ConnectionLost));
								} else {
									setTOT(RETRY_TIME);
								}
								break;
						}
						break;
					case ShuttingDown:
						switch (type) {
							case ClientUnregisterResponse:
								_keepRunning = false;
								break;
							case TOT:
								_keepRunning = false;
								break;
							case Error:
								ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
								if (_errorListener != null ) {
									_errorListener.errorNotification(errorAttribute.getErrorCode(),errorAttribute.getErrorPhrase());	
								}
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[] { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
								_keepRunning = false;
								break;
						}
						break;
				}
				if (_isDebug) {
					_log.log(Level.FINEST, "Current State is {0}", _currentState);
				}
			} catch (InterruptedException ex) {
				_log.log(Level.SEVERE, "Interrupted in Event Handler", ex);
				_keepRunning = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleanup order is state change first, so listeners hear ShutDown, then the timer is
		// stopped, then the socket is closed.
		_eventThread = null;
		setState(State.ShutDown);
		destroyTimer();
		destroyConnection();
	}

	/**
	 * Final cleanup, shutdown all publications and subscriptions at once.
	 */
	private void withdrawServices() {
		for (Service service : _services) {
			if (!service.getState().equals(Service.State.shutdown)) {
				service.shutdown();
			}
		}
		// Cleared after the loop, once every service has been told.
		_services.clear();
	}

	/**
	 * Formulate and send a ClientUnregister packet
	 */
	private void sendUnregister() {
		// Services are shut down before ClientUnRegister is written, so their messages go out
		// first on the same socket.
		withdrawServices();
		Message message = new Message(_config, MessageType.ClientUnRegister, MessageClass.Request);
		message.generateTransactionID();
		if (_config.major == 1) {
			message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _config.userName));
			message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _clientHandle));
			message.addAttribute(Attribute.getAttribute(AttributeType.PageSize, pageSize));
			message.addAttribute(Attribute.getAttribute(AttributeType.Realm, REALM_VALUE));
		}
		
		// The removal-reason flag is added only for major 2 and only when enabled through
		// hasRemovalReasonFlag.
		if(_config.major == 2) {
			if(hasRemovalReasonFlag) {
				ServiceFlagsAttribute flagAttr = new ServiceFlagsAttribute(AttributeType.ServiceFlags, null);
				ServiceFlag removalReasonFlag = new ServiceFlag(ServiceFlag.REMOVAL_FLAG, removalReasonValue);			
				flagAttr.addServiceFlag(removalReasonFlag);
				message.addAttribute(flagAttr);	
			}
		}
		sendMessage(message);
	}

	/**
	 * Formulate a KeepAlive packet and send
	 */
	private void sendKeepalive() {
		if (_config.major == 1) {
			Message message = new Message(_config, MessageType.ClientRegister, MessageClass.Request);
			message.generateTransactionID();
			message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _config.userName));
			message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _clientHandle));
			message.addAttribute(Attribute.getAttribute(AttributeType.PageSize, pageSize));
			message.addAttribute(Attribute.getAttribute(AttributeType.Realm, REALM_VALUE));
			sendMessage(message);
		} else {
			Message message = new Message(_config, MessageType.KeepAlive, MessageClass.Request);
			message.generateTransactionID();
			message.addAttribute(Attribute.getAttribute(AttributeType.PageSize, pageSize));
			sendMessage(message);
		}
	}

	/**
	 * Formulate a ClientRegister request
	 */
	private void sendConnect() {
		try {
			// An open socket is reused. Only the ClientRegister request is resent, and a new
			// receiver thread is started only with a new socket.
			if (_s == null) {
				if (_isDebug) {
					_log.log(Level.FINE, "Connecting to socket '{'{0}:{1}'}'", new Object[]{_config.forwarder, _config.forwarderPort});
				}
				_s = new Socket(_config.forwarder, _config.forwarderPort);
				_bis = new BufferedInputStream(_s.getInputStream());
				_bos = new BufferedOutputStream(_s.getOutputStream());
				if (_isDebug) {
					_log.log(Level.FINER, "IO Streams established");
				}
				// Spawn the RX Thread
				_rxThread = new Thread() {
					@Override
					public void run() {
						if (_isDebug) {
							_log.log(Level.FINE, "Receiver Thread Started");
						}
						while (_keepRunning) {
							try {
								// A new buffer is allocated for every message read.
								byte[] reply = new byte[16555];
								// Read the fixed-size header first
								int remaining = Message.MESSAGE_HEADER_LENGTH;
								int index = 0;
								// A read may return fewer bytes than asked for, so this loops
								// until the whole 20-byte header is in the buffer.
								while (remaining > 0) {
									int read = _bis.read(reply, index, remaining);
									if (!_keepRunning) {
										continue;
									}
									if (read == -1) {
										_log.log(Level.WARNING, "RX Header-> Read returned -1");
										handleEvent(new Event(EventType.ConnectionLost));
										return;
									}
									remaining -= read;
									index += read;
								}
								// Returns the number of body bytes still to read, or -1 for a
								// header it rejects. In that case the 20 bytes are discarded and
								// the next pass starts a fresh header.
								remaining = Message.validateHeader(reply);
								if (remaining != -1) {
									while (remaining > 0) {
										int read = _bis.read(reply, index, remaining);
										if (read == -1) {
											_log.log(Level.WARNING, "RX Body-> Read returned -1");
											handleEvent(new Event(EventType.ConnectionLost));
											return;
										}
										remaining -= read;
										index += read;
									}
									Message response = Message.getMessage(_config, reply);
									if (response == null) {
										if (_isDebug) {
											_log.log(Level.FINER, "RX-> got empty message");
										}
										continue;
									}
									if (_isDebug) {
										_log.log(Level.FINER, "RX->{0}", response.toString());
									}
									// Client-level messages go through handleEvent into the event
									// queue. Service-level messages go to the matching Service
									// directly on this receiver thread. A message with no matching
									// service is dropped.
									switch (response.getMessageClass()) {
										case Request:
											switch (response.getMessageType()) {
												case ServiceNotify:
													// Notifications and withdrawals are matched by
													// subscription ID, publish revokes by service
													// identity, and responses by transaction ID.
													Service service = findServiceBySubscriptionID(response.getAttribute(AttributeType.SubscriptionID).getIntValue());
													if (service != null) {
														service.handleEvent(new Event(EventType.ServiceNotify, response));
													}
													break;
												case ClientRegisterRevoke:
													handleEvent(new Event(EventType.ClientRegisterRevoke, response));
													break;
												case ServiceWithdraw:
													service = findServiceBySubscriptionID(response.getAttribute(AttributeType.SubscriptionID).getIntValue());
													if (service != null) {
														service.handleEvent(new Event(EventType.ServiceWithdraw, response));
													}
													break;
												case ServicePublishRevoke:
													ServiceIdentityAttribute serviceIdAttr = (ServiceIdentityAttribute) response.getAttribute(AttributeType.ServiceIdentity);
													service = findServiceByServiceIdentity(serviceIdAttr);
													if (service != null) {
														service.handleEvent(new Event(EventType.ServicePublishRevoke, response));
													}
													break;
											}
											break;
										case Response:
											switch (response.getMessageType()) {
												case ClientRegister:
													handleEvent(new Event(EventType.ClientRegisterResponse, response));
													break;
												case ClientUnRegister:
													handleEvent(new Event(EventType.ClientUnregisterResponse, response));
													break;
												case ServicePublish:
													byte[] transactionID = response.getTransactionID();
													Service service = findServiceByTransactionID(transactionID);
													if (service != null) {
														service.handleEvent(new Event(EventType.ServicePublishResponse, response));
													}
													break;
												case ServiceUnPublish:
													transactionID = response.getTransactionID();
													service = findServiceByTransactionID(transactionID);
													if (service != null) {
														service.handleEvent(new Event(EventType.ServiceUnPublishResponse, response));
													}
													break;
												case ServiceSubscribe:
													transactionID = response.getTransactionID();
													service = findServiceByTransactionID(transactionID);
													if (service != null) {
														service.handleEvent(new Event(EventType.ServiceSubscribeResponse, response));
													}
													break;
												case ServiceUnSubscribe:
													transactionID = response.getTransactionID();
													service = findServiceByTransactionID(transactionID);
													if (service != null) {
														service.handleEvent(new Event(EventType.ServiceUnSubscribeResponse, response));
													}
													break;
												case KeepAlive:
													handleEvent(new Event(EventType.KeepAlive, response));
													break;
											}
											break;
										case Error:
											switch (response.getMessageType()) {
												// Only an error answering ClientRegister reaches the
												// client state machine. Other errors go to the
												// service that sent the request.
												case ClientRegister:
													handleEvent(new Event(EventType.Error, response));
													break;
												default:
													byte[] transactionID = response.getTransactionID();
													Service service = findServiceByTransactionID(transactionID);
													if (service != null) {
														service.handleEvent(new Event(EventType.Error, response));
													}
													break;
											}
											break;
									}
								}
							} catch (IOException ioe) {
								handleEvent(new Event(EventType.ConnectionLost));
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				_rxThread.setName("XMCP Receiver");
				_rxThread.start();
			}
			// Start the connection
			Message message = new Message(_config, MessageType.ClientRegister, MessageClass.Request);
			message.generateTransactionID();
			if ((_config.clientName != null) && (!_config.clientName.isEmpty())) {
				message.addAttribute(Attribute.getAttribute(AttributeType.ClientName, _config.clientName));
			} else {
				// Socket.getInetAddress is the forwarder's address, so the default name ends with
				// the remote host, not the local one.
				message.addAttribute(Attribute.getAttribute(AttributeType.ClientName, "Cisco/XMCP-Client/"+ _config.major + "." + _config.minor +"/" + _s.getInetAddress().getHostAddress()));
			}
			message.addAttribute(Attribute.getAttribute(AttributeType.ProtocolVersion,protocolVersion));
			message.addAttribute(Attribute.getAttribute(AttributeType.PageSize, pageSize));
			if (_config.major == 1) {
				message.addAttribute(Attribute.getAttribute(AttributeType.Realm, REALM_VALUE));
				message.addAttribute(Attribute.getAttribute(AttributeType.ClientLabel, _config.clientLabel));
			}
			// Domain is sent only for major versions above 1 and only when nonzero. A v2 register
			// response stores the domain in the configuration, so later reconnects include it.
			if (_config.major > 1 && _config.domain != 0) {
				message.addAttribute(Attribute.getAttribute(AttributeType.Domain, _config.domain));
			}
			if (_config.authenticate) {
				message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _config.userName));
			}
			sendMessage(message);
		} 
		
		catch (Exception e) {
			// Clearing the handles makes the next TOT try a new socket rather than reuse a failed
			// one.
			_log.log(Level.SEVERE, "Failed to connect to forwarder", e);
			_s = null;
			_bis = null;
			_bos = null;
		}
	}

	/**
	 * Disconnect method
	 */
	public void disconnect() {
		try {
			if (_s != null) {
				_log.log(Level.WARNING, "Disconnecting from forwarder socket");
				// Interrupting does not unblock a socket read. Closing the streams and socket is
				// what makes the receiver's read fail and its loop end.
				_rxThread.interrupt();
				_keepRunning = false;
				_bis.close();
				_bos.close();
				_s.close();
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Failed to disconnect from forwarder socket", e);
		}
		destroyTimer();
		_eventQueue.clear();
		// Wakes the event thread, so its loop ends rather than waiting on the empty queue
		_keepRunning = false;
		_eventQueue.offer(new Event());
		_rxThread = null;
		_bos = null;
		_bis = null;
		_s = null;
		// Clears the singleton so the next getInstance call builds a new Client.
		_instance = null;
	}
	
	/**
	 * Disconnect and cleanup connection
	 */
	private void destroyConnection() {
		try {
			if (_s != null) {
				_log.log(Level.WARNING, "Disconnecting from forwarder socket");
				_rxThread.interrupt();
				_bis.close();
				_bos.close();
				_s.close();
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Failed to disconnect from forwarder socket", e);
		}
		_rxThread = null;
		_bos = null;
		_bis = null;
		_s = null;
	}

	public static Client getInstance(String forwarder,
			int forwarderPort, String userName, String password, String clientLabel) {
		// Protocol version 1.0, with an empty client name, so sendConnect builds the default name,
		// and no listeners.
		return getInstance(1, 0, forwarder, forwarderPort, userName, password,clientLabel, "", 0, null, null); 
	}
	
	/**
	 * Get the singleton Instance
	 * @param major
	 * @param minor
	 * @param forwarder
	 * @param forwarderPort
	 * @param userName
	 * @param password
	 * @param clientLabel
	 * @param domain
	 * @return
	 */
	public static Client getInstance(int major, int minor,String forwarder,
			int forwarderPort, String userName, String password,String clientLabel, int domain) {
		return getInstance(major, minor, forwarder, forwarderPort, userName, password,clientLabel, domain, null);
	}
	
	/**
	 * Get the singleton Instance
	 * @param DHCPServer
	 * @param hType
	 * @param hardwareAddress
	 * @param dnsServers
	 * @param DNSname
	 * @param gateway
	 * @param userName
	 * @param password
	 * @param clientName
	 * @param domain
	 * @return
	 * @throws UnknownHostException
	 */
	public static Client getInstance(String DHCPServer,int hType,String hardwareAddress,
			InetSocketAddress[] dnsServers,String DNSname,String gateway,String userName,String password,String clientName,int domain) throws UnknownHostException {
		// Unlike the other getInstance overloads, this one always replaces the singleton. It tries
		// DHCP first, then DNS-SD, then the given gateway, then the default gateway found through
		// DHCP.
		_instance = null;
		ServerDiscoverer.setClientParams(userName, password, clientName, domain);
		_instance = ServerDiscoverer.discoverDHCP(InetAddress.getByName(DHCPServer), hType, hardwareAddress);
		if(_instance != null) {
			return _instance;
		}
		
		if(_instance == null) {
			_instance = ServerDiscoverer.discoverDNSSD(dnsServers, DNSname);
			if(_instance != null) {
				return _instance;
			}
		}
		
		if(_instance == null) {
			if(gateway != null) {
				_instance = ServerDiscoverer.connectClient(InetAddress.getByName(gateway), ServerDiscoverer.getDefaultPort());
				if(_instance != null) {
					return _instance;
				}
				_instance = ServerDiscoverer.discoverDefaultGateway(InetAddress.getByName(DHCPServer), hType, hardwareAddress);
			} else {
				_instance = ServerDiscoverer.discoverDefaultGateway(InetAddress.getByName(DHCPServer), hType, hardwareAddress);
			}
		}
		
		if(_instance != null) {
			return _instance;
		}
		return null;
	}
	
	/**
	 * Get the singleton Instance
	 * @param major
	 * @param minor
	 * @param forwarder
	 * @param forwarderPort
	 * @param userName
	 * @param password
	 * @param clientLabel
	 * @param domain
	 * @param listener
	 * @return
	 */
	public static Client getInstance(int major, int minor, String forwarder,
			int forwarderPort, String userName, String password, String clientLabel,int domain, ClientStateChangeListener listener) {
		// Only the first call's arguments take effect. Later calls return the existing instance
		// and ignore their arguments.
		if (_instance == null) {
			_instance = new Client(new ClientConfiguration(major, minor, forwarder, forwarderPort, userName, password, clientLabel,"", domain), listener, null);
		}
		return _instance;
	}
	
	/**
	 * Get the singleton Instance
	 * @param major
	 * @param minor
	 * @param forwarder
	 * @param forwarderPort
	 * @param userName
	 * @param password
	 * @param clientLabel
	 * @param clientName
	 * @param domain
	 * @param listener
	 * @param errorListener
	 * @return
	 */
	public static Client getInstance(int major, int minor, String forwarder,
			int forwarderPort, String userName, String password, String clientLabel,String clientName,int domain, ClientStateChangeListener listener,ErrorListener errorListener) {
		if (_instance == null) {
			_instance = new Client(new ClientConfiguration(major, minor, forwarder, forwarderPort, userName, password, clientLabel,clientName, domain), listener, errorListener);
		}
		return _instance;
	}

	@Override
	public String toString() {
		return "Client {" + _config + "}";
	}

	public void shutdown() {
		if (_isDebug) {
			_log.log(Level.FINE, "Shutting Down '{'{0}'}'", this);
		}
		Event event = new Event(EventType.Shutdown);
		handleEvent(event);
	}
}
