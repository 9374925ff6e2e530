/*
 * Keeps one service identity (service ID, sub-service ID, instance UUID) in step with a remote
 * registry through the shared Client, either as something this side publishes or as a pattern it
 * subscribes to. Public calls and outside signals (connection changes, protocol responses,
 * notifications, reply timeouts) all become Events that handleEvent queues; run takes them one at
 * a time on the instance's own thread and drives a state machine that sends requests, arms a reply
 * timer, retries on timeout and waits out lost connections. Request contents depend on the
 * configuration's major version: major 1 adds user name, client handle and realm, while other
 * versions carry trust, visibility and removal as service flags. While subscribed, notify and
 * withdraw messages turn into detached Service objects, built without a queue or thread, that are
 * kept in the match list and reported to the match listener.
 */
package com.cisco.caf.xmcp;

import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.Attribute;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Attributes.ErrorAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceFlag;
import com.cisco.caf.xmcp.Attributes.ServiceFlagsAttribute;
import com.cisco.caf.xmcp.Attributes.ServiceIdentityAttribute;
import com.cisco.caf.xmcp.Attributes.TransportAddressAttribute;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Message.MessageClass;
import com.cisco.caf.xmcp.Message.MessageType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable because the constructor hands this object to its own event thread, and run is that
 * thread's whole life.
 */
public class Service implements Runnable
{
    /**
     * Identity IDs are written as 16 bits in getServiceIdentityBytes, so 0xFFFF is the largest
     * value that field can carry: (short) 0xFFFF is -1, written as bytes FF FF.
     */
    public static final int ANY_SERVICE_ID = 0xFFFF;
    public static final int ANY_SUBSERVICE_ID = 0xffff;
    /**
     * Matches the all-ones halves of the UUID returned by getAnyServiceInstance, where both longs
     * are -1.
     */
    public static final int ANY_INSTANCE_ID = -1;
    /**
     * Stored as int but serialized through a short cast, so only the low 16 bits reach the wire:
     * 0x12345 would be sent as 0x2345.
     */
    private int _serviceID;
    private int _subServiceID;

    /**
     * Must be set before getServiceIdentityBytes, equalServiceIdentity or toString is called,
     * because all three read it without a null check.
     */
    private UUID _serviceInstance;

    /**
     * Picks which removal indicator sendUnPublish attaches; doNotSend makes it attach none in
     * either protocol version.
     */
    public enum ServiceRemovalReason {
        withdrawByOwner,
        networkOutage,
        doNotSend
    };

    /**
     * publish() resets this to doNotSend and only unPublish(reason) sets another value, so a plain
     * unPublish() sends whatever reason was left from an earlier unPublish(reason) made after the
     * last publish().
     */
    private ServiceRemovalReason _serviceRemovalReason = ServiceRemovalReason.doNotSend;

    /**
     * The code becomes the value of the VISIBLE_FLAG service flag that sendSubscribe and
     * sendPublish build for versions other than major 1.
     */
    public enum ServiceVisibilityFlag {
        visibleToAuthenticatedClients(0),
        visibleToUnauthenticatedClients(1);

        private int _code;
        private static final Map<Integer,ServiceVisibilityFlag> lookup = new HashMap<Integer,ServiceVisibilityFlag>();

        /**
         * Enum static initializers run after every constant has been built, so getCode is ready
         * when the reverse map is filled.
         */
        static
        {
            for (ServiceVisibilityFlag s : EnumSet.allOf(ServiceVisibilityFlag.class))
                lookup.put(s.getCode(), s);
        }

        ServiceVisibilityFlag(int code)
        {
            this._code = code;
        }

        public int getCode()
        {
            return _code;
        }

        /**
         * Reverse of getCode; returns null for any code other than 0 or 1, because only those two
         * keys are in the map.
         */
        public static ServiceVisibilityFlag lookup(int type)
        {
            return lookup.get(type);
        }
    };

    /**
     * Null means no visibility flag goes into the ServiceFlags attribute; set by the two-argument
     * publish and subscribe, cleared by unPublish and unSubscribe.
     */
    private ServiceVisibilityFlag _serviceVisibilityFlag = null;

    /**
     * The code becomes the value of the TRUST_FLAG service flag in requests for versions other
     * than major 1.
     */
    public enum ServiceTrustFlag {
        local(0),
        learned(1);

        private int _code;
        private static final Map<Integer,ServiceTrustFlag> lookup = new HashMap<Integer,ServiceTrustFlag>();

        static
        {
            for (ServiceTrustFlag s : EnumSet.allOf(ServiceTrustFlag.class))
                lookup.put(s.getCode(), s);
        }

        ServiceTrustFlag(int code)
        {
            this._code = code;
        }

        public int getCode()
        {
            return _code;
        }

        /**
         * Returns null for any code other than 0 or 1.
         */
        public static ServiceTrustFlag lookup(int type)
        {
            return lookup.get(type);
        }
    };

    /**
     * Null means no trust flag is sent. Publishing and subscribing on one object share this field
     * and the visibility field.
     */
    private ServiceTrustFlag _serviceTrustFlag = null;

