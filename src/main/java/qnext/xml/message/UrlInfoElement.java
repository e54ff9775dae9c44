/*
 * Maps a UrlTo's id, code, destination, description and oem id to attributes of a URL element and
 * back. Id and oem id are integers, and the rest are strings.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.UrlTo;

final class UrlInfoElement extends AbstractSimpleMessage {

    /**
     * Row 0 is the element tag itself. Later rows name its attributes, in long form in column 0
     * and short form in column 1, for example DESCRIPTION or DESC.
     */
    private static final String[][] tagTable = {
        {"URL", "URL"},
        {"ID", "ID"},
        {"CODE", "CODE"},
        {"DESTINATION", "DEST"},
        {"DESCRIPTION", "DESC"},
        {"OEM_ID", "OID"}
    };

    private static final int urlIndex = 0;

    private static final int idIndex = 1;
    
    private static final int codeIndex = 2;
    
    private static final int destinationIndex = 3;
    
    private static final int descriptionIndex = 4;
    
    private static final int oemIdIndex = 5;
    
    public UrlInfoElement(int namespace) {
        this(new UrlTo(), namespace);
    }

    public UrlInfoElement(UrlTo message, int namespace) {
        super(tagTable, namespace, urlIndex, message);
    }
        
    /**
     * Writes integer attributes for id and oem id and string attributes for code, destination and
     * description.
     */
    @Override
    protected void writeAttributes(AttributesImpl atts) throws XmlFormatException {
        //write body (attributes)
        //write id
        XmlUtil.addIntegerAttribute(atts, getTag(idIndex), ((UrlTo) getMessage()).getUrlId());
        //write code
        XmlUtil.addStringAttribute(atts, getTag(codeIndex), ((UrlTo) getMessage()).getUrlCode());
        //write destination
        XmlUtil.addStringAttribute(atts, getTag(destinationIndex), ((UrlTo) getMessage()).getUrlDestination());
        //write description
        XmlUtil.addStringAttribute(atts, getTag(descriptionIndex), ((UrlTo) getMessage()).getUrlDescription());        
        //write oemId
        XmlUtil.addIntegerAttribute(atts, getTag(oemIdIndex), ((UrlTo) getMessage()).getOemId());
    }

    /**
     * Reads each field under the same names it is written with, in the same order.
     */
    @Override
    protected void readAttributes(Attributes atts) throws XmlParseException {
        //read id
    	((UrlTo) getMessage()).setUrlId(XmlUtil.getInteger(atts, getTag(idIndex)));
        //read code
        ((UrlTo) getMessage()).setUrlCode(XmlUtil.getAttribute(atts, getTag(codeIndex)));
        //read destination
        ((UrlTo) getMessage()).setUrlDestination(XmlUtil.getAttribute(atts, getTag(destinationIndex)));
        //read description
        ((UrlTo) getMessage()).setUrlDescription(XmlUtil.getAttribute(atts, getTag(descriptionIndex)));
        //read oemId
        ((UrlTo) getMessage()).setOemId(XmlUtil.getInteger(atts, getTag(oemIdIndex)));
    }

}
