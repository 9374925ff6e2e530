/*
 * Keeps a UUID-keyed map of CAFObject subclasses in step with one CAF service and subservice ID.
 * init copies the RouterConnection settings, obtains a Client and subscribes to every instance of
 * that service with itself as match listener, so it must run before the other methods. publish and
 * unpublish add or drop local objects and publish or withdraw one Service per UUID. serviceFound
 * and serviceLost rebuild or drop remote objects and tell each ObjectListener the affected UUID.
 */
package com.cisco.caf.adapter;

import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic adapter object to abstract CAF transactions
 *
 * @param <T> The object class of CafObject
 */
public class GenericAdapter<T extends CAFObject> implements SubscriptionMatchListener {

    private static final Logger _logger = Logger.getLogger(GenericAdapter.class.getCanonicalName());
    /**
     * Static, so one lock is shared by every GenericAdapter in the process; it guards _listeners
     * and each notify step.
     */
    private static final Object _lock = new Object();
    private String _clientLabel = null;
    private String _routerIpAddress = null;
    private int _routerPort = 5000;
    private String _userName = null;
    private String _password = null;
    private Client _safClient = null;
    private Service _safSubscription = null;
    private String _transportAddress = null;
    // Local publish and unpublish change it while the subscription's thread reports found and lost services
    private Map<UUID, T> _objectMap = new ConcurrentHashMap<>();
    private List<ObjectListener> _listeners = new ArrayList<>();
    private RouterConnection rc;
    /**
     * Prototype whose runtime class serviceFound instantiates reflectively for each remote object,
     * so that class needs an accessible no-argument constructor.
     */
    private T copy;

    /**
     * Leaves rc, copy and the client null; init must be called before publish, serviceFound or
     * shutdown, which dereference them.
     */
    public GenericAdapter() {

    }

    /**
     * Constructor
     *
     * @param copy
     * @param rc RouterConnection
     */
    public GenericAdapter(T copy, RouterConnection rc) {
        // init is final, so this call cannot run a subclass override before the subclass is
        // constructed.
        init(copy, rc);
    }

    /**
     * Initialize
     *
     * @param copy
     * @param rc
     */
    public final void init(T copy, RouterConnection rc) {
        this.rc = rc;
        this.copy = copy;

        _clientLabel = rc.getClientLabel();
        _routerIpAddress = rc.getForwarderAddr();
        _routerPort = rc.getPort();
        _userName = rc.getUsername();
        _password = rc.getPassword();

        _transportAddress = rc.getLocalAddr();

        _safClient = Client.getInstance(_routerIpAddress, _routerPort, _userName, _password, _clientLabel);
        _safSubscription = _safClient.createService();
        _safSubscription.setServiceID(rc.getServiceID());
        _safSubscription.setSubServiceID(rc.getSubServiceID());
        // Any service instance, so the subscription matches every object UUID published under
        // these two IDs.
        _safSubscription.setServiceInstance(Service.getAnyServiceInstance());
        _safSubscription.addSubscriptionMatchListener(this);
        _safSubscription.subscribe();
    }

    /**
     * Publish a new object
     *
     * @param theObject
     */
    public void publish(T theObject) {
        _logger.log(Level.FINER, "publishing {0}", theObject);

        Service service = null;

        // A known UUID reuses the stored object's Service, so publishing the same UUID again
        // updates that service instead of creating a second one.
        T object = _objectMap.get(theObject.getUuid());

        if (object != null) {
            service = object.getService();
        }

        if (service == null) {
            service = _safClient.createService();
            System.out.println("Creating new Service");
        }

        service.setServiceID(rc.getServiceID());
        service.setSubServiceID(rc.getSubServiceID());
        // The object's UUID becomes the service instance, which serviceFound and serviceLost use
        // as the map key.
        service.setServiceInstance(theObject.getUuid());

        Address address = new Address(_transportAddress.getBytes(), 1);

        service.setTransportAddress(address);
        service.setTransportProtocol(TransportProtocol.UDP);
        // Payload is whatever the subclass's marshal returns; the base CAFObject sends its UUID as
        // text.
        service.setServiceData(theObject.marshal());

        theObject.setLocal(true);
        theObject.setService(service);

        // Add to the map before publishing
        _objectMap.put(theObject.getUuid(), theObject);

        service.publish();        
    }

    /**
     * UnPublish an existing object
     *
     * @param theObject
     */
    public void unpublish(T theObject) {
        _logger.log(Level.FINER, "unpublish {0})", theObject);
        if (theObject != null) {

            // The Service comes from the passed object, not the map entry; an object that was
            // never published has none, so only its map entry is removed.
            Service service = theObject.getService();

            // Remove from the map
            _objectMap.remove(theObject.getUuid());

            if (service != null) {
                service.unPublish();
            }
        }
    }

