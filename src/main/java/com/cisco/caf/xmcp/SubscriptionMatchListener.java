package com.cisco.caf.xmcp;

/**
 * SubscriptionMatchListener is an interface that can be used to hook up a
 * listener to get a function callback when a subscription has found a matching
 * published service.
 */
public interface SubscriptionMatchListener {

    /**
     * This function is called when a matching publisher has been found for a
     * particular subscription.
     * @param inService the service object that represents the subscription
     * @param inMatch the service object that represents the matching publisher
     */
    public void serviceFound( Service inService, Service inMatch );

    /**
     * This function is called when a matching publisher has gone away for 
     * a particular subscription.
     * @param inService the service object that represents the subscription
     * @param inMatch the service object that represents the matching publisher
     */
    public void serviceLost( Service inService, Service inMatch );
}
