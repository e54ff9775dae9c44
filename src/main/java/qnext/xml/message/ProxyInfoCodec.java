/*
 * Maps a ProxyTo to and from a single element whose tag comes from row 0 of ATTRIBUTE_NAMES.
 * writeAttributes emits the UID and port as integer attributes and the detected and reported IPs
 * as string attributes. readAttributes reads the same four values back into the ProxyTo, so both
 * methods must keep using the same tag rows.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.ProxyTo;

/**
 * Codec for incoming IP address
 */
final class ProxyInfoCodec extends AbstractSimpleMessage {
    private static final String[][] ATTRIBUTE_NAMES = {
            { "PROXY", "PX" },
            { "UID", "UID" },
            { "DETECTED_IP", "DIP" },
            { "REPORTED_IP", "RIP" },
            { "PORT", "PORT" },
    };

    /**
     * Index constants must match row positions in ATTRIBUTE_NAMES; PROXY_INDEX also serves as the
     * root tag passed to the superclass.
     */
    private static final int PROXY_INDEX = 0;
    private static final int UID_INDEX = 1;
    private static final int DETECTED_IP_INDEX = 2;
    private static final int REPORTED_IP_INDEX = 3;
    private static final int PORT_INDEX = 4;

    public ProxyInfoCodec(final int version) {
        this(new ProxyTo(), version);
    }

    public ProxyInfoCodec(final ProxyTo entity, final int version) {
        super(ATTRIBUTE_NAMES, version, PROXY_INDEX, entity);
    }

    @Override
    protected void writeAttributes(AttributesImpl attributes) throws XmlFormatException {
        XmlHelper.addIntegerAttribute(attributes, getTag(UID_INDEX), ((ProxyTo) getTarget()).getUid());
        XmlHelper.addStringAttribute(attributes, getTag(DETECTED_IP_INDEX), ((ProxyTo) getTarget()).getDetectedIp());
        XmlHelper.addStringAttribute(attributes, getTag(REPORTED_IP_INDEX), ((ProxyTo) getTarget()).getReportedIp());
        XmlHelper.addIntegerAttribute(attributes, getTag(PORT_INDEX), ((ProxyTo) getTarget()).getPort());
    }
    
    @Override
    protected void readAttributes(final Attributes attributes) throws XmlParseException {
        ((ProxyTo) getTarget()).setUid(XmlHelper.getInteger(attributes, getTag(UID_INDEX)));
        ((ProxyTo) getTarget()).setDetectedIp(XmlHelper.getAttribute(attributes, getTag(DETECTED_IP_INDEX)));
        ((ProxyTo) getTarget()).setReportedIp(XmlHelper.getAttribute(attributes, getTag(REPORTED_IP_INDEX)));
        ((ProxyTo) getTarget()).setPort(XmlHelper.getInteger(attributes, getTag(PORT_INDEX)));
    }
}
