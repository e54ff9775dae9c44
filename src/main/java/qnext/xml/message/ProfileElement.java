/*
 * Binds a SearchResourceRequest to an XML element in both directions. On parse, readAttributes
 * copies the OEM, UID, SID, PID and SRN attributes into the request, and setTarget stores the
 * parsed nested query. On format, writeAttributes emits the same five attributes, and
 * createInnerHandler supplies a RequestMessage for the nested query. All of these methods act on
 * the single request object returned by get().
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.request.SearchResourceRequest;

/**
 * Search resource request element
 * 
 */
final class ProfileElement extends AbstractXmlCodecHandler
{
    /**
     * Each row's position is the index passed to getTag, so inserting or reordering rows would
     * shift every _INDEX constant below.
     */
    private static final String[][] attributeMap =
    { 
        { "DATA", "DATA" }, 
        RequestMessage.requestNames, 
        { "OEM", "OEM" }, 
        { "UID", "UID" }, 
        { "SID", "SID" }, 
        { "PID", "PID" }, 
        { "SRN", "SRN" }, 
    };
    /**
     * Each index is one more than the previous, matching the row order: DATA 0, CHILD 1, OEM 2,
     * UID 3, SID 4, PID 5, SRN 6.
     */
    private static final int DATA_INDEX = 0;
    private static final int CHILD_INDEX = DATA_INDEX + 1;
    private static final int OEM_INDEX = CHILD_INDEX + 1;
    private static final int UID_INDEX = OEM_INDEX + 1;
    private static final int SID_INDEX = UID_INDEX + 1;
    private static final int PID_INDEX = SID_INDEX + 1;
    private static final int SRN_INDEX = PID_INDEX + 1;

    /**
     * Empty request builder
     * 
     * @param oidx_
     *            Offset index
     */
    public ProfileElement(int oidx_)
    {
        // Starts with an empty request, whose fields are filled in later as attributes and the
        // nested query are parsed.
        this(new SearchResourceRequest(), oidx_);
    }

    /**
     * Request builder
     * 
     * @param request_
     *            Request object
     * @param oidx_
     *            Offset index
     */
    public ProfileElement(SearchResourceRequest request_, int oidx_)
    {
        // Passes the DATA and CHILD row indexes to the base class, and makes request_ the object
        // that get() returns.
        super(attributeMap, oidx_, DATA_INDEX, CHILD_INDEX, request_);
    }

    /**
     * Parse profile base attributes. Query may be null at this point but real data may come after profile
     * 
     * @param atts_
     *            attributes
     * @throws XmlParseException
     *             parse error
     */
    @Override
    protected void readAttributes(Attributes atts_) throws XmlParseException
    {
        ((SearchResourceRequest) get()).setOem(XmlHelper.getInteger(atts_, getTag(OEM_INDEX)));
        ((SearchResourceRequest) get()).setUid(XmlHelper.getInteger(atts_, getTag(UID_INDEX)));
        ((SearchResourceRequest) get()).setSessionId(XmlHelper.getInteger(atts_, getTag(SID_INDEX)));
        ((SearchResourceRequest) get()).setPrivateId(XmlHelper.getInteger(atts_, getTag(PID_INDEX)));
        ((SearchResourceRequest) get()).setServiceName(XmlHelper.getAttribute(atts_, getTag(SRN_INDEX)));
    }

    /*
     * Add lookup request attributes
     */
    @Override
    protected void writeAttributes(AttributesImpl attributes_) throws XmlFormatException
    {
        // Attributes are written in the same order they are read: OEM, UID, SID, PID, then SRN.
        XmlHelper.addIntegerAttribute(attributes_, getTag(OEM_INDEX), ((SearchResourceRequest) get()).getOem());
        XmlHelper.addIntegerAttribute(attributes_, getTag(UID_INDEX), ((SearchResourceRequest) get()).getUid());
        XmlHelper.addIntegerAttribute(attributes_, getTag(SID_INDEX), ((SearchResourceRequest) get()).getSessionId());
        XmlHelper.addIntegerAttribute(attributes_, getTag(PID_INDEX), ((SearchResourceRequest) get()).getPrivateId());
        XmlHelper.addStringAttribute(attributes_, getTag(SRN_INDEX), ((SearchResourceRequest) get()).getServiceName());
    }

    /*
     * Get embedded builder
     */
    @Override
    protected TransferableBase createInnerHandler(boolean compact_, int oidx_)
    {
        // Compact mode builds a RequestMessage without a query; otherwise one is built only when
        // the request already holds a query.
        if (compact_) return new RequestMessage(getVersion());
        else if (null != ((SearchResourceRequest) get()).getQuery()) return new RequestMessage(((SearchResourceRequest) get()).getQuery(), getVersion());
        // Non-compact mode with no query yields no inner handler.
        return null;
    }

    /**
     * The ProtocolElement override below casts its argument and delegates here.
     */
    protected void setTarget(EntryTarget query_) { ((SearchResourceRequest) get()).setQuery(query_); }

    /**
     * Any ProtocolElement that is not an EntryTarget throws ClassCastException here.
     */
    @Override
    protected void setTarget(ProtocolElement query_) { setTarget((EntryTarget) query_); }

}