    /**
     * run uses init as the start state and as the fallback after an Error or once retries run out;
     * the -ing states wait for a reply under the timer, the WaitForConnection states wait for a
     * Connected event, and shutdown is set once the loop has ended.
     */
    public enum State {
        subscribe,
        subscribed,
        subscribing,
        subscribingWaitForConnection,

        unSubscribe,
        unSubscribing,
        unSubscribingWaitForConnection,
        unSubscribed,

        publish,
        published,
        publishing,
        publishingWaitForConnection,

        unPublish,
        unPublishing,

        unPublishingWaitForConnection,
        unPublished,

        init,

        shutdown,
    };
    
    /**
     * Only the publish path sends this; on a match it holds the address taken from a notify.
     */
    private Address _transportAddress;
    private State _currentState;
    private TransportProtocol _transportProtocol;
    private int _serviceVersion;
    /**
     * Published as the ServiceData attribute; on a match it holds the bytes of the notify's data
     * attribute.
     */
    private byte[] _serviceData;
    /**
     * For versions other than major 1, sendSubscribe, sendPublish and sendUnPublish replace this
     * list with a new one on each send, so flags added earlier through addServiceFlag are not what
     * goes out. On a match it holds the flags copied from the notify or withdraw.
     */
    private List<ServiceFlag> _serviceFlags = new ArrayList<ServiceFlag>();

    //Some Local State Variables 
    private byte[] _transactionID;
    /**
     * Taken from the ServiceSubscribeResponse and sent back in every unsubscribe request, which
     * names the subscription by this ID instead of by service identity.
     */
    private int _subscriptionID;

    /**
     * Gives the configuration (major version, user name), connection state, timer scheduling,
     * message sending and the isMyService test.
     */
    private Client _client;
    /**
     * A single slot: adding a listener replaces the previous one.
     */
    private ServiceStateChangeListener _listener;
    private SubscriptionMatchListener _subListener;

    // Read by the application's threads while the event thread adds and removes matches
    private List<Service> _matches = new CopyOnWriteArrayList<Service>();
    private static final Logger _log = Logger.getLogger(Service.class.getName());
    /**
     * Null for services built with enableEvents false, whose handleEvent then only logs and drops
     * the event.
     */
    private BlockingQueue<Event> _eventQueue;
    /**
     * Read and written only inside run, so the loop stops after the event that cleared it has been
     * fully handled.
     */
    private boolean _keepRunning;
    private Thread _eventThread;
    /**
     * Post-decremented on each TOT, so a budget of N allows N resends after the first send. If
     * MAX_RETRY_COUNT were 2, TOTs would find 2 (resend), then 1 (resend), then 0 (give up to
     * init): three sends in all.
     */
    private int _retryCount;
    /**
     * At most one reply timer is live: setTOT cancels the old one before arming a new one, and run
     * cancels it on exit.
     */
    private TimerTask _tot;

    /**
     * Called once run's loop ends, so a timer left over from the last request cannot raise a TOT
     * after shutdown.
     */
    private void destroyTimer()
    {
        if (_tot != null)
        {
            _tot.cancel();
            _tot = null;
        }
    }

    /**
     * Success responses never cancel the timer; a TOT that fires after the state has moved on is
     * harmless, because settled and waiting states have no TOT case and drop it through the
     * default branch.
     */
    private void setTOT(long time)
    {
        if (_tot != null)
            _tot.cancel();

        _tot = new TimerTask()
        {
            @Override
            public void run()
            {   
                // The timer thread only queues a TOT event; all retry logic then runs on the event
                // thread in order with every other event, so no state is touched from the timer
                // thread.
                handleEvent(new Event(EventType.TOT));
            }

        };

        // Every caller passes Client.REPLY_WAIT_TIME as the delay.
        _client.scheduleTimerTask(_tot, time);
    }

