package qnext.xml.message;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import qnext.xml.redirect.core.util.CollectionConverter;
import qnext.logging.ProtocolLogger;

/**
 * Utility class for common functions used in XML parsing and formatting:
 * parsing XML, reading and writing typed attributes and writing collections
 */
class XmlUtil {
	/**
	 * @return SAX parser that does not resolve external entities
	 */
	private static SAXParser createParser () throws XmlParseException {
		SAXParser parser;
		SAXParserFactory parserFactory;
		// Builds a fresh factory and parser on every call, so no parser state carries over from
		// one parse to the next.
		parserFactory = SAXParserFactory.newInstance ();
		try {
			// Both features are switched off before the parser is created, so external general and
			// parameter entities are not loaded. A factory that does not recognise or support
			// either feature throws here, and the parse is refused with XmlParseException rather
			// than run with the default setting.
			parserFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			parser = parserFactory.newSAXParser ();
		} catch (ParserConfigurationException e) {
			throw new XmlParseException (e);
		} catch (SAXException e) {
			throw new XmlParseException (e);
		}
		return parser;
	}
	/**
	 * Parses XML from a reader
	 * @param reader - XML source
	 * @param rootHandler - message-specific SAX handler
	 */
	private static void parse (Reader reader, DefaultHandler rootHandler) throws XmlParseException {
		SAXParser parser = createParser ();
		try {
			// I/O failures and SAX errors, including a SAXException thrown from the handler, all
			// reach the caller as XmlParseException.
			parser.parse (new InputSource(reader), rootHandler);
		} catch (IOException e) {
			throw new XmlParseException(e);
		} catch (SAXException e) {
			throw new XmlParseException(e);
		}
	}

