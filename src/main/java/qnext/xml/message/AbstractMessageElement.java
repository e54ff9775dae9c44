package qnext.xml.message;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parent class for classes created as listeners of SAX parse of message body
 * Contains no attributes
 */
abstract class AbstractMessageElement extends SimpleObjectMessage {
	/**
	 * @param attrMap
	 * @param dataIndex
	 * @param hashIndex
	 * @param innerMessage
	 */
	protected AbstractMessageElement (String[][] attrMap, int dataIndex, int hashIndex, Serializable innerMessage) {
		super(attrMap, dataIndex, hashIndex, innerMessage);
	}
	public final void handleStart (TagInfo tag, Attributes attrs) throws XmlParseException, SAXException	{
		// A start tag is taken only for the main tag at depth 1, and only before the message is
		// filled. Anything else is traced and parsing continues.
		if (isFilled()) {
			XmlUtil.traceWarningSax("Message is already filled", tag);
		} else if ((! matchesMainTag(tag.getName())) || tag.getDepth() != 1) {
			XmlUtil.traceWarningSax("Unknown element", tag);
		} else {
			handleAttributes(attrs);
		}
	}
	public final void handleValue (TagInfo tag, String value) throws XmlParseException, SAXException  {
		// Text is matched on the tag name alone, with no depth or filled check, so main-tag text
		// at any depth reaches handleText.
		if (matchesMainTag(tag.getName())) {
			handleText(value);
		}
	}
	public final void handleEnd (TagInfo tag) throws XmlParseException, SAXException {
		if (isFilled()) {
			XmlUtil.traceWarningSax("Message is already filled", tag);
		} else if ((! matchesMainTag(tag.getName())) || tag.getDepth() != 1) {
			XmlUtil.traceWarningSax("Unknown element", tag);
		} else {
			// Once filled, every later start or end event is only traced.
			markFilled(true);
		}
	}
	/**
	 * Defined for cases where no attributes expected
	 * @param attrs
	 * @throws XmlParseException
	 * @throws SAXException
	 */
	protected final void handleAttributes (Attributes attrs) throws XmlParseException, SAXException {
			// no attributes
	}
	/**
	 * parse content string, message-specific
	 * @param value
	 * @throws XmlParseException
	 * @throws SAXException
	 */
	protected abstract void handleText (String value) throws XmlParseException, SAXException;
}
