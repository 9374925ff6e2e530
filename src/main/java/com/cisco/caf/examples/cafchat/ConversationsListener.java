package com.cisco.caf.examples.cafchat;

import java.util.UUID;

/**
 * This class represents a "listener" for changes to a set of conversations.
 * 
 */
public interface ConversationsListener {

	/**
	 * Called when a conversation is added.
	 * @param conversationId
	 */
	public void conversationAdded(UUID conversationId);
	
	/**
	 * Called when a conversation is modified.  
	 * @param conversationId
	 */
	public void conversationModified(UUID conversationId);
	
	/**
	 * Called when a conversation is deleted.
	 * @param conversationId
	 */
	public void conversationDeleted(UUID conversationId);
}
