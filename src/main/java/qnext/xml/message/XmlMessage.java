/*
 * Combines the codec marker and element-handler contracts into one message type and declares
 * nothing of its own.
 */
package qnext.xml.message;

public interface XmlMessage extends CodecMarker, ElementHandler2
{
}
