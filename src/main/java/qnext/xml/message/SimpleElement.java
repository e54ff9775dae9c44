/*
 * Keeps a single Serializable value for an element that has text but no attributes or children,
 * with parseValue in each subclass turning the text into the value. During parsing, startElement
 * only warns about a repeated or unexpected tag, handleText replaces the value with each text
 * chunk under the main tag, and endElement marks the element filled when the main tag closes at
 * depth 1. writeTo emits the value's toString text as one element. TextElement keeps raw text, and
 * IntegerElement parses it into an Integer.
 */
package qnext.xml.message;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.util.CollectionConverter;

/**
 * Subclasses provide parseValue and an initial value through the constructor.
 */
abstract class SimpleElement extends TagSchema
{
    /**
     * Simple message constructor
     */
    protected SimpleElement(String[][] map_, int index_, int offset_, Serializable obj_)
    {
        super(map_, index_, offset_);
        // A null initial value is rejected here, so get() returns non-null until parsing replaces
        // the value.
        if (null == obj_) throw new NullPointerException("Simple message");
        value = obj_;
    }

    /*
     * Get value
     */
    final public Serializable get() { return value; }

    /*
     * Formatted text value
     */
    @Override
    public String toString()
    {
        return super.toString() + "; SimpleObject: " + value;
    }

    /**
     * Handle opening tag
     * 
     * @param e_
     *            parse event
     * @param atts_
     *            attributes
     * @throws XmlParseException
     * @throws SAXException
     */
    final public void startElement(ParseEvent e_, Attributes atts_) throws XmlParseException, SAXException
    {
        // Problems are only traced as warnings; parsing continues. The main tag is expected at
        // depth 1.
        if (isFilled()) XmlHelper.traceWarningSax("Message is already filled", e_);
        else if (!isMainTag(e_.getName()) || (e_.getDepth() != 1)) XmlHelper.traceWarningSax("Unknown element", e_);
    }
    /*
     * Handle text.
     */
    final public void handleText(ParseEvent e_, String txt_) throws XmlParseException, SAXException
    {
        // Unlike start and end, no depth check is made here, and each call overwrites the value,
        // so only the last text chunk is kept.
        if (isMainTag(e_.getName())) value = parseValue(txt_);
    }

    /*
     * Handle ending tag. Set state to filled.
     */
    final public void endElement(ParseEvent e_) throws XmlParseException, SAXException
    {
        // Once filled, a later closing tag only warns and leaves the filled state unchanged.
        if (isFilled()) XmlHelper.traceWarningSax("Message is already filled", e_);
        else if (isMainTag(e_.getName()) && (e_.getDepth() == 1)) markFilled(true);
        else XmlHelper.traceWarningSax("Unknown element", e_);
    }

    /*
     * Encode simple value
     */
    final public void writeTo(XmlWriter wr_) throws XmlFormatException, SAXException
    {
        final Serializable obj_ = get();
        // A null value writes no element at all.
        if (null != obj_) wr_.writeElement(getMainTag(), obj_.toString());
    }
    /*
     * Parse value
     */
    protected abstract Serializable parseValue(String txt_) throws XmlParseException;

    // Element value
    private Serializable value;

    /*
     * Simple string text element
     */
    static class TextElement extends SimpleElement
    {
        /**
         * The initial value is the empty string until text is parsed.
         */
        public TextElement(String[][] map_, int index_, int offset_) { this(map_, index_, offset_, ""); }
        public TextElement(String[][] map_, int index_, int offset_, String val_) { super(map_, index_, offset_, val_); }
        @Override
        final protected String parseValue(String txt_) throws XmlParseException { return txt_; }
    }

    /*
     * Simple integer element
     */
    static class IntegerElement extends SimpleElement
    {
        /**
         * Integer.MIN_VALUE is held until text is parsed.
         */
        public IntegerElement(String[][] map_, int index_, int offset_) { this(map_, index_, offset_, Integer.MIN_VALUE); }
        public IntegerElement(String[][] map_, int index_, int offset_, Integer val_) { super(map_, index_, offset_, val_); }
        /**
         * Conversion is delegated to CollectionConverter.parseInteger.
         */
        @Override
        final protected Integer parseValue(String txt_) throws XmlParseException { return CollectionConverter.parseInteger(txt_); }
    }

}
