package com.cisco.caf.examples.cafchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents a collection of conversations.
 * 
 */
public class Conversations {
	// Logger
	private static final Logger _logger = Logger.getLogger(Conversations.class.getCanonicalName()); 

	// Singleton
	private static Conversations _instance = null;
	
	/**
	 * Create or access the singular instance of this class.
	 * @return
	 */
	public static Conversations getInstance() {
		// Created on the first call. Every later call returns that same instance.
		if (_instance == null)
			_instance = new Conversations();
		
		return _instance;
	}
	
	// Array of conversations
	private ArrayList<Conversation> _conversations = new ArrayList<Conversation>();
	
	// Maps conversation uuids to conversations
	private HashMap<UUID,Conversation>	_uuidMap = new HashMap<UUID,Conversation>();

	// Listeners for changes to this list of conversations
	private ArrayList<ConversationsListener> _listeners = new ArrayList<ConversationsListener>();
	
	/**
	 * Create an empty set of conversations.
	 */
	private Conversations() {
	}
	
	/**
	 * Generate an XML string that represents this Conversations object.
	 * @return
	 */
	public String generateXML() {
		_logger.finer("generateXML()");
		
		StringBuilder sb = new StringBuilder();
		for (Conversation conversation : _conversations) {
			// Conversations are joined with no enclosing element. Each one carries only my last
			// message.
			sb.append(conversation.generateXML());
		}
		return sb.toString();
	}

	/**
	 * Process an XML string that contains a Conversation object, and then notify
	 * all listeners that a conversation is added or modified.
	 * 
	 * @param rdr A StAX XML stream reader that has been set up with the XML
	 *			  string.  This method leaves this XML stream at the end of
	 *			  the Conversation.
	 * @throws XMLStreamException
	 */
	public void parseXML(XMLStreamReader rdr) throws XMLStreamException
	{
		_logger.finer("parseXML()");
		Conversation conversation = Conversation.parseXML(rdr);
		// New or existing is decided by conversation id, not by object identity.
		if (containsConversation(conversation)) {
			// Messages are merged with the stored copy inside notifyConversationModified.
			notifyConversationModified(conversation);
		}
		else {
			notifyConversationAdded(conversation);
		}
	}
	
	/**
	 * If this conversation is in this list of conversations, return true,
	 * otherwise, return false.  Determines if it is an existing conversation
	 * by comparing the UUID's of the currently existing conversations.
	 * @param conversation
	 * @return
	 */
	public boolean containsConversation(Conversation conversation) {
		// A lookup by id, so a different object with the same id counts as contained.
		return _uuidMap.get(conversation.getConversationId()) != null;
	}

	/**
	 * Add a conversation to the list of conversations.  Does not do anything to inform
	 * the rest of the system (like the networking code) that this conversation is created.
	 * @param conversation
	 */
	public void addConversation(Conversation conversation) {
		_logger.log(Level.FINER, "addConversation(conversation={0})", conversation);
		
		// A null or an already-known id throws IllegalArgumentException, so the list and the map
		// never hold two entries for one id.
		if (conversation == null || _uuidMap.get(conversation.getConversationId()) != null) 
			throw new IllegalArgumentException("Conversation "+conversation+" already exists");
		_conversations.add(conversation);
		_uuidMap.put(conversation.getConversationId(), conversation);
		
		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().modifyMyUser();
	}
	/**
	 * Add a conversation to the list of conversations.  Notify all listeners that a new
	 * conversation was added.
	 * @param conversation
	 */
	public void notifyConversationAdded(Conversation conversation) {
		_logger.log(Level.FINER, "notifyConversationAdded(conversation={0})", conversation);
		
		// No duplicate check here. Callers must know the id is new, as parseXML does by checking
		// containsConversation first.
		_conversations.add(conversation);
		_uuidMap.put(conversation.getConversationId(), conversation);
		
		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().notifyUserModified(Users.getInstance().getMyUser());
		
		// Notify all listeners that a new conversation is added
		ArrayList<ConversationsListener> tempListeners = null;
		// Listeners are copied under the lock and called outside it. A listener can then add or
		// remove listeners during the callback without disturbing this loop.
		synchronized(_listeners) {
			tempListeners = new ArrayList<ConversationsListener>(_listeners);
		}
		for (ConversationsListener listener : tempListeners) {
			listener.conversationAdded(conversation.getConversationId());
		}
	}

