package com.cisco.caf.examples.cafchat;

import com.cisco.caf.examples.cop.Utils;

import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * This object represents a connected user.
 * 
 */
public class User {
	// Logger
	private static final Logger _logger = Logger.getLogger(User.class.getCanonicalName()); 
	
	// Fields of the User
	private String _userName;
	private UUID _userId;
	
	/**
	 * Random id and an empty name, so equals and hashCode do not hit a null name.
	 */
	public User() {
		setUserId(UUID.randomUUID());
		setUserName("");
	}

	/**
	 * Construct a new user of the chat app.  A random UUID identifier
	 * is automatically chosen.
	 * 
	 * @param userName The user name of the user.
	 */
	public User(String userName) {
		// Passing a null name here leaves _userName null, and equals and hashCode then throw.
		this.setUserName(userName);
		this.setUserId(UUID.randomUUID());
	}
	
	/**
	 * Construct a new user.
	 * @param userId The unique identifier for the user.
	 */
	public User(UUID userId) {
		this.setUserId(userId);
		this.setUserName("");
	}
	
	/**
	 * Construct a new user of the chat app with a specified unique
	 * identifier.
	 * @param userName The user name
	 * @param userId A unique identifier.
	 */
	public User(String userName, UUID userId) {
		this.setUserId(userId);
		this.setUserName(userName);
	}
	
	/**
	 * Generate an XML string that represents this User object.
	 * @return
	 */
	public String generateXML() {
		_logger.finer("generateXML(user=" + this + ")");
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<User");
		// The name is quoted because it sits inside single quotes. The UUID needs no quoting.
		sb.append(" userName='"+Utils.quoteSpecialCharacters(getUserName())+"'");
		sb.append(" userId='"+getUserId().toString()+"'");
		sb.append("/>");
		
		return sb.toString();
	}
	
	/**
	 * Process an XML string that contains a User object, and then return an 
	 * instance of a User object.
	 * 
	 * @param rdr A StAX XML stream reader that has been set up with the XML
	 *			  string.  This method leaves this XML stream at the end of
	 *			  the User object.
	 * @return An instance of a User object.
	 * @throws XMLStreamException
	 * @throws IllegalArgumentException
	 */
	public static User parseXML(XMLStreamReader rdr) throws XMLStreamException, IllegalArgumentException {
		_logger.finer("parseXML()");

		String userName = Utils.unquoteSpecialCharacters(Utils.getStringAttribute(rdr, "userName"));
		UUID userId = UUID.fromString(Utils.getStringAttribute(rdr, "userId"));
		User user = new User(userName, userId);
		int event;
		
		// It must now eat the end tag
		event = Utils.getNextSignificantEvent(rdr);
		// A StAX reader reports the self-closing <User/> as a start event followed by this end
		// event.
		if (event != XMLEvent.END_ELEMENT || !rdr.getName().getLocalPart().equals("User")) {
			throw new XMLStreamException("Expecting </User>");
		}

		return user;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("User{");
		sb.append("userName=" + getUserName());
		sb.append(" userId=" + getUserId());
		sb.append("}");

		return sb.toString();
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return _userName;
	}
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this._userName = userName;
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
	
	@Override
	public boolean equals(Object thatObj) {
		if (thatObj == null || !(thatObj instanceof User)) return false;
		User that = (User) thatObj;
		// Both fields must match, so the same id with a different name is a different User.
		return 	this._userName.equals(that._userName) &&
				this._userId.equals(that._userId);
	}
	
	@Override
	public int hashCode() {
		int result = 31;
		// A plain sum of the two hashes, consistent with equals because it uses the same fields.
		result += _userName.hashCode();
		result += _userId.hashCode();
		
		return result;
	}
}
