/*
 * Lists the kinds of Event, from protocol responses and notices to connection states and local
 * actions such as Publish, Subscribe and KeepAlive.
 */
package com.cisco.caf.xmcp;

public enum EventType {

    Unknown,
    TOT,
    Request,
    Error,
    Shutdown,
    ClientRegisterResponse,
    ClientUnregisterResponse,
    ServicePublishResponse,
    ServiceUnPublishResponse,
    ServiceSubscribeResponse,
    ServiceUnSubscribeResponse,
    ServiceNotify,
    ServicePublishRevoke,
    ClientRegisterRevoke,
    ServiceWithdraw,
    UpdateServices,
    ConnectionLost,
    Connected,
    Publish,
    Subscribe,
    UnPublish,
    UnSubscribe,
    KeepAlive
}
