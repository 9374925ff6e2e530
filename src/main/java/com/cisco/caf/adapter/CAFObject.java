package com.cisco.caf.adapter;

import com.cisco.caf.xmcp.Service;

import java.util.UUID;

/**
 *
 * Generic CAF object wrapper that can be passed to {@code GenericAdapter<T>}. 
 *
 */
public class CAFObject {

    private UUID _uuid;
    private boolean local = false;
    /**
     * Transient, so Java serialization keeps only the UUID and the local flag; the service handle
     * has to be set again after deserializing.
     */
    private transient Service _service = null;

    /**
     * Constructor
     */
    public CAFObject() {
        // Each default construction gets a fresh random UUID; GenericAdapter.serviceFound replaces
        // it with the publication's instance UUID.
        _uuid = UUID.randomUUID();
    }

    /**
     * Constructor
     *
     * @param uuid UUID of this object
     */
    public CAFObject(UUID uuid) {
        _uuid = uuid;
    }

    /**
     * Sets the CAF {@code xmcp.Service} object for usage
     *
     * @param service {@code xmcp.Service} object
     */
    public void setService(Service service) {
        _service = service;
    }

    /**
     * Gets the CAF {@code xmcp.Service} object for usage
     *
     * @return {@code xmcp.Service} object
     */
    public Service getService() {
        return _service;
    }

    /**
     *
     * @return UUID of this object
     */
    public UUID getUuid() {
        return _uuid;
    }

    /**
     *
     * @param uuid UUID of this object
     */
    public void setUuid(UUID uuid) {
        _uuid = uuid;
    }

    /**
     * Was this object created locally or on another router
     *
     * @return {@code true} if locally created, {@code false} if remote
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Set whether this object was created locally or on another router
     *
     * @param local {@code true} if locally created, {@code false} if remote
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Translates this object's data to some wire format to be sent across the
     * CAF network.
     *
     * @return data byte array
     */
    public byte[] marshal() {
        // The wire form is the 36-character UUID text in the platform charset. A subclass that
        // overrides this must override unmarshal to match.
        return _uuid.toString().getBytes();
    }

    /**
     * Translates a data byte array into this object's state
     *
     * @param data
     */
    public void unmarshal(byte data[]) {
        // Throws IllegalArgumentException if the bytes do not spell a UUID.
        _uuid = UUID.fromString(new String(data));
    }
}
