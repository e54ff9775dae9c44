/*
 * Maps a VersionListRequest's integer oem and string OS info to attributes of a DATA element and
 * back.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.VersionListRequest;

final class OsInfoElement extends BaseElement {

    /**
     * Columns are per version: for example, the OS info attribute is named OSINFO in column 0 and
     * OS in column 1.
     */
    private static final String[][] tagTable = {
        {"DATA", "DATA"},
        {"OEM", "OEM"},
        {"OSINFO", "OS"},
    };

    private static final int dataIndex = 0;

    private static final int oemIndex = 1;

    private static final int osInfoIndex = 2;
    
    public OsInfoElement(int namespace) {
        this(new VersionListRequest(), namespace);
    }

    public OsInfoElement(VersionListRequest message, int namespace) {
        super(tagTable, namespace, dataIndex, message);
    }

    @Override
    protected void writeAttributes(AttributesImpl atts) throws XmlFormatException {
        //write oem
        XmlUtil.addIntegerAttribute(atts, getTag(oemIndex), ((VersionListRequest) getMessage()).getOem());
        //write os info
        XmlUtil.addStringAttribute(atts, getTag(osInfoIndex), ((VersionListRequest) getMessage()).getOsInfo());
    }

    /**
     * OS info is read as a raw string attribute, while oem goes through the integer reader.
     */
    @Override
    protected void readAttributes(Attributes atts) throws XmlParseException {
        //read oem
        ((VersionListRequest) getMessage()).setOem(
        	XmlUtil.getInteger(atts, getTag(oemIndex)));
        //read os info
        ((VersionListRequest) getMessage()).setOsInfo(
        	XmlUtil.getAttribute(atts, getTag(osInfoIndex)));
    }
}
