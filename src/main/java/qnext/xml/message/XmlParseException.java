/*
 * CodecException subtype that the parsers throw when XML content breaks their expected structure;
 * all three constructors only forward to CodecException.
 */
package qnext.xml.message;

@SuppressWarnings("serial")
public class XmlParseException extends CodecException {

    public XmlParseException(final String message) {
        super(message);
    }

    public XmlParseException(final Throwable cause) {
        super(cause);
    }
    
    public XmlParseException(final String message, Throwable cause) {
        super(message, cause);
    }
}
