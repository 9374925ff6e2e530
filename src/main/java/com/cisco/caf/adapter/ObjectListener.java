/*
 * Callbacks an adapter fires with just the affected object's UUID.
 */
package com.cisco.caf.adapter;

import java.util.UUID;

/**
 * Listener for object transactions
 */
public interface ObjectListener {

    public void objectAdded(UUID objectId);

    public void objectModified(UUID objectId);

    public void objectDeleted(UUID objectId);

}
