package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.Request;

abstract class AbstractDataElement extends BaseElement {
	private static final String[][] dataAttributes;
	private static final int dataIndex = 0;
	static {
		dataAttributes = new String[][] {{"DATA", "DATA"}};
	}
	/**
	 * @param paramIndex passed on as data index
	 * @param dataElement request to fill or write
	 */
	protected AbstractDataElement (int paramIndex, Request dataElement) {
		// The map holds only the DATA row at position 0. The data index comes from the caller as
		// paramIndex, and the hash index is always 0.
		super(dataAttributes, paramIndex, 0, dataElement);
	}
	@Override
	protected void writeAttributes(AttributesImpl attrs)
			throws XmlFormatException {
		// no attributes
	}
	@Override
	protected void readAttributes(Attributes attrs)
			throws XmlParseException {
		// no attributes
	}
}
