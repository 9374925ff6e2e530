/*
 * Pairs an EventType with an optional XMCP message, so code can pass along what happened and, for
 * events tied to a message, the message involved.
 */
package com.cisco.caf.xmcp;

import com.cisco.caf.xmcp.Message.Message;

public class Event {

    private EventType _eventType;
    /**
     * Stays null unless the two-argument constructor is used, so callers of getMessage must allow
     * for null.
     */
    private Message message;

    @Override
    public String toString() {
        if( this.message != null ) {
            return "Event: " + this._eventType + " Message: " + this.message.getMessageType();
        } else {
            return "Event: " + this._eventType;
        }
    }

    public Event() {
        // The no-argument form marks the event as Unknown and carries no message.
        this._eventType = EventType.Unknown;
    }

    public Event( EventType inEventType ) {
        this._eventType = inEventType;
    }

    public Event( EventType inEventType, Message inMessage ) {
        this._eventType = inEventType;
        this.message = inMessage;
    }

    public EventType getType() {
        return this._eventType;
    }

    public Message getMessage() {
        return this.message;
    }
}
