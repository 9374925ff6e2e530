package com.cisco.caf.xmcp;

/**
 * ClientStateChangeListener is an interface that can be used to hook up a
 * listener to get a function callback when a Client object changes state.
 */
public interface ClientStateChangeListener {

    /**
     * This function is called when a Client object changes state
     * @param inClient the client object whose state has changed
     * @param inState the new state of the object
     */
    public void clientStateChanged( Client inClient, Client.State inState );
}
