package com.cisco.caf.examples.cop;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utils static helper class.
 * <p>This class defines helper XML parsing routines.</p>
 * @see Unit#generateXML()
 * @see Unit#parseXML(String)
 */
public class Utils {
	/**
	 * Advance to the next significant StAX XML event on this stream.  Significant events are
	 * everything except for text, CDATA, comments, whitespace, and processing instructions.
	 * @param rdr an XMLStreamReader instance representing the current position of the stream,
	 *            to be advanced to the next position.
	 * @return the StAX event ID for the significant XML token at 
	 * the current position of the stream.
	 * @throws javax.xml.stream.XMLStreamException if thrown by the XMLStreamReader instance. 
	 */
	public static int getNextSignificantEvent(XMLStreamReader rdr) throws XMLStreamException {
		// This always advances first, so the current event is never returned even if it is
		// significant. Text, including whitespace between tags, is skipped, while END_ELEMENT and
		// END_DOCUMENT are returned as they are.
		int event = rdr.next();
		while(event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA ||
			  event == XMLStreamReader.COMMENT || event == XMLStreamReader.PROCESSING_INSTRUCTION ||
			  event == XMLStreamReader.SPACE) {
			event = rdr.next();
		}
		return event;
	}
	
	/**
	 * Retrieves the value of the named attribute from the start tag associated with the current stream event.
	 * @param rdr an XMLStreamReader instance representing the current position of the stream.
	 * @param attrName the name of the attribute to retrieve.
	 * @return the value of the named XML start tag attribute, if it exists on the current tag.
	 * @throws javax.xml.stream.XMLStreamException if named attribute does not exist or 
	 *         is empty.
	 */
	public static String getStringAttribute(XMLStreamReader rdr, String attrName) throws XMLStreamException {
		// A null namespace URI matches the attribute by its local name alone. An empty value is
		// treated like a missing one, so x='' fails with the same message as having no x at all.
		String attrVal = rdr.getAttributeValue(null, attrName);
		if(attrVal==null || attrVal.length()==0) {
			throw new XMLStreamException("Required attribute '"+attrName+"' missing");
		}
		return attrVal;
	}
	
	/**
	 * Retrieves the value of the named integer attribute from the start tag associated with the current stream event.
	 * @param rdr an XMLStreamReader instance representing the current position of the stream.
	 * @param attrName the name of the attribute to retrieve.
	 * @return the integer value of the named XML start tag attribute, if it exists on the current tag.
	 * @throws javax.xml.stream.XMLStreamException if named attribute does not exist or 
	 *         is empty.
	 */
	public static Integer getIntegerAttribute(XMLStreamReader rdr, String attrName) throws XMLStreamException  {
		String attrVal = getStringAttribute(rdr, attrName);
		// A value that is not an integer throws NumberFormatException rather than
		// XMLStreamException.
		return Integer.parseInt(attrVal);
	}
	
	/**
	 * Retrieves the value of the named long integer attribute from the start tag associated with the current stream event.
	 * @param rdr an XMLStreamReader instance representing the current position of the stream.
	 * @param attrName the name of the attribute to retrieve.
	 * @return the long value of the named XML start tag attribute, if it exists on the current tag.
	 * @throws javax.xml.stream.XMLStreamException if named attribute does not exist or 
	 *         is empty.
	 */
	public static Long getLongAttribute(XMLStreamReader rdr, String attrName) throws XMLStreamException  {
		String attrVal = getStringAttribute(rdr, attrName);
		return Long.parseLong(attrVal);
	}
	
	/**
	 * Retrieves the value of the named floating-point number attribute from the start tag 
	 *  associated with the current stream event.
	 * @param rdr an XMLStreamReader instance representing the current position of the stream.
	 * @param attrName the name of the attribute to retrieve.
	 * @return the floating-point value of the named XML start tag attribute, if it exists on the current tag.
	 * @throws javax.xml.stream.XMLStreamException if named attribute does not exist or 
	 *         is empty.
	 */
	public static Double getDoubleAttribute(XMLStreamReader rdr, String attrName) throws XMLStreamException {
		String attrVal = getStringAttribute(rdr, attrName);
		// Double.parseDouble accepts forms such as '1.5e3' (1500.0) and 'NaN'. Anything else
		// throws NumberFormatException, not XMLStreamException.
		return Double.parseDouble(attrVal);
	}

	/**
	 * Calculates and returns a String representing the provided String where 
	 * all special characters ('&', '"', "'", '<', '>') are replaced by the 
	 * corresponding entity reference names.  For example, all occurrences of '&'
	 * are replaced by '&amp;'.
	 * @param inStr the input String whose special characters need to be quoted.
	 * @return a String with all special characters replaced by entity reference names.
	 */
	public static String quoteSpecialCharacters(String inStr) {
		// The apostrophe is escaped too, because generateXML places values in single quotes. For
		// example, R&D's becomes R&amp;D&apos;s. A null input throws NullPointerException.
		StringBuilder result = new StringBuilder();
		for(int ix=0; ix<inStr.length(); ++ix) {
			char ch = inStr.charAt(ix);
			switch(ch) {
			case '&':
				result.append("&amp;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&apos;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			default:
				result.append(ch);
				break;
			}
		}
		return result.toString();
	}
	
	/**
	 * Calculates and returns a String representing the provided String where
	 * all occurrences of the entity reference names ('&amp;', '&quot;'. "&apos;",
	 * '&amp;lt;', '&amp;gt;') are replaced by the corresponding special characters. 
	 * Does not correctly handle paired &ldquo; and &rdquo; entity references.
	 *  For example, all occurrences of '&quot;' are replaced by '"'.
	 * @param inStr the input String whose entity references need to be unquoted.
	 * @return a String with all entity references replaced by special characters.
	 */
	public static String unquoteSpecialCharacters(String inStr) {
		// An '&' starts a reference that runs up to and including the next ';'. If no ';' follows,
		// the rest of the string becomes the reference, goes unrecognised and is copied unchanged.
		// For example, 'a&amp;b' gives 'a&b', while 'a&b' stays 'a&b'.
		StringBuilder result = new StringBuilder();
		for(int ix=0; ix<inStr.length(); ++ix) {
			char ch = inStr.charAt(ix);
			switch(ch) {
			case '&':
				StringBuilder entityRef = new StringBuilder();
				entityRef.append('&');
			    do {
			    	++ix;
			    	if(ix>=inStr.length()) {
			    		// Reached end of String without a terminating ';'
			    		break;
			    	}
		    		ch = inStr.charAt(ix);
		    		entityRef.append(ch);
			    } while(ch!=';');

			    // Here ix sits on the ';' or past the end, so the for loop's ++ix resumes just
			    // after the reference.
			    String entityRefStr = entityRef.toString();
				if(entityRefStr.equals("&amp;")) {
					result.append('&');
				}
				else if(entityRefStr.equals("&quot;")) {
					result.append('"');
				}
				else if(entityRefStr.equals("&lt;")) {
					result.append('<');
				}
				else if(entityRefStr.equals("&gt;")) {
					result.append('>');
				}
				else if(entityRefStr.equals("&apos;")) {
					result.append('\'');
				}
				else {
					// Unrecognized entity reference name - just keep as-is
					result.append(entityRefStr);
				}
				break;
			default:
				result.append(ch);
				break;
			}
		}
		return result.toString();
	}
}
