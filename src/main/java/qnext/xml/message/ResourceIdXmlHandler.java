/*
 * Maps the local and global integer ids of a ResourceMapItemTo to and from the LID and GID
 * attributes of a single RMIT element. The tag table, uid, main-element index and target go to
 * AbstractSimpleMessage. That class supplies getTag and getTarget to the two attribute hooks.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.ResourceMapItemTo;

final class ResourceIdXmlHandler
    extends AbstractSimpleMessage
{
    /**
     * Rows are looked up through RMIT_INDEX, LID_INDEX and GID_INDEX via getTag, so reordering the
     * rows would change which names those indices resolve to.
     */
    private static final String[][] ATTRIBUTE_NAMES = {
        {"RMIT", "RMIT"}, // Main element
        {"LID", "LID"},
        {"GID", "GID"}
    };
    private static final int RMIT_INDEX = 0;
    private static final int LID_INDEX = 1;
    private static final int GID_INDEX = 2;

    public ResourceIdXmlHandler(final int uid) {
        // Starts from a new, empty ResourceMapItemTo, so readAttributes has a target to store the
        // two ids in.
        this(new ResourceMapItemTo(), uid);
    }

    public ResourceIdXmlHandler(final ResourceMapItemTo target,
                                final int uid)
    {
        super(ATTRIBUTE_NAMES, uid, RMIT_INDEX, target);
    }

    @Override
    protected void writeAttributes(final AttributesImpl attrs)
        throws XmlFormatException
    {
        // The two ids are written in the same LID, GID order in which readAttributes reads them
        // back.
        XmlUtil.addIntegerAttribute(attrs, getTag(LID_INDEX), ((ResourceMapItemTo) getTarget()).getLocalId());
        XmlUtil.addIntegerAttribute(attrs, getTag(GID_INDEX), ((ResourceMapItemTo) getTarget()).getGlobalId());
    }

    @Override
    protected void readAttributes(final Attributes attrs)
        throws XmlParseException
    {
        ((ResourceMapItemTo) getTarget()).setLocalId(XmlUtil.getInteger(attrs, getTag(LID_INDEX)));
        ((ResourceMapItemTo) getTarget()).setGlobalId(XmlUtil.getInteger(attrs, getTag(GID_INDEX)));
    }
}
