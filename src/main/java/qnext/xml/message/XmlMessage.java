package qnext.xml.message;

/**
 * Joins CodecMarker and SaxElementHandler in one type; it adds no members.
 */
public interface XmlMessage extends CodecMarker, SaxElementHandler
{
}
