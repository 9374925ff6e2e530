package com.cisco.caf.examples.cafchat;

import com.cisco.caf.examples.cop.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * This class represents a conversation.  It simply has a UUID
 * as a conversation identifier, a list of TextMessages, and a list of participants.
 * 
 */
public class Conversation {
	// Logger
	private static final Logger _logger = Logger.getLogger(Conversation.class.getCanonicalName()); 
	
	// Conversation identifier
	private UUID _conversationId;
	
	// Array of users in this conversation
	private ArrayList<UUID> _participants = new ArrayList<UUID>();
	
	// Array of messages in this conversation
	private ArrayList<TextMessage> _messages = new ArrayList<TextMessage>();
	/**
	 * Index from message id to message, kept in step with _messages so addTextMessage can drop a
	 * message whose id is already present. It matches by id because TextMessage.equals ignores the
	 * id.
	 */
	private HashMap<UUID,TextMessage> _mesgIdMap = new HashMap<UUID,TextMessage>();
	
	/**
	 * Create an empty conversation.
	 */
	public Conversation() {
		setConversationId(UUID.randomUUID());
	}
	/**
	 * Create an empty conversation with the specified conversation identifier.
	 * @param conversationId
	 */
	public Conversation(UUID conversationId) {
		setConversationId(conversationId);
	}

	/**
	 * Generate an XML string that represents this Conversation object.
	 * @return
	 */
	public String generateXML() {
		_logger.finer("generateXML()");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<Conversation");
		sb.append(" conversationId='").append(getConversationId().toString()).append("'");
		sb.append(" >");
		
		// Append ONLY (my) most recent message, not ALL of them
		if (getMyLastTextMessage() != null) {
			// Only my newest message is written, so a Conversation rebuilt from this XML holds at
			// most one message. The scan runs twice here, once for the test and once for the
			// value.
			sb.append(getMyLastTextMessage().generateXML());
		}
		
		// Duplicates are written as many times as they occur, because addParticipant does not
		// check for them.
		if (!_participants.isEmpty()) {
			for (UUID participant : _participants) {
				// A StAX reader reports this self-closing tag as a start event followed by an end
				// event, which is what parseXML expects.
				sb.append("<Participant userId='").append(participant).append("' />");
			}
		}
		
		sb.append("</Conversation>");
		
		return sb.toString();
	}
	
	/**
	 * Process an XML string that contains a Conversation, and return an
	 * instance of a Conversation object.
	 * @param rdr A StAX XML stream reader that has been set up with the XML
	 *			  string.  This method leaves this XML stream at the end of
	 *			  the Conversation.
	 * @return An instance of a Conversation object.
	 * @throws XMLStreamException
	 */
	public static Conversation parseXML(XMLStreamReader rdr) throws XMLStreamException {
		_logger.finer("parseXML()");
		
		// The reader must be on the <Conversation> start tag. A malformed id makes UUID.fromString
		// throw IllegalArgumentException.
		UUID conversationId = UUID.fromString(Utils.getStringAttribute(rdr, "conversationId"));
		Conversation conversation = new Conversation(conversationId);
		int event;
		
		// Read the messages and participants until we get to end of the Conversation element
		event = Utils.getNextSignificantEvent(rdr);
		// Each branch must leave the reader on its child's end tag, so that the next call returns
		// the following sibling or </Conversation>.
		while (event == XMLEvent.START_ELEMENT) {
			String tag = rdr.getName().getLocalPart();
			if (tag.equals("TextMessage")) {
				// This call also consumes </TextMessage>.
				TextMessage textMessage = TextMessage.parseXML(rdr);
				conversation.addTextMessage(textMessage);
			}
			else if (tag.equals("Participant")) {
				UUID participant = UUID.fromString(Utils.getStringAttribute(rdr, "userId"));
				conversation.addParticipant(participant);
				
				// Participant must be empty. Any child content or text makes this check fail.
				event = Utils.getNextSignificantEvent(rdr);
				if (event != XMLEvent.END_ELEMENT || 
					!rdr.getName().getLocalPart().equals("Participant")) {
					throw new XMLStreamException("Expecting </Participant>");
				}
			}
			else {
				throw new XMLStreamException("Expecting <TextMessage> or <Participant>");
			}
			
			// Get next element
			event = Utils.getNextSignificantEvent(rdr);
		}
		
		// Any event other than a start tag ends the loop, and that event must be </Conversation>.
		if (event != XMLEvent.END_ELEMENT || 
			!rdr.getName().getLocalPart().equals("Conversation")) 
		{
			throw new XMLStreamException("Expecting </Conversation>");
		}
		
		return conversation;
	}
	
