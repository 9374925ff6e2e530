package com.cisco.caf.examples.cafchat;

import java.util.UUID;

/**
 * Listener for changes to the list of users.
 */
public interface UsersListener {

	public void userAdded(UUID userId);

	public void userModified(UUID userId);

	public void userRemoved(UUID userId);
}
