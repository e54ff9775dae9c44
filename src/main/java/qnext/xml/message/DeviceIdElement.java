/*
 * Maps a LogoutAccountRequest's oem, uid, session id and private id to integer attributes of a
 * DATA element and back, with each attribute's name taken from the tag table column the schema
 * selects.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.LogoutAccountRequest;

final class DeviceIdElement extends BaseElement {

    /**
     * Each row holds one tag's names, one column per version, for example SESSION_ID or SID. Rows
     * are addressed by the index constants below, and row 0 names the element itself.
     */
    private static final String[][] tagTable = {
        {"DATA", "DATA"},
        {"OEM", "OEM"},
        {"UID", "UID"},
        {"SESSION_ID", "SID"},
        {"PRIVATE_ID", "PID"},
    };

    private static final int dataIndex = 0;

    private static final int oemIndex = 1;

    private static final int uidIndex = 2;

    private static final int sessionIdIndex = 3;

    private static final int privateIdIndex = 4;
  
    
    /**
     * Starts from a new request, which readAttributes then fills.
     */
    public DeviceIdElement(int namespace) {
        this(new LogoutAccountRequest(), namespace);
    }

    public DeviceIdElement(LogoutAccountRequest message, int namespace) {
        super(tagTable, namespace, dataIndex, message);
    }
    

    /**
     * Adds the four request values as integer attributes in table order.
     */
    @Override
    protected void writeAttributes(AttributesImpl atts) throws XmlFormatException {
        //write body (attributes)
        //write oem
        XmlUtil.addIntegerAttribute(atts, getTag(oemIndex), ((LogoutAccountRequest) getMessage()).getOem());
        //write uid
        XmlUtil.addIntegerAttribute(atts, getTag(uidIndex), ((LogoutAccountRequest) getMessage()).getUid());
        //write session id
        XmlUtil.addIntegerAttribute(atts, getTag(sessionIdIndex), ((LogoutAccountRequest) getMessage()).getSessionId());
        //write private id
        XmlUtil.addIntegerAttribute(atts, getTag(privateIdIndex), ((LogoutAccountRequest) getMessage()).getPrivateId());
    }

    /**
     * Looks up each attribute by the same table names writeAttributes uses.
     */
    @Override
    protected void readAttributes(Attributes atts) throws XmlParseException {
        //read oem
        ((LogoutAccountRequest) getMessage()).setOem(
        	XmlUtil.getInteger(atts, getTag(oemIndex)));
        //read uid
        ((LogoutAccountRequest) getMessage()).setUid(
        	XmlUtil.getInteger(atts, getTag(uidIndex)));
        //read session id
        ((LogoutAccountRequest) getMessage()).setSessionId(
            XmlUtil.getInteger(atts, getTag(sessionIdIndex)));
        //read private id
        ((LogoutAccountRequest) getMessage()).setPrivateId(
            XmlUtil.getInteger(atts, getTag(privateIdIndex)));
    }
}
