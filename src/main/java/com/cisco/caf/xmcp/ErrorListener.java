package com.cisco.caf.xmcp;

/**
 * This interface can be used to register a callback that will be
 * notified when the client fails to send an XMCP message.
 */
public interface ErrorListener {

    /**
     * @param inCode the error code - see ReasonCode enum
     * @param inPhrase description of message that caused the error
     */
    public void errorNotification( int inCode, String inPhrase );
}
