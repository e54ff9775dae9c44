/*
 * Callbacks an element handler implements: three receive SAX parse events in order (start, text,
 * end), and writeTo serializes the element.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

interface SaxElementHandler {

    void writeTo(XmlWriter writer) throws XmlFormatException, SAXException;

    void startElement(ParseEvent evt, Attributes atts) throws XmlParseException, SAXException;

    void handleText(ParseEvent evt, String data) throws XmlParseException, SAXException;

    void endElement(ParseEvent evt) throws XmlParseException, SAXException;
}
