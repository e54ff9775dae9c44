/*
 * Maps a CreateAccountResponse's uid to and from a single integer UID attribute on a DATA element.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.CreateAccountResponse;

final class UidElement extends BaseElement {

    private static final String[][] tagTable = {
        {"DATA", "DATA"},
        {"UID", "UID"},
    };

    private static final int dataIndex = 0;

    private static final int uidIndex = 1;

    public UidElement(int namespace) {
        this(new CreateAccountResponse(), namespace);
    }

    public UidElement(CreateAccountResponse message, int namespace) {
        super(tagTable, namespace, dataIndex, message);
    }

    @Override
    protected void writeAttributes(AttributesImpl atts) throws XmlFormatException {
        // Both columns of the UID row hold the same name, so the attribute name is the same in
        // every version.
        XmlUtil.addIntegerAttribute(atts, getTag(uidIndex), ((CreateAccountResponse) getMessage()).getUid());
    }

    
    @Override
    protected void readAttributes(Attributes atts) throws XmlParseException {
        //read uid
        ((CreateAccountResponse) getMessage()).setUid(
            XmlUtil.getInteger(atts, getTag(uidIndex)));
    }
}
