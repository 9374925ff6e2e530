package com.cisco.caf.examples.cafchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents the users of every running chat, this process's own user among them.
 * 
 */
public class Users implements Iterable<User> {
	// Logger
	private static final Logger _logger = Logger.getLogger(Users.class.getCanonicalName()); 

	// Singleton
	private static Users _instance = null;
	
	/**
	 * Create or access the singular instance of this class.
	 * @return
	 */
	public static synchronized Users getInstance() {
		if (_instance == null)
			_instance = new Users();
		
		return _instance;
	}
	
	// Array of users, kept in step with the map below
	private ArrayList<User> _users = new ArrayList<User>();
	
	// Maps user uuids to users
	private HashMap<UUID,User> _uuidMap = new HashMap<UUID,User>();

	// Listeners for changes to this list of users
	private ArrayList<UsersListener> _listeners = new ArrayList<UsersListener>();
	
	// The user of this process
	private User _myUser = new User();
	
	/**
	 * Create the list holding only my user.
	 */
	private Users() {
		_users.add(_myUser);
		_uuidMap.put(_myUser.getUserId(), _myUser);
	}
	
	public User getMyUser() {
		return _myUser;
	}
	
	/**
	 * Publish my user, with the conversations, to the other chats.
	 */
	public void modifyMyUser() {
		_logger.log(Level.FINER, "modifyMyUser(user={0})", _myUser);
		CafAdapter.getInstance().publishUser(_myUser);
	}
	
	/**
	 * Generate an XML string for my user only: each process publishes its own user.
	 * @return
	 */
	public String generateXML() {
		return _myUser.generateXML();
	}

	/**
	 * Process an XML stream positioned at a User element, and then notify
	 * all listeners that a user is added or modified.
	 * @param rdr A StAX XML stream reader; left at the end of the User.
	 * @throws XMLStreamException
	 */
	public void parseXML(XMLStreamReader rdr) throws XMLStreamException {
		_logger.finer("parseXML()");
		User user = User.parseXML(rdr);
		if (getUser(user.getUserId()) != null) {
			notifyUserModified(user);
		}
		else {
			notifyUserAdded(user);
		}
	}
	
	/**
	 * Get the specified user, or null for an unknown id.
	 * @param userId
	 */
	public synchronized User getUser(UUID userId) {
		return _uuidMap.get(userId);
	}
	
	/**
	 * Add a user and notify all listeners.
	 * @param user
	 */
	public void notifyUserAdded(User user) {
		_logger.log(Level.FINER, "notifyUserAdded(user={0})", user);
		synchronized(this) {
			_users.add(user);
			_uuidMap.put(user.getUserId(), user);
		}
		for (UsersListener listener : getListeners()) {
			listener.userAdded(user.getUserId());
		}
	}
	
	/**
	 * Replace the user with the same id and notify all listeners.
	 * @param user
	 */
	public void notifyUserModified(User user) {
		_logger.log(Level.FINER, "notifyUserModified(user={0})", user);
		synchronized(this) {
			User existing = _uuidMap.get(user.getUserId());
			if (existing != user) {
				_users.remove(existing);
				_users.add(user);
				_uuidMap.put(user.getUserId(), user);
				if (existing == _myUser)
					_myUser = user;
			}
		}
		for (UsersListener listener : getListeners()) {
			listener.userModified(user.getUserId());
		}
	}
	
	/**
	 * Remove a user and notify all listeners.
	 * @param user
	 */
	public void notifyUserRemoved(User user) {
		_logger.log(Level.FINER, "notifyUserRemoved(user={0})", user);
		synchronized(this) {
			_users.remove(user);
			_uuidMap.remove(user.getUserId());
		}
		for (UsersListener listener : getListeners()) {
			listener.userRemoved(user.getUserId());
		}
	}
	
	/**
	 * Listeners are copied under the lock and called outside it.
	 */
	private ArrayList<UsersListener> getListeners() {
		synchronized(_listeners) {
			return new ArrayList<UsersListener>(_listeners);
		}
	}
	
	public void addUsersListener(UsersListener listener) {
		synchronized(_listeners) {
			_listeners.add(listener);
		}
	}
	
	public void removeUsersListener(UsersListener listener) {
		synchronized(_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Iterates over a copy, so the network thread may change the list meanwhile.
	 */
	@Override
	public synchronized Iterator<User> iterator() {
		return new ArrayList<User>(_users).iterator();
	}
}
