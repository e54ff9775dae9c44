/*
 * Parses and writes a message that is a single element whose attributes hold all of its values.
 * Only events on the main tag with nothing beneath it are acted on: the start reads the attributes
 * through readAttributes, and the end marks the message filled. Any nested or foreign element, and
 * all text, is only logged as a warning.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Message with only single-element attributes, no body.
 */
abstract class AbstractSimpleMessage extends TransferableBase {

	public AbstractSimpleMessage(String[][] tags, int codecVersion, int mainTagIndex, ProtocolElement target) {
		super(tags, codecVersion, mainTagIndex, target);
	}

	public final void startElement(ParseEvent stack, Attributes attributes) throws XmlParseException, SAXException {
		if (isFilled()) {
			XmlHelper.traceWarningSax("Message is already filled", stack);
		} else if (isMainTag(stack.current())) {
			// Nested elements are logged rather than rejected, so unknown children do not abort
			// parsing.
			if (stack.remaining() == 1) {
				readAttributes(attributes);
			} else {
				XmlHelper.traceWarningSax("Unknown element", stack);
			}
		} else {
			XmlHelper.traceWarningSax("Unknown element", stack);
		}
	}

	public final void handleText(ParseEvent stack, String text) throws XmlParseException, SAXException {
		XmlHelper.traceWarningSax("Unknown data element " + text, stack);
	}

	public final void endElement(ParseEvent stack) throws XmlParseException, SAXException {
		if (isFilled()) {
			XmlHelper.traceWarningSax("Message is already filled", stack);
		} else if (isMainTag(stack.current())) {
			if (stack.remaining() == 1) {
				markFilled(true);
			} else {
				XmlHelper.traceWarningSax("Unknown element", stack);
			}
		} else {
			XmlHelper.traceWarningSax("Unknown element", stack);
		}
	}

	/**
	 * Attributes are gathered first because they are written with the element, which has no
	 * content.
	 */
	public final void writeTo(XmlWriter writer) throws XmlFormatException, SAXException {
		AttributesImpl attrs = new AttributesImpl();
		writeAttributes(attrs);
		writer.writeElement(getMainTag(), attrs);
	}

	/**
	 * Subclasses copy attribute values into the target here. It is called for each main start tag
	 * that arrives while the message is still unfilled.
	 */
	protected abstract void readAttributes(Attributes attrs) throws XmlParseException;

	protected abstract void writeAttributes(AttributesImpl attrs) throws XmlFormatException;

}
