package qnext.xml.message;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Streams a message as XML text to a Writer. Elements must be closed in the order they were
 * opened; a mismatched end tag or an element left open at endDocument is a SAXException, so a
 * handler cannot produce unbalanced XML. Write failures of the underlying Writer also surface as
 * SAXException.
 */
final class XmlWriter {

	private final Writer out;

	/**
	 * Names of the elements opened and not yet closed, outermost first.
	 */
	private final ArrayList openElements = new ArrayList();

	XmlWriter(Writer out) {
		this.out = out;
	}

	void startDocument() throws SAXException {
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	/**
	 * Flushes the Writer, so the bytes are complete once this returns.
	 */
	void endDocument() throws SAXException {
		if (!openElements.isEmpty()) {
			throw new SAXException("Unclosed elements at end of document: " + openElements);
		}
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	// start tags

	void startElement(String name) throws SAXException {
		startElement(name, null);
	}

	void startElement(String name, Attributes attrs) throws SAXException {
		writeTag(name, attrs, false);
		openElements.add(name);
	}

	void startTag(String name, Attributes attrs) throws SAXException {
		startElement(name, attrs);
	}

	void writeStartTag(String name) throws SAXException {
		startElement(name, null);
	}

	void writeStartTag(String name, Attributes attrs) throws SAXException {
		startElement(name, attrs);
	}

	void startCollection(String name) throws SAXException {
		startElement(name, null);
	}

	// end tags

	/**
	 * Closes the innermost open element, which must be the one named.
	 */
	void endElement(String name) throws SAXException {
		int last = openElements.size() - 1;
		if (last < 0 || !openElements.get(last).equals(name)) {
			throw new SAXException("End tag " + name + " does not match open elements " + openElements);
		}
		openElements.remove(last);
		write("</" + name + ">");
	}

	void endTag(String name) throws SAXException {
		endElement(name);
	}

	void writeEndTag(String name) throws SAXException {
		endElement(name);
	}

	// whole elements

	/**
	 * Writes an element holding only text, e.g. &lt;UID&gt;5&lt;/UID&gt;.
	 */
	void writeElement(String name, String text) throws SAXException {
		writeTag(name, null, false);
		if (null != text) {
			write(escape(text, false));
		}
		write("</" + name + ">");
	}

	void writeTextElement(String name, String text) throws SAXException {
		writeElement(name, text);
	}

	/**
	 * Writes an empty element carrying only attributes.
	 */
	void writeElement(String name, Attributes attrs) throws SAXException {
		writeTag(name, attrs, true);
	}

	void emptyElement(String name, Attributes attrs) throws SAXException {
		writeTag(name, attrs, true);
	}

	void writeEmptyElement(String name) throws SAXException {
		writeTag(name, null, true);
	}

	private void writeTag(String name, Attributes attrs, boolean empty) throws SAXException {
		if (null == name || 0 == name.length()) {
			throw new SAXException("Invalid element name: " + name);
		}
		StringBuilder tag = new StringBuilder();
		tag.append('<').append(name);
		if (null != attrs) {
			for (int i = 0; i < attrs.getLength(); i++) {
				tag.append(' ').append(attrs.getQName(i)).append("=\"");
				tag.append(escape(attrs.getValue(i), true)).append('"');
			}
		}
		tag.append(empty ? "/>" : ">");
		write(tag.toString());
	}

	/**
	 * Escapes markup characters only; other characters are left to the Writer's encoding. In
	 * attributes, quotes and line breaks are escaped too so the parser reads them back unchanged.
	 */
	private static String escape(String value, boolean attribute) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\n':
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void write(String text) throws SAXException {
		try {
			out.write(text);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