	/**
	 * 
	 * @param bytes - UTF-8 encoded bytes
	 * @param rootHandler - message-specific SAX handler
	 */
	public static void parseBytes (byte[] bytes, DefaultHandler rootHandler) throws XmlParseException {
		// The bytes are decoded as UTF-8 before the parser sees them. Because the parser is given
		// characters, an encoding named in the XML declaration has no effect.
		parse (CollectionConverter.newReader(bytes, "UTF-8"), rootHandler);
	}
	/**
	 * 
	 * @param xmlString - xml text
	 * @param rootHandler - message-specific SAX handler
	 */
	public static void parseString (String xmlString, DefaultHandler rootHandler) throws XmlParseException {
		parse (CollectionConverter.stringReader(xmlString), rootHandler);
	}
	/**
	 * 
	 * @param f - UTF-8 encoded XML file
	 * @param rootHandler - message-specific SAX handler
	 */
	public static void parseFile (File f, DefaultHandler rootHandler) throws XmlParseException {
		// As in parseBytes, the file is always read as UTF-8, whatever its XML declaration says.
		parse (CollectionConverter.fileReader(f, "UTF-8"), rootHandler);
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @param defaultValue -  can be null
	 * @return attribute string as provided by attrTag or defaultValue if not found
	 */
	public static String getAttributeOrDefault (Attributes attrs, String attrTag, String defaultValue) {
		String result;
		// A null tag fails here with a named message instead of inside attrs.getValue.
		if (null == attrTag) {
			throw new NullPointerException ("attribite tag");
		}
		result = attrs.getValue (attrTag);
		// Only a missing attribute falls back to the default. An attribute that is present but
		// empty returns the empty string.
		if (null == result) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute string or null if not found
	 */
	public static String getAttribute (Attributes attrs, String attrTag) throws XmlParseException {
		return getAttributeOrDefault (attrs, attrTag, null);
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute as Integer or null if not found
	 */
	public static Integer getInteger (Attributes attrs, String attrTag) throws XmlParseException {
		String value = getAttribute(attrs, attrTag);
		// An attribute that is present is always handed to the converter, even when its text is
		// empty. Only a missing attribute gives null.
		if (null != value) {
			return CollectionConverter.parseInteger(value);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @param defaultValue default value if attribute not found in attrs
	 * @return attribute as Integer. If no attribute with given tag,
	 * return defaultValue
	 */
	public static Integer getInteger (Attributes attrs, String attrTag, int defaultValue) throws XmlParseException {
		// A missing attribute reaches parseIntOrDefault as null.
		return CollectionConverter.parseIntOrDefault(getAttribute(attrs, attrTag), defaultValue);
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute as Boolean or null if not found
	 */
	public static Boolean getBoolean (Attributes attrs, String attrTag) throws XmlParseException 	{
		String value = getAttribute (attrs, attrTag);
		if (null != value) {
			return CollectionConverter.parseBoolean(value);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute as binary-decoded byte array or null if not found
	 */
	public static byte[] getBinary (Attributes attrs, String attrTag) throws XmlParseException 	{
		String encoded = getAttribute(attrs, attrTag);
		if (null != encoded) {
			return CollectionConverter.decodeBase64(encoded);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute decoded to a byte array or null if not found
	 */
	public static byte[] getEncoded (Attributes attrs, String attrTag) throws XmlParseException 	{
		String encoded = getAttribute(attrs, attrTag);
		if (null != encoded) {
			return CollectionConverter.decodeBase64(encoded);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param attrs current attributes
	 * @param attrTag - name to get value from
	 * @return attribute as Date or null if not found
	 */
	public static Date getDate (Attributes attrs, String attrTag) throws XmlParseException 	{
		String value = getAttribute(attrs, attrTag);
		if (null != value) {
			return CollectionConverter.parseDate(value);
		} else {
			return null;
		}
	}

	// writing attributes
	// empty uri, local name and qualified name are the same
	// SAX Data type: CDATA

	/**
	 * 
	 * @param attrs attributes to add to
	 * @param tag attribute name
	 * @param value attribute value, skipped if null
	 */
	static void addAttribute (AttributesImpl attrs, String tag, Object value) {
		String valueStr;
		// A null value adds nothing, so unset fields are left out of the element and read back as
		// null.
		if (null != value) {
			valueStr = value.toString();
			attrs.addAttribute("", tag, tag, "CDATA", valueStr);
		}
	}

	/**
	 * write as attribute with special encoding:
	 * @param attrs attributes to add to
	 * @param attrTag name for encoded string
	 * @param attrValue byte array to be converted to string
	 */
	public static void addEncodedAttribute (AttributesImpl attrs, String attrTag, byte[] attrValue) {
		String valueStr;
		// A null array writes no attribute. An empty array is still formatted and written.
		if (null != attrValue) {
			valueStr = CollectionConverter.encodeBase64(attrValue);
			addAttribute (attrs, attrTag, valueStr);
		}
	}

	/**
	 * write as binary-encoded attribute:
	 * @param attrs attributes to add to
	 * @param attrTag name for encoded string
	 * @param attrValue byte array to be converted to string
	 */
	public static void addBinaryAttribute (AttributesImpl attrs, String attrTag, byte[] attrValue ) {
		String valueStr;
		if (null != attrValue) {
			valueStr = CollectionConverter.encodeBase64(attrValue);
			addAttribute (attrs, attrTag, valueStr);
		}
	}

	/**
	 * write as regular attribute with specific name:
	 * @param attrs attributes to add to
	 * @param attrTag attribute name
	 * @param attrValue string as is
	 */
	public static void addStringAttribute (AttributesImpl attrs, String attrTag, String attrValue) {
		addAttribute(attrs, attrTag, attrValue);
	}

	/**
	 * write as regular attribute with specific name:
	 * @param attrs attributes to add to
	 * @param attrTag attribute name
	 * @param attrValue boolean to convert to string
	 */
	public static void addBooleanAttribute (AttributesImpl attrs, String attrTag, Boolean attrValue) {
		addAttribute (attrs, attrTag, attrValue);
	}

	/**
	 * write as regular attribute with specific name:
	 * @param attrs attributes to add to
	 * @param attrTag attribute name
	 * @param attrValue Integer value to convert to string
	 */
	public static void addIntegerAttribute (AttributesImpl attrs, String attrTag, Integer attrValue) {
		addAttribute (attrs, attrTag, attrValue);
	}

	/**
	 * write as regular attribute with specific name:
	 * @param attrs attributes to add to
	 * @param attrTag attribute name
	 * @param attrValue Date object to format to string
	 */
	public static void addDateAttribute (AttributesImpl attrs, String attrTag, Date attrValue) {
		String valueStr;
		if (null != attrValue) {
			valueStr = CollectionConverter.formatDate(attrValue);
			addAttribute (attrs, attrTag, valueStr); 
		}
	}

	/**
	 * Writes collection element with one child element per non-null item
	 * @param writer current
	 * @param collectionTag root element of the collection
	 * @param itemTag element for each item, text given by toString()
	 * @param collection items, nothing written if null
	 */
	private static void writeCollectionImpl (XmlWriter writer, String collectionTag, String itemTag, Collection collection) throws SAXException {
		String itemString;
		// A null collection writes nothing at all, while an empty one still writes the empty
		// collection element. Null items are skipped, so [a, null, b] gives two item elements.
		if (null != collection) {
			writer.startElement(collectionTag);
			for (Object item: collection) {
				if (null != item) {
					itemString = item.toString();
					writer.writeElement(itemTag, itemString);
				}
			} 
			writer.endElement(collectionTag);
		}		
	}

	/**
	 * Write collection as sub-message
	 */
	static void writeCollection (XmlWriter writer, String collectionTag, String itemTag, Collection collection) throws SAXException {
		writeCollectionImpl (writer, collectionTag, itemTag, collection);
	}

	/**
	 * Write collection in body of a message
	 */
	static void writeCollectionItems (XmlWriter writer, String collectionTag, String itemTag, Collection collection) throws SAXException {
		writeCollectionImpl (writer, collectionTag, itemTag, collection);
	}

	/**
	 * trace parse warning
	 * @param message
	 */
	static void traceSax (String message) {
		traceWarningSax (message, (ParseEvent)null);
	}

	/**
	 * trace parse warning
	 * @param message
	 * @param event current element, can be null
	 */
	static void traceWarningSax (String message, ParseEvent event) {
		// The exception is only created when the category is enabled. It is logged, never thrown,
		// so parsing goes on.
		if (ProtocolLogger.LogCategory.HANDLER_SAX.isEnabled()) {
			String text = "SAX: " + message;
			if (null != event) {
				text += " stack:" + event;
			}
			SAXException e = new SAXException (text);
			ProtocolLogger.getInstance().warn(ProtocolLogger.LogCategory.HANDLER_SAX, e);
		}
	}

}
