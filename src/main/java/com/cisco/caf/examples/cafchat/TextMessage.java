package com.cisco.caf.examples.cafchat;

import com.cisco.caf.examples.cop.Utils;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 *
 * This object represents a text message that is entered into a
 * chat session.  It contains who sent it, the time it was sent,
 * and the message itself.
 * 
 */
public class TextMessage implements Comparable<TextMessage> {
	// Unique identifier for this message
	private UUID _messageId = UUID.randomUUID();
	
	// The user that sent the mesage
	private UUID _userId;
	
	// The time message was sent
	private long _timestamp;
	
	// The actual message
	private String _message;
	
	/**
	 * Create an empty TextMessage object; presumably, one of the set methods
	 * will be used to initialize it.
	 */
	public TextMessage() {
	}
	
	/**
	 * Create a TextMessage object from the specified message, from me and the
	 * current time.
	 * @param message The actual message
	 */
	public TextMessage(String message) {
		// Requires Users to already have my user set.
		setUserId(Users.getInstance().getMyUser().getUserId());
		setTimestamp(System.currentTimeMillis());
		setMessage(message);
	}
	
	/**
	 * Create a TextMessage object from the specified message, from the
	 * specified user, and the current time.
	 * @param userId The id of the user that sent this message
	 * @param message The actual message
	 */
	public TextMessage(UUID userId, String message) {
		setUserId(userId);
		setTimestamp(System.currentTimeMillis());
		setMessage(message);
	}
	
	/**
	 * Create a TextMessage object from the specified message, time, and user.
	 * @param userId Who sent the message
	 * @param timestamp When it was sent
	 * @param message The actual message
	 */
	public TextMessage(UUID userId, long timestamp, String message) {
		setUserId(userId);
		setTimestamp(timestamp);
		setMessage(message);
	}

	/**
	 * Generate an XML string that represents this TextMessage object.
	 * @return
	 */
	public String generateXML() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<TextMessage");
		sb.append(" messageId='"+getMessageId().toString()+"'");
		sb.append(" userId='"+getUserId().toString()+"'");
		sb.append(" time='"+getTimestamp()+"'");
		// Only the message text is quoted, because it sits inside single quotes. The UUIDs and the
		// long need no quoting.
		sb.append(" message='"+Utils.quoteSpecialCharacters(getMessage())+"'");
		sb.append(" />");
		
		return sb.toString();
	}
	
	/**
	 * Process an XML string that contains a TextMessage, and then return an 
	 * instance of a TextMessage object.
	 * 
	 * @param rdr A StAX XML stream reader that has been set up with the XML
	 *			  string.  This method leaves this XML stream at the end of
	 *			  the TextMessage.
	 * @return An instance of a TextMessage object.
	 * @throws XMLStreamException
	 * @throws IllegalArgumentException
	 * @throws NumberFormatException
	 */
	public static TextMessage parseXML(XMLStreamReader rdr) 
			throws NumberFormatException, IllegalArgumentException, XMLStreamException 
	{
		// The default constructor assigns a random id, which is then replaced by the id read from
		// the XML.
		TextMessage textMessage = new TextMessage();
		
		// Read and fill in the message's fields from the attributes of the TextMessage element
		textMessage.setMessageId(UUID.fromString(Utils.getStringAttribute(rdr, "messageId")));
		textMessage.setUserId(UUID.fromString(Utils.getStringAttribute(rdr, "userId")));
		// A non-numeric time raises NumberFormatException, as the throws clause declares.
		textMessage.setTimestamp(Utils.getLongAttribute(rdr, "time"));
		textMessage.setMessage(Utils.unquoteSpecialCharacters(Utils.getStringAttribute(rdr, "message")));
		
		// Now eat the end tag
		int event = Utils.getNextSignificantEvent(rdr);
		// The element must close at once. Any child or text content is rejected.
		if (event != XMLEvent.END_ELEMENT || !rdr.getName().getLocalPart().equals("TextMessage")) {
			throw new XMLStreamException("Expecting </TextMessage>");
		}
		
		return textMessage;		
	}
	
	/**
	 * Retrieve a unique identifier for this message .
	 * @return A unique identifier for this message
	 */
	public UUID getMessageId() {
		return _messageId;
	}
	
	/**
	 * Set the unique identifier for this message.
	 * @param messageId A unique identifier for this message.
	 */
	public void setMessageId(UUID messageId) {
		this._messageId = messageId;
	}
	
	/**
	 * @return the userId
	 */
	public UUID getUserId() {
		return _userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(UUID userId) {
		this._userId = userId;
	}
	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return _timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this._timestamp = timestamp;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return _message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this._message = message;
	}
	
	@Override
	public boolean equals(Object thatObj) {
		if (thatObj == null || !(thatObj instanceof TextMessage)) return false;
		TextMessage that = (TextMessage) thatObj;
		// Ignores message id: two messages with the same sender, time and text are equal even when
		// their ids differ. A null user id or message throws NullPointerException.
		return this._userId.equals(that._userId) && 
			   this._timestamp == that._timestamp &&
			   this._message.equals(that._message);
	}
	
	@Override
	public int hashCode() {
		int result = 23;
		result += _userId.hashCode();
		// The cast keeps only the low 32 bits. hashCode uses the same fields as equals, so equal
		// messages still hash alike.
		result += (int) _timestamp;
		result += _message.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TextMessage{");
		sb.append(" UserId=" + getUserId());
		sb.append(" TimeStamp=" + getTimestamp());
		sb.append(" Message=" + getMessage());
		sb.append("}");

		return sb.toString();
	}

	@Override
	public int compareTo(TextMessage other) {
		// Ties on time are broken by message id, which gives a total, repeatable order. The order
		// is not consistent with equals: equal messages with different ids compare non-zero.
		if (this._timestamp == other._timestamp) {
			return this._messageId.compareTo(other._messageId);
		}
		else {
			// Compares instead of subtracting, because the difference of two longs could overflow
			// an int. For example, 0 and 2^32 would subtract to 0 after the cast.
			return this._timestamp < other._timestamp ? -1 : 1;
		}
	}
}
