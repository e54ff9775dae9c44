/*
 * Callback contract for SAX-driven parsing: start with attributes, text value and end events per
 * tag, plus createMessage yielding a ProtocolElement.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

public interface ElementHandler
{
	public void handleStart(TagInfo tag, Attributes attr)
		throws XmlParseException, SAXException;

	public void handleValue(TagInfo tag, String value)
		throws XmlParseException, SAXException;

	public void handleEnd(TagInfo tag) throws XmlParseException, SAXException;

	public ProtocolElement createMessage();
}
