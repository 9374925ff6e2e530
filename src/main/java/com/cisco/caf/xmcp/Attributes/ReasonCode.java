package com.cisco.caf.xmcp.Attributes;

/**
 * The following code values are defined for usage in SAF. The error responses 
 * values 400, 401, 413, 431, 435, 436, 438, 471, 472, 473, 
 * 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 500, and 501  are 
 * defined by the XMCP specification. If an error is returned to a 
 * SAF Client during a XMCP-enabled session, the SAF Client is expected to 
 * render the error messages through the User Interface.
 */
public enum ReasonCode {

    /** 
     * The OK reason code is not defined by SAF. This is used to indicate 
     * that the operation succeeded. 
     */
    OK( 0 ),
    /**
     * Codes 1 and 2, like OK, sit below the 400-series values listed above, so they cannot collide
     * with specification codes.
     */
    CLIENT_INTERNAL_FAILURE( 1 ),
    CLIENT_UNKNOWN_XMCP_FWD_FAILURE( 2 ),
    /**
     * The request was malformed. The client should not retry the request 
     * without modification from the previous attempt.
     */
    BAD_REQUEST( 400 ),
    /**
     * Credentials are incorrect or the XMCP request was not authenticated, 
     * although it should have been
     */
    UNAUTHORIZED( 401 ),
    /** 
     * Server is refusing to process a request because the request is 
     * larger than the server is willing or able to process. 
     */
    REQUEST_TOO_LARGE( 413 ),
    /**
     * The server received a STUN packet containing a MESSAGE-INTEGRITY 
     * attribute, but the MESSAGE-INTEGRITY cannot pass authenticate checks
     */
    INTEGRITY_CHECK_FAILURE( 431 ),
    /**
     * A 401 or 438 response was received but it did not contain a NONCE 
     * attribute
     */
    MISSING_NONCE( 435 ),
    /** The username in the USERNAME attribute is not known to the server */
    UNKNOWN_USERNAME( 436 ),
    /**
     * The NONCE used by the client was no longer valid. The client 
     * should retry, using the NONCE provided in the response.
     */
    STALE_NONCE( 438 ),
    /**
     * The client attempted to reuse an expired client handle. The client 
     * should create a new ClientRegister request. 
     */
    BAD_CLIENT_HANDLE( 471 ),
    /** 
     * Requested protocol version is too low.
     */
    VERSION_NUMBER_TOO_LOW( 472 ),
    /** 
     * Invalid or unsupported service and/or subservice.
     */
    UNKNOWN_SERVICE( 473 ),
    /** 
     * ClientUnregister request has been received from the client. 
     * The server is stopping the sending of ServiceNotify messages. The 
     * XMCP Forwarder does not expect more requests from the same client 
     * anymore. 
     */
    UNREGISTERED( 474 ),
    /** 
     * Invalid or undefined filter.
     */
    BAD_FILTER( 475 ),
    /** 
     * Returned if a client sends one of the ServiceUnPublish, ServiceUnSubscribe, ServiceWithdraw 
     * requests but the request carries an unknown SubscriptionID.
     */
    UNKNOWN_SUBSCRIPTION( 476 ),
    /** 
     * The client tried to register twice without first unregistering. 
     */
    ALREADY_REGISTERED( 477 ),
    /** 
     * The protocol version is not supported in this release. 
     */
    UNSUPPORTED_PROTOCOL_VERSION( 478 ),
    /** 
     * The domain is invalid for the identity represented by the 
     * USERNAME in the ClientRegister Request. For example the domain 
     * could correspond to another Global Enterprise domain as the client. 
     */
    UNKNOWN_OR_FORBIDDEN_DOMAIN( 479 ),
    /** 
     * Indicates the Forwarder does not support IP address discovery using DHTs 
     * or does not have a DHT associated with this service. This error message does
     * not impact the Forwarder’s ability to discover services from peer SAF Forwarders.  
     * This error code is only returned during a Subscribe request.
     */
    UNKNOWN_DHT( 480 ),
    /** 
     * Returned if the WriteDHT operation fails.
     */
    PUBLICATION_FAILED( 481 ),
    /** 
     * Server has exceeded DH Write quota.
     */
    QUOTA_EXCEEDED( 482 ),
    /** 
     * Server has blocked writes. There is global quota on aggregate 
     * space usage in the DH.
     */
    WRITE_BLOCKED( 483 ),
    /** 
     * The server has suffered a temporary error
     */
    RESPONDER_ERROR( 500 ),
    /** 
     * The server does not recognize the request code.
     */
    NOT_IMPLEMENTED( 501 ),
    /**
     * An error occurred attempting to create a TCP or SCTP 
     * connection to the target subscription. 
     */
    INVALID_CONNECTION_DETAILS( 1000 ),
    /**
     * The attribute was unknown or was not parsed correctly 
     * and the encompassing message is invalid. 
     */
    INVALID_ATTRIB_RECEIVED( 1001 ),
    /**
     * The magic cookie field was incorrect. 
     */
    INVALID_MAGIC_COOKIE( 1002 ),
    /**
     * The attributes in the received message are too long. 
     */
    INVALID_MESSAGE_LENGTH( 1003 ),
    /**
     * The received message type is unknown. 
     */
    INVALID_MESSAGE_HEADER( 1004 ),
    /**
     * The client must register previous to sending the requested message. 
     */
    CLIENT_NOT_REGISTERED( 1005 );

    /**
     * Compare errors by this number, not the ordinal, e.g. against ErrorAttribute.getErrorCode or
     * ErrorListener's inCode. Every constant has a distinct code.
     */
    private int _code;

    private ReasonCode( int inCode ) {
        this._code = inCode;
    }

    /**
     * There is no reverse lookup from code to constant. Mapping a received int means searching
     * values().
     */
    public int getCode() {
        return this._code;
    }
}