    /**
     * Routing service found
     *
     * @param subscription
     * @param newService
     */
    @Override
    public void serviceFound(Service subscription, Service newService) {
        try {
            _logger.finer("serviceFound()");

            // A failure here, such as no accessible no-argument constructor, is logged below and
            // the found service is dropped without notifying listeners.
            T newObject = (T) copy.getClass().newInstance();

            newObject.unmarshal(newService.getServiceData());
            // Set after unmarshal, so the service instance wins over any UUID the payload carried;
            // local keeps its default false.
            newObject.setUuid(newService.getServiceInstance());
            newObject.setService(newService);

            // Any entry with the same UUID, local or remote, is replaced by the rebuilt object and
            // reported as modified; otherwise it is reported as added.
            if (_objectMap.get(newObject.getUuid()) != null) {
                this.notifyAndUpdateObject(newObject);
            } else {
                this.notifyAndAddObject(newObject);
            }
        } catch (InstantiationException ex) {
            Logger.getLogger(GenericAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(GenericAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Routing service is lost
     *
     * @param subscription
     * @param lostService
     */
    @Override
    public void serviceLost(Service subscription, Service lostService) {
        _logger.finer("serviceLost()");

        // Unknown instance UUIDs are ignored and no listener hears of them.
        T object = _objectMap.get(lostService.getServiceInstance());

        if (object != null) {
            _logger.log(Level.FINER, "Object ={0}", object);
            this.notifyAndDeleteObject(object);
        }
    }

    /**
     * Shutdown
     */
    public void shutdown() {
        _logger.finer("shutdown()");

        // Each object's Service is shut down but the map entries stay; iterating a
        // ConcurrentHashMap view does not throw if callbacks change the map meanwhile.
        for (T object : _objectMap.values()) {

            Service service = object.getService();

            if (service != null) {
                service.shutdown();
            }
        }

        _safSubscription.removeSubscriptionMatchListener();
        _safSubscription.shutdown();
        _safSubscription = null;

        _safClient.shutdown();
        _safClient = null;
    }

    /**
     * Delete an existing object
     *
     * @param theObject
     * @throws IllegalArgumentException
     */
    public void delete(T theObject) throws IllegalArgumentException {

        // Only membership is checked by UUID; unpublish then works with the passed object's own
        // Service. Example: a copy with the same UUID but no Service removes the entry without
        // withdrawing anything.
        T oldObject = _objectMap.get(theObject.getUuid());

        if (oldObject != null) {
            unpublish(theObject);
            return;
        }

        throw new IllegalArgumentException("Object Does Not Exist (based on UUID)");
    }

    /**
     * Add a {@code ObjectListener} for transaction notifications
     *
     * @param listener
     */
    public void addListener(ObjectListener listener) {
        synchronized (_lock) {
            _listeners.add(listener);
        }
    }

    /**
     * Remove a {@code ObjectListener}
     *
     * @param listener
     */
    public void removeListener(ObjectListener listener) {
        synchronized (_lock) {
            _listeners.remove(listener);
        }
    }

    /**
     * Get the object using its UUID
     *
     * @param uuid
     * @return
     */
    public T getObject(UUID uuid) {
        return _objectMap.get(uuid);
    }

    /**
     * Does the adapter contain this object
     *
     * @param anObject
     * @return
     */
    public boolean contains(T anObject) {
        return (_objectMap.get(anObject.getUuid()) != null);
    }

    private void notifyAndUpdateObject(T theObject) {
        _logger.log(Level.FINER, "notifyModified(object={0})", theObject);

        T existingObject = _objectMap.get(theObject.getUuid());

        // Remove then put under the same UUID, so the net effect is replacing the entry; listeners
        // run while _lock is held.
        synchronized (_lock) {
            if (existingObject != null) {
                _objectMap.remove(existingObject.getUuid());
            }

            if (theObject != null) {
                _objectMap.put(theObject.getUuid(), theObject);

                // Listeners get a copy, so one that adds or removes listeners from its callback
                // (allowed, since the lock is reentrant) does not break the loop.
                ArrayList<ObjectListener> tempListeners = new ArrayList<>(_listeners);
                for (ObjectListener listener : tempListeners) {
                    listener.objectModified(theObject.getUuid());
                }
            }
        }
    }

    /**
     * Listeners receive only the UUID and can read the object back through getObject, since the
     * put happens first.
     */
    private void notifyAndAddObject(T theObject) {
        _logger.log(Level.FINER, "notifyAdded(object={0})", theObject);

        synchronized (_lock) {
            _objectMap.put(theObject.getUuid(), theObject);

            ArrayList<ObjectListener> tempListeners = new ArrayList<>(_listeners);
            for (ObjectListener listener : tempListeners) {
                listener.objectAdded(theObject.getUuid());
            }
        }
    }

    private void notifyAndDeleteObject(T theObject) {
        _logger.log(Level.FINER, "notifyDelete(object={0})", theObject);

        T existingObject = _objectMap.get(theObject.getUuid());

        synchronized (_lock) {
            if (existingObject != null) {
                _objectMap.remove(existingObject.getUuid());
            }

            // Listeners are told even when no entry was found, and they run after the removal, so
            // getObject already returns null for this UUID.
            ArrayList<ObjectListener> tempListeners = new ArrayList<>(_listeners);
            for (ObjectListener listener : tempListeners) {
                listener.objectDeleted(theObject.getUuid());
            }
        }
    }
}
