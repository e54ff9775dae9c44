/*
 * Converts a UserRedirectRequest to and from an XML element whose attributes carry OEM, UID,
 * session id, private id and the two IP strings, with a list of UIDs as repeated child items. The
 * base AbstractWideTableMessage is given the list row and the item row, and reaches the request's
 * UID list through setItems and getItems. readAttributes and writeAttributes use the same tags for
 * the same fields, so the values round-trip. Every accessor casts the held object to
 * UserRedirectRequest, so both constructors pass that type.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.UserRedirectRequest;

/**
 * Redirect request
 * 
 */
final class UidListElement extends AbstractWideTableMessage
{
    /**
     * Rows 2 and 4 hold the same names: row 2 is the tag of each list item and row 4 is the
     * request's own uid attribute, so separate index constants keep the two uses apart.
     */
    private static final String[][] attributeMap =
    { 
        { "DATA", "DATA" }, 
        { "UID_LIST", "UIDS" }, 
        { "UID", "UID" }, 
        { "OEM", "OEM" }, 
        { "UID", "UID" }, 
        { "SESSION_ID", "SID" }, 
        { "PRIVATE_ID", "PID" }, 
        { "DETECTED_IP", "DIP" }, 
        { "REPORTED_IP", "RIP" }, 
    };
    /**
     * Each index is the previous one plus one; the row order in attributeMap must stay in step
     * with these constants.
     */
    private static final int DATA_INDEX = 0;
    private static final int UID_LIST_INDEX = DATA_INDEX + 1;
    private static final int UID_INDEX = UID_LIST_INDEX + 1;
    private static final int OEM_INDEX = UID_INDEX + 1;
    private static final int UID_ALT_INDEX = OEM_INDEX + 1;
    private static final int SESSION_ID_INDEX = UID_ALT_INDEX + 1;
    private static final int PRIVATE_ID_INDEX = SESSION_ID_INDEX + 1;
    private static final int DETECTED_IP_INDEX = PRIVATE_ID_INDEX + 1;
    private static final int REPORTED_IP_INDEX = DETECTED_IP_INDEX + 1;

    /**
     * Empty request builder
     * 
     * @param oidx_
     *            Offset index
     */
    public UidListElement(int oidx_)
    {
        // Starts from an empty request that readAttributes and setItems fill during parsing.
        this(new UserRedirectRequest(), oidx_);
    }

    /**
     * Redirect request builder
     * 
     * @param request_
     *            Request object
     * @param oidx_
     *            Offset index
     */
    public UidListElement(UserRedirectRequest request_, int oidx_)
    {
        // Passes the element's own tag row, the list tag row and the item tag row, in that order.
        super(attributeMap, oidx_, DATA_INDEX, UID_LIST_INDEX, UID_INDEX, request_);
    }

    /*
     * Add redirect request attributes
     */
    @Override
    protected void writeAttributes(AttributesImpl attributes_) throws XmlFormatException
    {
        // The reported IP is written before the detected IP, the reverse of the map's row order;
        // attributes are matched by name, so the order does not affect reading.
        XmlHelper.addIntegerAttribute(attributes_, getTag(OEM_INDEX), ((UserRedirectRequest) get()).getOem());
        XmlHelper.addIntegerAttribute(attributes_, getTag(UID_ALT_INDEX), ((UserRedirectRequest) get()).getUid());
        XmlHelper.addIntegerAttribute(attributes_, getTag(SESSION_ID_INDEX), ((UserRedirectRequest) get()).getSessionId());
        XmlHelper.addIntegerAttribute(attributes_, getTag(PRIVATE_ID_INDEX), ((UserRedirectRequest) get()).getPrivateId());
        XmlHelper.addStringAttribute(attributes_, getTag(REPORTED_IP_INDEX), ((UserRedirectRequest) get()).getReportedIp());
        XmlHelper.addStringAttribute(attributes_, getTag(DETECTED_IP_INDEX), ((UserRedirectRequest) get()).getDetectedIp());
    }

    /**
     * Parse redirect request attributes
     * 
     * @param atts_
     *            attributes
     * @throws XmlParseException
     *             parse error
     */
    @Override
    protected void readAttributes(Attributes atts_) throws XmlParseException
    {
        ((UserRedirectRequest) get()).setOem(XmlHelper.getInteger(atts_, getTag(OEM_INDEX)));
        ((UserRedirectRequest) get()).setUid(XmlHelper.getInteger(atts_, getTag(UID_ALT_INDEX)));
        ((UserRedirectRequest) get()).setSessionId(XmlHelper.getInteger(atts_, getTag(SESSION_ID_INDEX)));
        ((UserRedirectRequest) get()).setPrivateId(XmlHelper.getInteger(atts_, getTag(PRIVATE_ID_INDEX)));
        ((UserRedirectRequest) get()).setReportedIp(XmlHelper.getAttribute(atts_, getTag(REPORTED_IP_INDEX)));
        ((UserRedirectRequest) get()).setDetectedIp(XmlHelper.getAttribute(atts_, getTag(DETECTED_IP_INDEX)));
    }

    /**
     * The request's UID list is replaced as a whole by the collection the base class collected.
     */
    @Override
    protected void setItems(Collection list_) { ((UserRedirectRequest) get()).setUidList(list_); }

    /**
     * Returns the request's list as is; the base class reads its items from it when writing.
     */
    @Override
    protected Collection getItems() { return ((UserRedirectRequest) get()).getUidList(); }

}