	/**
	 * Delete a conversation in the list of conversations.  Does not do anything to inform
	 * the rest of the system (like the networking code) that this conversation is deleted.
	 * @param conversation
	 */
	public void removeConversation(Conversation conversation) {
		_logger.log(Level.FINER, "removeConversation(conversation={0})", conversation);
		
		if (conversation == null || _uuidMap.get(conversation.getConversationId()) == null) 
			throw new IllegalArgumentException("Conversation "+conversation+" doesn't exist");
		// The list removes by equals, and Conversation does not override it, so this matches the
		// same object. The map below removes by id.
		_conversations.remove(conversation);
		_uuidMap.remove(conversation.getConversationId());
		
		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().modifyMyUser();
	}
	/**
	 * Delete a conversation in the list of conversations.  Notify all listeners that this
	 * conversation was deleted.
	 * @param conversation
	 */
	public void notifyConversationDeleted(Conversation conversation) {
		_logger.log(Level.FINER, "notifyConversationDeleted(conversation={0})", conversation);
		
		// No existence check. An unknown conversation is simply not found in either collection.
		_conversations.remove(conversation);
		_uuidMap.remove(conversation.getConversationId());

		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().notifyUserModified(Users.getInstance().getMyUser());

		// Notify all listeners that a conversation is deleted
		ArrayList<ConversationsListener> tempListeners = null;
		synchronized(_listeners) {
			tempListeners = new ArrayList<ConversationsListener>(_listeners);
		}
		for (ConversationsListener listener : tempListeners) {
			listener.conversationDeleted(conversation.getConversationId());
		}
	}

	/**
	 * Modify an existing conversation in the list of conversations.  Does not do anything to inform
	 * the rest of the system (like the networking code) that this conversation has been modified.
	 * @param conversation
	 */
	public void modifyConversation(Conversation conversation) {
		_logger.log(Level.FINER, "modifyConversation(conversation={0})", conversation);

		// A null argument throws here instead of at the id lookup.
		if (conversation == null) throw new IllegalArgumentException("Null argument");
		
		// Retrieve the current text messages
		Conversation existing = _uuidMap.get(conversation.getConversationId());
		if (existing == null) 
			throw new IllegalArgumentException("Conversation "+conversation+" doesn't exist");
		// Merge: the incoming object first takes the stored messages, then appends its own.
		// Example: stored m1,m2 and incoming m2',m3 give m1,m2,m3; on a shared id the stored m2
		// wins.
		List<TextMessage> existingMessages = existing.getMessages();
		List<TextMessage> newMessages = conversation.getMessages();
		conversation.setMessages(existingMessages);
		conversation.appendMessages(newMessages);
		
		// Update the conversation
		_conversations.remove(existing);
		_uuidMap.remove(existing.getConversationId());
		_conversations.add(conversation);
		_uuidMap.put(conversation.getConversationId(), conversation);
		
		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().modifyMyUser();
		
	}
	/**
	 * Modify an existing conversation in the list of conversations.  Notify all listeners
	 * that the conversation was modified.
	 * @param conversation
	 */
	public void notifyConversationModified(Conversation conversation) {
		_logger.log(Level.FINER, "notifyConversationModified(conversation={0})", conversation);
		
		// Retrieve the current text messages
		Conversation existing = _uuidMap.get(conversation.getConversationId());
		if (existing == null) 
			throw new IllegalArgumentException("Conversation "+conversation+" doesn't exist");
		List<TextMessage> existingMessages = existing.getMessages();
		List<TextMessage> newMessages = conversation.getMessages();
		conversation.setMessages(existingMessages);
		conversation.appendMessages(newMessages);
		
		// Replace the existing conversation with the new version
		_conversations.remove(existing);
		_uuidMap.remove(existing.getConversationId());
		_conversations.add(conversation);
		_uuidMap.put(conversation.getConversationId(), conversation);
		
		// If this conversation contains me, I have to change myself
		if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId()))
			Users.getInstance().notifyUserModified(Users.getInstance().getMyUser());
		
		// Notify all listeners that a conversation is modified
		ArrayList<ConversationsListener> tempListeners = null;
		synchronized(_listeners) {
			tempListeners = new ArrayList<ConversationsListener>(_listeners);
		}
		for (ConversationsListener listener : tempListeners) {
			listener.conversationModified(conversation.getConversationId());
		}
	}
	
	/**
	 * Get the specified conversation.
	 * @param conversationId
	 */
	public Conversation getConversation(UUID conversationId) {
		// Returns null for an unknown id.
		return _uuidMap.get(conversationId);
	}
	
	/**
	 * Add a listener.
	 * @param listener
	 */
	public void addConversationsListener(ConversationsListener listener) {
		synchronized(_listeners) {
			_listeners.add(listener);
		}
	}
	/**
	 * Remove an existing listener.
	 * @param listener
	 */
	public void removeConversationsListener(ConversationsListener listener) {
		synchronized(_listeners) {
			_listeners.remove(listener);
		}
	}
}
