/*
 * Reads and writes a GetUserValuesRequest through AbstractContainerElement, passing it DATA as the
 * root, VKS as the container and VK as the item tag. The root also carries the OEM, UID, session
 * and private IDs as integer attributes. writeAttributes and readAttributes use the same tag rows,
 * so each value written is read back into the matching setter. setItems and getItems move the
 * value-key collection between the request and the base class.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.GetUserValuesRequest;

/**
 * Parser for User values request
 */
final class ValueKeysCodec extends AbstractContainerElement {
    /**
     * Each row position is referenced by one index constant, so inserting a row shifts every later
     * index.
     */
    private static final String[][] ATTRIBUTE_NAMES = {
            { "DATA", "DATA" },
            { "VALUE_KEYS", "VKS" },
            { "VALUE_KEY", "VK" },
            { "OEM", "OEM" },
            { "UID", "UID" },
            { "SESSION_ID", "SID" },
            { "PRIVATE_ID", "PID" },
    };
    private static final int DATA_INDEX = 0;
    private static final int VALUE_KEYS_INDEX = 1;
    private static final int VALUE_KEY_INDEX = 2;
    private static final int OEM_INDEX = 3;
    private static final int UID_INDEX = 4;
    private static final int SESSION_INDEX = 5;
    private static final int PRIVATE_INDEX = 6;

    public ValueKeysCodec(int version) {
        this(new GetUserValuesRequest(), version);
    }

    public ValueKeysCodec(GetUserValuesRequest request, int version) {
        // The three tag indices select the root, container and item rows; the remaining four rows
        // are attribute names.
        super(ATTRIBUTE_NAMES, version, DATA_INDEX, VALUE_KEYS_INDEX, VALUE_KEY_INDEX, request);
    }

    protected void writeAttributes(AttributesImpl attributes) throws XmlFormatException {
        XmlHelper.addIntegerAttribute(attributes, getTag(OEM_INDEX), ((GetUserValuesRequest) getTarget()).getOem());
        XmlHelper.addIntegerAttribute(attributes, getTag(UID_INDEX), ((GetUserValuesRequest) getTarget()).getUid());
        XmlHelper.addIntegerAttribute(attributes, getTag(SESSION_INDEX),
                (((GetUserValuesRequest) getTarget()).getSessionId()));
        XmlHelper.addIntegerAttribute(attributes, getTag(PRIVATE_INDEX),
                (((GetUserValuesRequest) getTarget()).getPrivateId()));
    }

    @Override
    protected void readAttributes(final Attributes attributes) throws XmlParseException {
        ((GetUserValuesRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, getTag(OEM_INDEX)));
        ((GetUserValuesRequest) getTarget()).setUid(XmlHelper.getInteger(attributes, getTag(UID_INDEX)));
        ((GetUserValuesRequest) getTarget()).setSessionId(XmlHelper.getInteger(attributes, getTag(SESSION_INDEX)));
        ((GetUserValuesRequest) getTarget()).setPrivateId(XmlHelper.getInteger(attributes, getTag(PRIVATE_INDEX)));
    }

    @Override
    protected void setItems(Collection values) {
        ((GetUserValuesRequest) getTarget()).setValueKeys(values);
    }

    protected Collection getItems() {
        return ((GetUserValuesRequest) getTarget()).getValueKeys();
    }
}
