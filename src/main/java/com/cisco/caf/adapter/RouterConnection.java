/*
 * Connection settings and service IDs that GenericAdapter.init reads once to log in to a router
 * and choose its service.
 */
package com.cisco.caf.adapter;

/**
 *
 * Router connection specific data
 * 
 */
public interface RouterConnection {

    public String getClientLabel();

    public String getForwarderAddr();

    public int getPort();

    public String getUsername();

    public String getPassword();

    public String getLocalAddr();

    public int getServiceID();

    public int getSubServiceID();

}
