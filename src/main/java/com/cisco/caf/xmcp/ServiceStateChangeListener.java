package com.cisco.caf.xmcp;

/**
 * ServiceStateChangeListener is an interface that can be used to hook up a
 * listener to get a function callback when a Service object changes state.
 */
public interface ServiceStateChangeListener {

    /**
     * This function is called when a Service object changes state
     * @param inService the service object whose state changed
     * @param inState the new state of the service object
     */
    public void serviceStateChanged( Service inService, Service.State inState );
}
