/*
 * Handles one element whose value is a string. DOM reads take the element's text content and
 * streamed reads store the text unchanged. Writes produce either an attribute or a text element,
 * and the superclass holds the value.
 */
package qnext.xml.message;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

final class StringElementHandler extends AbstractMessageElement
{
    public StringElementHandler(String[][] tagNames, int firstPrivateTag, int primaryField)
    {
        this(tagNames, firstPrivateTag, primaryField, "");
    }

    public StringElementHandler(String[][] tagNames, int firstPrivateTag, int primaryField, String defaultValue)
    {
        super( tagNames, firstPrivateTag, primaryField, defaultValue );
    }

    public void readElement( Element element)
        throws  XmlParseException
    {
        setValue( DomUtils.getTextContent( element ) );
    }

    public void writeElement(Element element)
            throws XmlFormatException
    {
        DomUtils.setAttributeValue( element, getElementTagName(), getValue());
    }

    public void writeTo(XmlWriter xmlWriter)
            throws XmlFormatException, SAXException
    {
        // The stored value is cast to String, so only String values can be written through this
        // method.
        xmlWriter.writeTextElement( getElementTagName(), (String)getValue() );
    }

    @Override
    protected void handleText( String text ) throws XmlParseException, SAXException
    {
        // Streamed text is stored exactly as given, without trimming or conversion.
        setValue( text );
    }

}
