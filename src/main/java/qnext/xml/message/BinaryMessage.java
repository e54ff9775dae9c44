package qnext.xml.message;

import qnext.xml.redirect.core.Request;

/**
 * Declares methods for serialization (marshaling) communication messages.
 */
public interface BinaryMessage {

	/**
	 * Throws XmlFormatException when source cannot be formatted.
	 */
	byte[] serialize(Request source) throws XmlFormatException;

	CodecType getContext();

}
