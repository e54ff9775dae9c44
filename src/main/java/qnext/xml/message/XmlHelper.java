/*
 * Static forwarders onto the XmlUtil methods: each attribute getter returns what the matching
 * XmlUtil getter returns and throws the same XmlParseException, and logEvent passes its message
 * and event to traceWarningSax.
 */
package qnext.xml.message;

import java.util.Date;

import org.xml.sax.Attributes;

/**
 * XmlUtil under the name most handlers use, with the accessor names they call.
 */
final class XmlHelper extends XmlUtil {

	/**
	 * Only the static members are meant for use, so no instance can be made.
	 */
	private XmlHelper() {
	}

	static Integer getNumberAttribute(Attributes attrs, String attrTag) throws XmlParseException {
		return getInteger(attrs, attrTag);
	}

	static String getStringAttribute(Attributes attrs, String attrTag) throws XmlParseException {
		return getAttribute(attrs, attrTag);
	}

	static String getString(Attributes attrs, String attrTag) throws XmlParseException {
		return getAttribute(attrs, attrTag);
	}

	static Boolean getBooleanAttribute(Attributes attrs, String attrTag) throws XmlParseException {
		return getBoolean(attrs, attrTag);
	}

	static Date getDateAttribute(Attributes attrs, String attrTag) throws XmlParseException {
		return getDate(attrs, attrTag);
	}

	static void logEvent(String message, ParseEvent event) {
		traceWarningSax(message, event);
	}
}
