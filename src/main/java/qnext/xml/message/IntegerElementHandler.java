/*
 * Handles one element whose value is an integer. It reads the value from a DOM element or from
 * streamed text, and writes it either as an attribute or as a text element; the superclass holds
 * the value.
 */
package qnext.xml.message;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

final class IntegerElementHandler extends AbstractMessageElement
{
    public IntegerElementHandler(String[][] tagNames, int firstPrivateTag, int primaryField)
    {
        // When no explicit default is given, Integer.MIN_VALUE is passed as the default value.
        this(tagNames, firstPrivateTag, primaryField, Integer.valueOf(Integer.MIN_VALUE));
    }

    public IntegerElementHandler(String[][] tagNames, int firstPrivateTag, int primaryField, Integer defaultValue)
    {
        super( tagNames, firstPrivateTag, primaryField, defaultValue );
    }

    public void readElement( Element element)
        throws  XmlParseException
    {
        setValue( DomUtils.getIntegerValue( element ) );
    }

    public void writeElement(Element element)
        throws XmlFormatException
    {
        DomUtils.setAttributeValue( element, getElementTagName(), getValue());
    }

    public void writeTo(XmlWriter xmlWriter)
        throws XmlFormatException, SAXException
    {
        // The value is cast to Integer and written as its decimal text, for example 42 becomes
        // "42".
        xmlWriter.writeTextElement( getElementTagName(), ((Integer)getValue()).toString() );
    }


    @Override
    protected void handleText( String text ) throws XmlParseException, SAXException
    {
        setValue( XmlValueCodec.parseInteger( text ) );
    }

}
