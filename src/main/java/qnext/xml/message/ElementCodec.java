package qnext.xml.message;

import org.w3c.dom.Element;

/**
 * Declares methods to read or write an XML {@link org.w3c.dom.Element} from a parsed document.
 */
public interface ElementCodec {

	/**
	 * Reads values from e; writeElement puts this codec's state into e.
	 */
	void readElement(Element e) throws XmlParseException;

	void writeElement(Element e) throws XmlFormatException;

}
