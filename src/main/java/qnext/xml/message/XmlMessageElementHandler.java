/*
 * Reads a message made of one main element at depth 1. handleStart passes that element's
 * attributes to the subclass's readAttributes, and handleEnd on the same element marks the holder
 * filled. Any other element, any text, and anything arriving after the holder is filled only
 * produce a warning.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.client.core.protocol.Element;

/**
 * Handles messages that consist of a single main element carrying attributes
 */
abstract class XmlMessageElementHandler extends MessageHolder {
    protected XmlMessageElementHandler(final String[][] tags,
                                       final int uid,
                                       final int mainIndex,
                                       final Element target)
    {
        super(tags, uid, mainIndex, target);
    }

    public final void handleStart(final TagInfo info,
                                  final Attributes attrs)
        throws ReadException, SAXException
    {
        // Once the holder is filled, later start tags are ignored with a warning, so a second main
        // element cannot overwrite the attributes read first.
        if (isFilled()) {
            XmlUtil.traceWarningSax("Message is already filled", info);
        }
        else if (matchesMainTag(info.getName()) && (1 == info.getDepth())) {
            readAttributes(attrs);
        }
        else {
            XmlUtil.traceWarningSax("Unknown element", info);
        }
    }

    public final void handleValue(final TagInfo info,
                                  final String data)
        throws ReadException, SAXException
    {
        XmlUtil.traceWarningSax("Unknown data element " + data, info);
    }

    public final void handleEnd(final TagInfo info)
        throws ReadException, SAXException
    {
        if (isFilled()) {
            XmlUtil.traceWarningSax("Message is already filled", info);
        }
        else if (matchesMainTag(info.getName()) && (1 == info.getDepth())) {
            markFilled(true);
        }
        else {
            XmlUtil.traceWarningSax("Unknown element", info);
        }
    }

    protected abstract void readAttributes(final Attributes attrs)
        throws ReadException, SAXException;
}