    /**
     * Each call, first send or retry, gets a fresh transaction ID and records it in
     * _transactionID, the value equalTransactionID later compares against.
     */
    private void sendUnSubscribe()
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServiceUnSubscribe, MessageClass.Request);

        message.generateTransactionID();
        setTransactionID(message.getTransactionID());

        // Major 1 requests also carry the user name, client handle and realm; other versions
        // identify the subscription by the subscription ID alone.
        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _client.getConfiguration().userName));
            message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
        }

        message.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, getSubscriptionID()));

        _client.sendMessage(message);
    }

    /**
     * For major 1 the request carries the login attributes; for other versions it carries the
     * trust and visibility flags. Both then send the 20-byte identity that names what to subscribe
     * to.
     */
    private void sendSubscribe()
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServiceSubscribe, MessageClass.Request);

        message.generateTransactionID();
        setTransactionID(message.getTransactionID());

        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _client.getConfiguration().userName));
            message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
        }
        else
        {
            // A new list, so flags from any earlier send or from addServiceFlag are dropped; trust
            // is added before visibility, and that order sets the byte layout from
            // getServiceFlagsBytes.
            _serviceFlags = new ArrayList<ServiceFlag>();

            if (_serviceTrustFlag != null)
                _serviceFlags.add(new ServiceFlag(ServiceFlag.TRUST_FLAG, _serviceTrustFlag.getCode()));

            if (_serviceVisibilityFlag != null)
                _serviceFlags.add(new ServiceFlag(ServiceFlag.VISIBLE_FLAG, _serviceVisibilityFlag.getCode()));

            // With neither flag set the ServiceFlags attribute is left out rather than sent empty.
            if (_serviceFlags.size() > 0)
                message.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, getServiceFlagsBytes()));
        }

        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));

        _client.sendMessage(message);

    }

    /**
     * Sends the full publication: identity, version and data, plus transport details and flags
     * depending on the major version.
     */
    private void sendPublish()
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServicePublish, MessageClass.Request);
        message.generateTransactionID();
        setTransactionID(message.getTransactionID());

        // Major 1 always sends the transport address and protocol; the protocol's code is read
        // directly, so a protocol must be set before publishing in this mode.
        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _client.getConfiguration().userName));
            message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
            message.addAttribute(Attribute.getAttribute(AttributeType.ServiceTransportAddress, getTransportAddressBytes()));
            message.addAttribute(Attribute.getAttribute(AttributeType.ServiceProtocol, getTransportProtocol().getCode()));
        }
        else
        {
            // Other versions send address and protocol only when they are set, so a publication
            // may carry neither.
            if (getTransportAddressBytes() != null)
                message.addAttribute(Attribute.getAttribute(AttributeType.ServiceTransportAddress, getTransportAddressBytes()));
            
            if (getTransportProtocol() != null)
                message.addAttribute(Attribute.getAttribute(AttributeType.ServiceProtocol, getTransportProtocol().getCode()));

            _serviceFlags = new ArrayList<ServiceFlag>();

            if (_serviceTrustFlag != null)
                _serviceFlags.add(new ServiceFlag(ServiceFlag.TRUST_FLAG, _serviceTrustFlag.getCode()));

            if (_serviceVisibilityFlag != null)
                _serviceFlags.add(new ServiceFlag(ServiceFlag.VISIBLE_FLAG, _serviceVisibilityFlag.getCode()));

            if (_serviceFlags.size() > 0)
                message.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, getServiceFlagsBytes()));
        }

        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));
        // The version was raised by publish() before the event was queued, so each republish goes
        // out with a higher number than the one before; receivers use it in addMatch to keep the
        // newest copy.
        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceVersion, getServiceVersion()));
        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceData, getServiceData()));

        _client.sendMessage(message);
    }

    /**
     * Withdraws this publication. The removal reason is encoded per version: major 1 sends a
     * four-byte integer (withdrawByOwner as 1, networkOutage as 0), while other versions send
     * REMOVAL_FLAG with the reverse values (withdrawByOwner as 0, networkOutage as 1). doNotSend
     * adds nothing.
     */
    private void sendUnPublish()
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServiceUnPublish, MessageClass.Request);

        message.generateTransactionID();
        setTransactionID(message.getTransactionID());

        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.UserName, _client.getConfiguration().userName));
            message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));

            switch (_serviceRemovalReason)
            {
                case withdrawByOwner:
                    message.addAttribute(Attribute.getAttribute(AttributeType.ServiceRemovedReason, Utility.integerToFourBytes(1)));
                    break;
                case networkOutage:
                    message.addAttribute(Attribute.getAttribute(AttributeType.ServiceRemovedReason, Utility.integerToFourBytes(0)));
                    break;
                default:
                    break;
            }            
        }
        else
        {
            switch (_serviceRemovalReason)
            {
                case withdrawByOwner:
                    // Replaces the flag list so the removal flag is the only one sent; trust and
                    // visibility flags do not go with an unpublish.
                    _serviceFlags = new ArrayList<ServiceFlag>();
                    _serviceFlags.add(new ServiceFlag(ServiceFlag.REMOVAL_FLAG, 0));
                    message.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, getServiceFlagsBytes()));
                    break;
                case networkOutage:
                    _serviceFlags = new ArrayList<ServiceFlag>();
                    _serviceFlags.add(new ServiceFlag(ServiceFlag.REMOVAL_FLAG, 1));
                    message.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, getServiceFlagsBytes()));
                    break;
                default:
                    break;
            }
        }

        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));

        _client.sendMessage(message);
    }

    /**
     * Answers a server-sent withdraw by reusing the request's transaction ID, which is what ties
     * the response to it; major 1 adds the realm. The notify and publish-revoke responses below
     * are built the same way.
     */
    private synchronized void respondToWithdraw(Message withdraw)
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServiceWithdraw, MessageClass.Response);

        message.setTransactionID(withdraw.getTransactionID());

        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
        }

        _client.sendMessage(message);
    }

    /**
     * Sent only after the match has been added, so the match list is updated before the peer is
     * told the notify arrived.
     */
    private synchronized void respondToNotify(Message notify)
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServiceNotify, MessageClass.Response);

        message.setTransactionID(notify.getTransactionID());

        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
        }

        _client.sendMessage(message);
    }

    /**
     * Called from the published state after the state change and the serviceLost callback.
     */
    private synchronized void respondToPublishRevoke(Message publishRevoke)
    {
        Message message = new Message(_client.getConfiguration(), MessageType.ServicePublishRevoke, MessageClass.Response);

        message.setTransactionID(publishRevoke.getTransactionID());

        if (_client.getConfiguration().major == 1)
        {
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
        }

        _client.sendMessage(message);
    }

    /**
     * Goes through the queue like every other event, so requests queued earlier are handled first.
     * From subscribed or published it sends a final unsubscribe or unpublish without waiting for a
     * reply; from any other state it just ends the loop. It returns without waiting for the thread
     * to stop.
     */
    public void shutdown()
    {
        Event event = new Event(EventType.Shutdown);
        handleEvent(event);
    }

    /**
     * Safe to call from any thread: the queue is an unbounded LinkedBlockingQueue, so add never
     * blocks or fails for capacity.
     */
    public void handleEvent(Event event)
    {
        if (_eventQueue != null)
            _eventQueue.add(event);
        else
            _log.log(Level.SEVERE, "THIS SERVICE {0} CAN'T HANDLE EVENTS",this.toString());

    }

    /**
     * Event loop for this service, one event at a time. An event the current state does not list
     * falls to a default branch and is dropped without a state change. Exceptions other than an
     * interrupt are printed and the loop goes on with the next event, so a bad message leaves the
     * state as it was.
     */
    public void run()
    {
        if (Client.isDebug())
            _log.log(Level.FINE, "Event Handler Thread Started");

        _keepRunning = true;

        // The constructor already put the state to init directly; this call repeats it through
        // setState, so a state listener registered by this time is told the machine is running.
        setState(State.init);

        while (_keepRunning)
        {
            try
            {
                // Blocks until an event arrives; an interrupt while waiting is the only way out
                // besides a Shutdown event.
                Event event = _eventQueue.take();
                EventType type = event.getType();
                Message message = event.getMessage();

                if (Client.isDebug())
                    _log.log(Level.FINE, "Got event {0} in state {1}", new Object[]
                            { event, _currentState });

                switch (_currentState)
                {
                    // From init only Publish, Subscribe and Shutdown do anything; unPublish or
                    // unSubscribe before any publish or subscribe is dropped.
                    case init:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case Publish:
                                // If the client is not connected nothing is sent yet; the
                                // Connected case of the waiting state starts the request later
                                // with a full retry budget.
                                if (_client.getState() == Client.State.Connected)
                                {
                                    // State, retry budget and timer are set before sending. A
                                    // reply can only be processed after this case returns, since
                                    // it arrives as another queued event, so it always finds the
                                    // subscribing or publishing state in place.
                                    setState(State.publishing);
                                    _retryCount = Client.MAX_RETRY_COUNT;
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendPublish();
                                }
                                else
                                {
                                    setState(State.publishingWaitForConnection);
                                }
                                break;
                            case Subscribe:
                                if (_client.getState() == Client.State.Connected)
                                {
                                    setState(State.subscribing);
                                    _retryCount = Client.MAX_RETRY_COUNT;
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendSubscribe();
                                }
                                else
                                {
                                    setState(State.subscribingWaitForConnection);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case subscribing:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            // The reply timer is left running; its TOT arrives in the waiting
                            // state, which has no TOT case, and is dropped.
                            case ConnectionLost:
                                setState(State.subscribingWaitForConnection);
                                break;
                            case ServiceSubscribeResponse:
                                // The ID is kept so a later unsubscribe can name this
                                // subscription.
                                setSubscriptionID(message.getAttribute(AttributeType.SubscriptionID).getIntValue());
                                setState(State.subscribed);
                                break;
                            case TOT:
                                // Each timeout resends while budget remains; once it reaches zero
                                // the request is abandoned and the machine falls back to init
                                // without telling the server.
                                if (_retryCount-- > 0)
                                {
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendSubscribe();
                                }
                                else
                                {
                                    setState(State.init);
                                }
                                break;
                            // Error replies are not retried: the code and phrase are logged and
                            // the machine returns to init, where a new subscribe() starts over.
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            default:
                                break;
                        }
                        break;
                    case subscribingWaitForConnection:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            // A reconnect starts the subscribe over with a fresh retry budget.
                            case Connected:
                                setState(State.subscribing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendSubscribe();
                                break;
                            // Nothing was ever sent in this state, so cancelling needs no message
                            // and just returns to init.
                            case UnSubscribe:
                                setState(State.init);
                                break;
                            default:
                                break;
                        }
                        break;
                    case subscribed:
                        switch (type)
                        {
                            // The unsubscribe is sent but its reply is never awaited, because the
                            // loop ends after this event.
                            case Shutdown:
                                sendUnSubscribe();
                                _keepRunning = false;
                                break;
                            // A repeated subscribe(), for instance with new trust or visibility
                            // flags, sends a new subscribe request from the subscribed state.
                            case Subscribe:
                                setState(State.subscribing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendSubscribe();
                                break;
                            // Known matches are kept; on reconnect the subscribe is sent again and
                            // the server's notifies update the list through addMatch.
                            case ConnectionLost:
                                setState(State.subscribingWaitForConnection);
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            case UnSubscribe:
                                setState(State.unSubscribing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendUnSubscribe();
                                break;
                            // Builds a match with no event thread from the notify. Service data
                            // goes through the attribute's string value and back to bytes in the
                            // platform default charset. Major 1 reads protocol and address without
                            // checks; other versions always read the flags and add protocol and
                            // address only when present.
                            case ServiceNotify:
                                Service match = new Service(_client, false);

                                match.setServiceData(message.getAttribute(AttributeType.ServiceData).getStringValue().getBytes());

                                ServiceIdentityAttribute si = (ServiceIdentityAttribute) message.getAttribute(AttributeType.ServiceIdentity);
                                match.setServiceID(si.getServiceID());
                                match.setSubServiceID(si.getSubServiceID());
                                // The match has no event thread, so this sets the instance without
                                // renaming any thread.
                                match.setServiceInstance(si.getServiceInstance());

                                match.setServiceVersion(message.getAttribute(AttributeType.ServiceVersion).getIntValue());
                                // The match keeps the notify's transaction ID.
                                match.setTransactionID(message.getTransactionID());

                                if (_client.getConfiguration().major == 1)
                                {
                                    match.setTransportProtocol(TransportProtocol.lookup(message
                                            .getAttribute(AttributeType.ServiceProtocol).getIntValue()));
                                    TransportAddressAttribute ta = (TransportAddressAttribute) message.getAttribute(AttributeType.ServiceTransportAddress);
                                    match.setTransportAddress(ta.getAddress());
                                }
                                else
                                {
                                    ServiceFlagsAttribute flags = (ServiceFlagsAttribute) message.getAttribute(AttributeType.ServiceFlags);
                                    match.setServiceFlags(flags.getServiceFlags());

                                    if (message.getAttribute(AttributeType.ServiceProtocol) != null)
                                    {
                                        match.setTransportProtocol(TransportProtocol.lookup(message
                                                .getAttribute(AttributeType.ServiceProtocol).getIntValue()));
                                    }

                                    if (message.getAttribute(AttributeType.ServiceTransportAddress) != null)
                                    {
                                        TransportAddressAttribute ta = (TransportAddressAttribute) message
                                                .getAttribute(AttributeType.ServiceTransportAddress);
                                        match.setTransportAddress(ta.getAddress());
                                    }
                                }

                                addMatch(match);
                                respondToNotify(message);

                                break;
                            case ServiceWithdraw:
                                // Only identity and flags are filled in: removeMatch finds the
                                // stored entry by identity alone.
                                match = new Service(_client, false);

                                match.setTransactionID(message.getTransactionID());

                                si = (ServiceIdentityAttribute) message.getAttribute(AttributeType.ServiceIdentity);
                                match.setServiceID(si.getServiceID());
                                match.setSubServiceID(si.getSubServiceID());
                                match.setServiceInstance(si.getServiceInstance());
                                match.setServiceFlags(((ServiceFlagsAttribute) message.getAttribute(AttributeType.ServiceFlags)).getServiceFlags());

                                removeMatch(match);
                                respondToWithdraw(message);
                                break;
                            default:
                                break;
                        }
                        break;
                    case publishingWaitForConnection:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            // A reconnect restarts the publish with a fresh retry budget; the
                            // version is not raised again.
                            case Connected:
                                setState(State.publishing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendPublish();
                                break;
                            // Nothing was sent while waiting, so withdrawing just returns to init.
                            case UnPublish:
                                setState(State.init);
                                break;
                            default:
                                break;
                        }
                        break;
                    case publishing:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case ConnectionLost:
                                setState(State.publishingWaitForConnection);
                                break;
                            case TOT:
                                if (_retryCount-- > 0)
                                {
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendPublish();
                                }
                                else
                                {
                                    setState(State.init);
                                }
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            // This side's own publication is reported to the match listener, with
                            // this object as both subscription and match.
                            case ServicePublishResponse:
                                setState(State.published);
                                if (_subListener != null)
                                    _subListener.serviceFound(this, this);
                                break;
                            default:
                                break;
                        }
                        break;
                    case published:
                        switch (type)
                        {
                            // The loop is marked to end but the rest of the case still runs, so
                            // the unpublish is sent with the current removal reason before the
                            // thread exits; no reply is awaited.
                            case Shutdown:
                                _keepRunning = false;
                                sendUnPublish();
                                break;
                            // A repeated publish() resends the publication; its version was
                            // already raised by publish().
                            case Publish:
                                setState(State.publishing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendPublish();
                                break;
                            // On reconnect the publication is sent again from the waiting state.
                            case ConnectionLost:
                                setState(State.publishingWaitForConnection);
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            case UnPublish:
                                setState(State.unPublishing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendUnPublish();
                                break;
                            // The server has revoked the publication: the state moves to
                            // unPublished, the match listener hears serviceLost for this object,
                            // and only then is the revoke answered.
                            case ServicePublishRevoke:
                                setState(State.unPublished);
                                if (_subListener != null)
                                    _subListener.serviceLost(this, this);
                                respondToPublishRevoke(message);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Entered when the connection drops during an unsubscribe; the unsubscribe is
                    // resent after Connected arrives.
                    case unSubscribingWaitForConnection:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case Connected:
                                setState(State.unSubscribing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendUnSubscribe();
                                break;
                            default:
                                break;
                        }
                        break;
                    case unSubscribing:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case ConnectionLost:
                                setState(State.unSubscribingWaitForConnection);
                                break;
                            case TOT:
                                if (_retryCount-- > 0)
                                {
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendUnSubscribe();
                                }
                                else
                                {
                                    setState(State.init);
                                }
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            // The match list is left as it is when the unsubscribe is confirmed.
                            case ServiceUnSubscribeResponse:
                                setState(State.unSubscribed);
                                break;
                            default:
                                break;
                        }
                        break;
                    // From here a new subscribe() starts again; losing the connection returns to
                    // init since there is no subscription to restore.
                    case unSubscribed:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case Subscribe:
                                setState(State.subscribing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendSubscribe();
                                break;
                            case ConnectionLost:
                                setState(State.init);
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            default:
                                break;
                        }
                        break;

                    // Entered when the connection drops during an unpublish; the unpublish is
                    // resent after reconnecting.
                    case unPublishingWaitForConnection:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case Connected:
                                setState(State.unPublishing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendUnPublish();
                                break;
                            default:
                                break;
                        }
                        break;
                    case unPublishing:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case ConnectionLost:
                                setState(State.unPublishingWaitForConnection);
                                break;
                            case TOT:
                                if (_retryCount-- > 0)
                                {
                                    setTOT(Client.REPLY_WAIT_TIME);
                                    sendUnPublish();
                                }
                                else
                                {
                                    setState(State.init);
                                }
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            // The match listener hears serviceLost for this publication only once
                            // the server confirms the unpublish.
                            case ServiceUnPublishResponse:
                                setState(State.unPublished);
                                if (_subListener != null)
                                    _subListener.serviceLost(this, this);
                                break;
                            default:
                                break;
                        }
                        break;
                    // A later publish() sends the publication again with a higher version.
                    case unPublished:
                        switch (type)
                        {
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case Publish:
                                setState(State.publishing);
                                _retryCount = Client.MAX_RETRY_COUNT;
                                setTOT(Client.REPLY_WAIT_TIME);
                                sendPublish();
                                break;
                            case ConnectionLost:
                                setState(State.init);
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]
                                        { message.getMessageType(), errorAttribute.getErrorCode(), errorAttribute.getErrorPhrase() });
                                setState(State.init);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                if (Client.isDebug())
                    _log.log(Level.FINEST, "Current State is {0}", _currentState);
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the loop, so the service stops taking events after any
                // interrupt.
                _log.log(Level.SEVERE, "Interrupted in Event Handler", ex);
                _keepRunning = false;
            }
            catch (Exception ex)
            {
                // The failing event is dropped with the state unchanged and the loop waits for the
                // next event.
                ex.printStackTrace();
            }

        }

        // Runs on the way out for any exit; the state listener sees shutdown, and the pending
        // reply timer is cancelled.
        setState(State.shutdown);
        destroyTimer();
    }

    /**
     * Full service: builds the queue and starts its event thread at once.
     */
    public Service(Client client)
    {
        this(client, true);
    }

    /**
     * With enableEvents false there is no queue or thread; such objects only carry data, as the
     * match entries built in run do. With it true the thread starts inside the constructor, and
     * its first setState(init) reaches a listener only if one is registered by then.
     */
    public Service(Client client, boolean enableEvents)
    {
        _client = client;
        _currentState = State.init;
        // Version 0 means the first publish() or subscribe() sends version 1.
        setServiceVersion(0);

        // The field initializer has already made a list, so the flag list is never null whatever
        // the version.
        if (_client.getConfiguration().major == 2)
            _serviceFlags = new ArrayList<ServiceFlag>();

        if (enableEvents)
        {
            _eventQueue = new LinkedBlockingQueue<Event>();
            _eventThread = new Thread(this);
            _eventThread.start();
        }
    }

    public void addServiceStateChangeListener(ServiceStateChangeListener listener)
    {
        _listener = listener;
    }

    public void removeServiceStateChangeListener()
    {
        _listener = null;
    }

    public void addSubscriptionMatchListener(SubscriptionMatchListener listener)
    {
        _subListener = listener;
    }

    public void removeSubscriptionMatchListener()
    {
        _subListener = null;
    }

    /**
     * Returns a copy taken at call time; later adds and removals on the event thread do not show
     * up in it.
     */
    public List<Service> getMatchingServices()
    {
        return new ArrayList<Service>(_matches);
    }

    /**
     * The version rises before the event is queued, even if the service is already published, so
     * every publish() sends a newer version. The removal reason is reset so it does not carry over
     * from an earlier unPublish(reason).
     */
    public void publish()
    {
        incrementServiceVersion();
        _serviceRemovalReason = ServiceRemovalReason.doNotSend;
        handleEvent(new Event(EventType.Publish));
    }

    // Major version2 only
    public void publish(ServiceTrustFlag trust, ServiceVisibilityFlag visibility)
    {
        // These fields are read by sendPublish when the event thread handles the queued Publish,
        // not at call time, and they stay set for later republishes until unPublish clears them.
        _serviceTrustFlag = trust;
        _serviceVisibilityFlag = visibility;
        publish();
    }

    /**
     * Clears trust and visibility; since subscribing uses the same two fields, this also clears
     * them for a later subscribe on the same object.
     */
    public void unPublish()
    {
        _serviceTrustFlag = null;
        _serviceVisibilityFlag = null;
        handleEvent(new Event(EventType.UnPublish));
    }

    /**
     * The reason stays in force for later sends until the next publish() resets it.
     */
    public void unPublish(ServiceRemovalReason reason)
    {
        _serviceRemovalReason = reason;
        unPublish();
    }

    /**
     * Uses the same version counter as publish(), so subscribing and publishing on one object both
     * raise it.
     */
    public void subscribe()
    {
        incrementServiceVersion();
        handleEvent(new Event(EventType.Subscribe));
    }

    // Major version2 only
    public void subscribe(ServiceTrustFlag trust, ServiceVisibilityFlag visibility)
    {
        // Read by sendSubscribe when the event is handled, and resent on each resubscribe until
        // unSubscribe clears them.
        _serviceTrustFlag = trust;
        _serviceVisibilityFlag = visibility;
        subscribe();
    }

    public void unSubscribe()
    {
        _serviceTrustFlag = null;
        _serviceVisibilityFlag = null;
        handleEvent(new Event(EventType.UnSubscribe));
    }

    /**
     * Keeps at most one entry per identity. An entry is replaced only by a strictly higher
     * version, but the listener is called with the incoming match whenever the client does not
     * count it as one of its own, even if the list kept the older copy.
     */
    public void addMatch(Service match)
    {
        Service service = findMatch(match);

        if (service != null)
        {
            // Stored version 3 and incoming 4: the entry is swapped. Incoming 3 or 2: the stored
            // version-3 entry stays.
            if (match.getServiceVersion() > service.getServiceVersion())
            {
                _matches.remove(service);
                _matches.add(match);
            }
        }
        else
        {
            _matches.add(match);
        }

        if (_subListener != null && !(_client.isMyService(match)))
            _subListener.serviceFound(this, match);
    }

    /**
     * Linear scan by identity; since addMatch never adds a second entry for an identity already
     * present, the first hit is the stored one.
     */
    private Service findMatch(Service match)
    {
        for (Service service : _matches)
        {
            if (service.equalServiceIdentity(match))
            {
                return service;
            }
        }

        return null;
    }

    /**
     * The listener gets the stored entry, with the full data from its notify, rather than the
     * identity-only object built from the withdraw. An identity not in the list is ignored without
     * a callback.
     */
    public void removeMatch(Service match)
    {
        Service service = findMatch(match);

        if (service != null)
        {
            _matches.remove(service);

            if (_subListener != null && !(_client.isMyService(match)))
                _subListener.serviceLost(this, service);
        }
    }

    /**
     * 20 bytes in ByteBuffer's default big-endian order: two bytes service ID, two bytes
     * sub-service ID, then the UUID's high and low longs. Service 0x0102 and sub-service 0x0003
     * begin 01 02 00 03, followed by the 16 UUID bytes.
     */
    public byte[] getServiceIdentityBytes()
    {
        ByteBuffer bb = ByteBuffer.allocate(20);

        bb.putShort((short) _serviceID);
        bb.putShort((short) _subServiceID);
        bb.putLong(_serviceInstance.getMostSignificantBits());
        bb.putLong(_serviceInstance.getLeastSignificantBits());

        return bb.array();
    }

    /**
     * Renames the event thread too, through setServiceInstance.
     */
    public void generateRandomServiceInstance()
    {
        setServiceInstance(UUID.randomUUID());
    }

    /**
     * Both halves are -1, so all 128 bits are set.
     */
    public static UUID getAnyServiceInstance()
    {
        return new UUID(-1L, -1L);
    }

    public void setSubscriptionID(int id)
    {
        _subscriptionID = id;
    }

    public int getSubscriptionID()
    {
        return _subscriptionID;
    }

    /**
     * All three parts must be equal; UUIDs compare by value. This object's instance must be set,
     * while the other's may be null and just compares unequal.
     */
    public boolean equalServiceIdentity(Service otherService)
    {
        if (_serviceID == otherService.getServiceID() && _subServiceID == otherService.getSubServiceID()
                && _serviceInstance.equals(otherService.getServiceInstance()))
        {
            return true;
        }
        else
            return false;
    }

    public void setTransactionID(byte[] transactionID)
    {
        _transactionID = transactionID;
    }

    public boolean equalSubscriptionID(int subscriptionID)
    {
        if (_subscriptionID == subscriptionID)
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Only the first four bytes are compared, so both arrays must hold at least four; null on
     * either side gives false rather than an exception.
     */
    public boolean equalTransactionID(byte[] transactionID)
    {
        if (transactionID == null || _transactionID == null)
            return false;

        for (int i = 0; i < 4; i++)
        {
            if (transactionID[i] != _transactionID[i])
            {
                return false;
            }
        }

        return true;
    }

    public byte[] getTransportAddressBytes()
    {
        if (_transportAddress != null)
            return _transportAddress.getBytes();

        return null;
    }

    /**
     * The listener runs on the caller's thread, normally the event thread, so a slow listener
     * holds up every queued event behind it.
     */
    public void setState(State state)
    {
        _currentState = state;

        if (_listener != null)
            _listener.serviceStateChanged(this, state);

    }

    public State getState()
    {
        return _currentState;
    }

    public void setTransportAddress(Address address)
    {
        _transportAddress = address;
    }

    public Address getTransportAddress()
    {
        if (_transportAddress != null)
            return _transportAddress;

        return null;
    }

    public TransportProtocol getTransportProtocol()
    {
        if (_transportProtocol != null)
            return _transportProtocol;

        return null;
    }

    public void setTransportProtocol(TransportProtocol protocol)
    {
        _transportProtocol = protocol;
    }

    private void setServiceVersion(int version)
    {
        _serviceVersion = version;
    }

    /**
     * Java int arithmetic: after Integer.MAX_VALUE the next increment wraps to Integer.MIN_VALUE.
     */
    private void incrementServiceVersion()
    {
        _serviceVersion++;
    }

    /**
     * Private, yet addMatch reads it on other instances, which Java allows within the class.
     */
    private int getServiceVersion()
    {
        return _serviceVersion;
    }

    public void setServiceData(byte[] data)
    {
        _serviceData = data;
    }

    public byte[] getServiceData()
    {
        return _serviceData;
    }

    /**
     * For versions other than major 1 the next publish, subscribe or unpublish replaces the list,
     * so a flag added here is not sent with those requests.
     */
    public void addServiceFlag(ServiceFlag flag)
    {
        _serviceFlags.add(flag);
    }

    /**
     * Copies the given list, so later changes by the caller do not reach this service.
     */
    public void setServiceFlags(List<ServiceFlag> flags)
    {
        _serviceFlags = new ArrayList<ServiceFlag>(flags);
    }

    public List<ServiceFlag> getServiceFlags()
    {
        return new ArrayList<ServiceFlag>(_serviceFlags);
    }

    /**
     * Four bytes per flag, index then value, each cut to 16 bits big-endian; an empty list gives
     * an empty array. One flag with index 2 and value 1 becomes 00 02 00 01.
     */
    public byte[] getServiceFlagsBytes()
    {
        ByteBuffer bb = ByteBuffer.allocate(_serviceFlags.size() * 4);

        for (ServiceFlag flag : _serviceFlags)
        {
            bb.putShort((short) flag.index);
            bb.putShort((short) flag.value);
        }

        return bb.array();
    }

    public void setServiceID(int serviceID)
    {
        _serviceID = serviceID;
    }

    public void setSubServiceID(int subServiceID)
    {
        _subServiceID = subServiceID;
    }

    /**
     * A service with an event thread renames it after the instance, which also requires the
     * instance to be non-null here; objects without a thread skip the rename.
     */
    public void setServiceInstance(UUID instance)
    {
        if (_eventThread != null)
            _eventThread.setName("Service: " + instance.toString());

        _serviceInstance = instance;
    }

    public int getServiceID()
    {
        return _serviceID;
    }

    public int getSubServiceID()
    {
        return _subServiceID;
    }

    public UUID getServiceInstance()
    {
        return _serviceInstance;
    }

    /**
     * Used for logs, including the handleEvent error message and debug output.
     */
    public String toString()
    {
        StringBuilder buff = new StringBuilder("Service:\n");

        // Each ID prints as at least two hex digits: 0x1A and 0x5 give "1A.05".
        buff.append("\tService ID: ").append(String.format("%1$02X", _serviceID)).append(".").append(String.format("%1$02X", _subServiceID));
        buff.append("(").append(_serviceInstance.toString()).append(")\n");
        buff.append("\tVersion: ").append(_serviceVersion).append("\n");
        if (_transportProtocol != null)
            buff.append("\tTransport Protocol: ").append(_transportProtocol).append("\n");

        if (_transportAddress != null)
            buff.append("\tTransport Address: ").append(_transportAddress).append("\n");

        for (ServiceFlag flag : _serviceFlags)
            buff.append("\tService Flag: ").append(flag.toString()).append("\n");

        buff.append("\tState: ").append(_currentState).append("\n");

        // Prints only the first four bytes; Formatter treats a negative Byte as unsigned for %X,
        // so -1 prints as FF.
        if (_transactionID != null)
            buff.append("\tTransactionID: ").append(String.format("%1$02X", _transactionID[0])).append(".").append(String.format("%1$02X", _transactionID[1])).append(".").append(String.format("%1$02X", _transactionID[2])).append(".").append(String.format("%1$02X", _transactionID[3])).append("\n");

        // The subscription ID and matches are listed only in the subscribed state; each match
        // appends its own full toString.
        if (_currentState == State.subscribed)
        {
            buff.append("\tSubscriptionID: ").append(String.format("%1$02X\n", _subscriptionID));

            if (_matches.size() > 0)
            {
                buff.append("\tMatching Services:").append("\n");
                buff.append("\t------------------").append("\n");

                for (Service match : _matches)
                    buff.append(match.toString());
            }
        }

        if (_serviceData != null)
        {
            buff.append("\tService Data Size: ").append(_serviceData.length).append("\n");
            // Decoded with the platform default charset, the same one the notify handler used to
            // make the bytes.
            buff.append("\t\t").append(new String(_serviceData)).append("\n");
        }

        return buff.toString();
    }
}
