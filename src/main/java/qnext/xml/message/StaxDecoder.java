/*
 * Decodes a message held in a byte array by pulling StAX events and replaying them as
 * SaxMessageHandler calls. decodeMessage starts the handler's document and turns start and end
 * elements into startElement and endElement, with the attributes copied into an AttributesImpl. It
 * passes both CDATA and character text to characters and stops when the document ends. Parser and
 * handler failures both come out as XmlParseException. On success it takes the request from the
 * handler and switches the codec to the protocol version read from the root tag.
 */
package qnext.xml.message;

import com.bea.xml.stream.MXParserFactory;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.Request;
import qnext.logging.ProtocolLogger;

/**
 * Decodes messages with a StAX parser and feeds the events to a SAX message handler.
 */
class StaxDecoder extends MessageXmlCodec
{
    private static void traceXml(String s)
    {
        if (XML_LOGGING_ENABLED)
           ProtocolLogger.getInstance().info(ProtocolLogger.LogCategory.CODEC_XML, s);
    }

    public StaxDecoder(CodecType codecType)
    {
        super(codecType);
    }


    protected XMLInputFactory createXmlInputFactory()
    {
        // The codec's variant picks the parser: "BEA" gives the MXParserFactory, and any other
        // value gives the platform default factory.
        CodecType registry = getContext();
        if("BEA".equals(registry.getVariant()))
        {
            return new MXParserFactory();
        }
        else
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // protocol messages need no DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            return factory;
        }
    }

    @Override
    protected Request decodeMessage(byte[] data) throws XmlParseException
    {
       SaxMessageHandler handler = new SaxMessageHandler(this);

       try {
           // The stream's encoding is given as UTF-8 rather than being detected from the bytes.
           XMLStreamReader xmlStreamReader = createXmlInputFactory().createXMLStreamReader(new ByteArrayInputStream(data), "UTF-8");
           // The pull reader fires no SAX callbacks, so the handler's document start is called by
           // hand; it creates the tag stack that every later handler call needs.
           handler.startDocument();
           // next() runs before the first check, so the loop begins at the first event after
           // START_DOCUMENT and ends when END_DOCUMENT arrives.
           for (int eventType = xmlStreamReader.next(); eventType != XMLStreamConstants.END_DOCUMENT; eventType = xmlStreamReader.next()) {
               switch (eventType) {
                   case XMLStreamConstants.START_ELEMENT:
                   {
                       if (XML_LOGGING_ENABLED)
                       {
                         StringBuilder s = new StringBuilder("--> ");
                         s.append(xmlStreamReader.getLocalName());
                         traceXml(s.toString());
                       }
                       Attributes atts = readAttributes(xmlStreamReader);
                       // The handler compares the QName.toString form with its tag table; for
                       // elements without a namespace, that form is just the local name.
                       handler.startElement(xmlStreamReader.getNamespaceURI(), xmlStreamReader.getLocalName(), xmlStreamReader.getName().toString(), atts);
                       break;
                   }
                   case XMLStreamConstants.END_ELEMENT:
                       handler.endElement(xmlStreamReader.getNamespaceURI(), xmlStreamReader.getLocalName(), xmlStreamReader.getName().toString());
                       if (XML_LOGGING_ENABLED)
                       {
                           StringBuilder s = new StringBuilder("<-- ");
                           s.append(xmlStreamReader.getLocalName());
                           traceXml(s.toString());
                       }
                       break;
                   // CDATA sections are buffered like plain text, so the handler cannot tell the
                   // two apart.
                   case XMLStreamConstants.CDATA:
                       if (XML_LOGGING_ENABLED)
                       {
                           StringBuilder s = new StringBuilder("CDATA :");
                           s.append(xmlStreamReader.getText());
                           traceXml(s.toString());
                       }
                       handler.characters(xmlStreamReader.getTextCharacters(), xmlStreamReader.getTextStart(), xmlStreamReader.getTextLength());
                       break;
                   case XMLStreamConstants.CHARACTERS:
                       if (XML_LOGGING_ENABLED)
                       {
                           StringBuilder s = new StringBuilder("CHARACTERS :");
                           s.append(xmlStreamReader.getTextCharacters()).append(" start=").append(xmlStreamReader.getTextStart()).append(" length=").append(xmlStreamReader.getTextLength());
                           traceXml(s.toString());
                       }
                       // The reader may reuse its character array on the next event; the handler
                       // copies the range into its own buffer before that happens.
                       handler.characters(xmlStreamReader.getTextCharacters(), xmlStreamReader.getTextStart(), xmlStreamReader.getTextLength());
                       break;
                   // Other events, such as comments and processing instructions, are ignored.
                   default:
                       break;
               }
           }
           xmlStreamReader.close();
       }
       catch (XMLStreamException e)
       {
           if (XML_LOGGING_ENABLED)
             ProtocolLogger.getInstance().error(ProtocolLogger.LogCategory.CODEC_XML,e);

           // Both parser and handler failures reach callers as XmlParseException.
           throw new XmlParseException(e);
       }
       catch (SAXException e)
       {
           if (XML_LOGGING_ENABLED)
           ProtocolLogger.getInstance().error(ProtocolLogger.LogCategory.CODEC_XML,e);

           throw new XmlParseException(e);
       }

       // getDecodedMessage throws unless the root closed after a message was built, so the codec
       // is switched only after a complete decode.
       final Request message = handler.getDecodedMessage();
       switchCodec(handler.getProtocolVersion());
       return message;
    }

    /**
     * Copies each attribute's namespace, local name, qualified name, type and value into an
     * Attributes view, because the SAX handler takes one and the pull reader does not provide it.
     */
    private Attributes readAttributes(XMLStreamReader xmlStreamReader)
    {
        AttributesImpl  atts = new AttributesImpl();
        for (int i=0; i < xmlStreamReader.getAttributeCount(); i++)
        {
            if (XML_LOGGING_ENABLED)
            {
                StringBuilder s2 = new StringBuilder("Attribute: ");
                s2.append(xmlStreamReader.getAttributeLocalName(i)).append('=').append(xmlStreamReader.getAttributeValue(i));
                traceXml(s2.toString());
            }
            atts.addAttribute(xmlStreamReader.getAttributeNamespace(i), xmlStreamReader.getAttributeLocalName(i), xmlStreamReader.getAttributeName(i).toString(), xmlStreamReader.getAttributeType(i), xmlStreamReader.getAttributeValue(i));
        }
        return atts;
    }
}