	/**
	 * Returns true iff this Conversation object contains this User.
	 * @param userId User identifier
	 * @return True if the conversation contains this user.
	 */
	public boolean containsParticipant(UUID userId) {
		return _participants.contains(userId);
	}
	
	/**
	 * Add this specified User to the conversation.
	 * @param participant
	 */
	public void addParticipant(UUID participant) {
		_logger.log(Level.FINER, "addParticipant(UserId={0})", participant);
		// No duplicate check. Adding the same id twice leaves two entries, and removeParticipant
		// removes only the first.
		_participants.add(participant);
	}
	
	/**
	 * Remove the User from the conversation.  Does nothing if the User isn't
	 * in the conversation.
	 * @param participant
	 */
	public void removeParticipant(UUID participant) {
		_logger.log(Level.FINER, "removeParticipant(UserId={0})", participant);
		_participants.remove(participant);
	}
	
	/**
	 * Add a text message to this conversation, unless a message with the same
	 * identifier is already in it.
	 * @param textMessage
	 * @param isSort Whether to sort the messages afterwards
	 */
	public void addTextMessage(TextMessage textMessage, boolean isSort) {
		_logger.log(Level.FINER, "addTextMessage(textMessage={0} isSort={1})", 
					new Object[]{textMessage, isSort});
					
		// On a duplicate id the copy already held is kept and the new one is dropped. The sort
		// below still runs.
		TextMessage existing = _mesgIdMap.get(textMessage.getMessageId());
		if (existing == null) {
			_messages.add(textMessage);
			_mesgIdMap.put(textMessage.getMessageId(), textMessage);
		}
		
		// Sort the text message list
		if (isSort) {
			// Sorted by timestamp, then by message id (see TextMessage.compareTo).
			// getMyLastTextMessage depends on this order.
			Collections.sort(_messages);
		}
	}
	public void addTextMessage(TextMessage textMessage) {
		_logger.log(Level.FINER, "addTextMessage(textMessage={0})", textMessage);
		addTextMessage(textMessage, true);
	}
	
	/**
	 * Get this conversation's conversation identifier.
	 * @return the conversationId
	 */
	public UUID getConversationId() {
		return _conversationId;
	}
	/**
	 * Set this conversation's conversation identifier.
	 * @param conversationId the conversationId to set
	 */
	public void setConversationId(UUID conversationId) {
		this._conversationId = conversationId;
	}
	/**
	 * @return the participants
	 */
	public List<UUID> getParticipants() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<UUID>(_participants);
	}
	/**
	 * @param participants the participants to set
	 */
	public void setParticipants(List<UUID> participants) {
		this._participants = new ArrayList<UUID>(participants);
	}
	
	/**
	 * Append these participants to the conversation, instead of replacing all the participants. 
	 * @param participants
	 */
	public void appendParticipants(List<UUID> participants) {
		_participants.addAll(participants);
	}
	
	/**
	 * Get the latest message sent by me
	 * @return
	 */
	public TextMessage getMyLastTextMessage() {
		for (int ix=_messages.size()-1; ix >=0; ix--) {
			TextMessage message = _messages.get(ix);
			if (message.getUserId().equals(Users.getInstance().getMyUser().getUserId()))
				return message;
		}
		
		return null;
	}
	
	/**
	 * @return the text message list
	 */
	public List<TextMessage> getMessages() {
		return new ArrayList<TextMessage>(_messages);
	}
	/**
	 * @param messages the messages to set
	 */
	public void setMessages(List<TextMessage> messages) {
		// Both collections are cleared together so the id index never points at messages outside
		// the list. Repeated ids in the argument collapse to their first occurrence.
		_messages.clear();
		_mesgIdMap.clear();
		for (TextMessage message : messages) {
			addTextMessage(message, false);
		}
		
		// A single sort after the bulk add, instead of one sort per message.
		Collections.sort(_messages);
	}
	
	/**
	 * Append these messages to the conversation, instead of replacing all the messages.
	 * @param messages
	 */
	public void appendMessages(List<TextMessage> messages) {
		for (TextMessage message : messages) {
			addTextMessage(message, false);
		}
 	
		Collections.sort(_messages);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Conversation{");
		sb.append("id=").append(getConversationId());
		for (UUID participant : _participants) {
			sb.append(" participant=").append(participant);
		}
		sb.append("}");

		return sb.toString();
	}
}
