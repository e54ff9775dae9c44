/*
 * Binds a UserValidateRequest to XML: a list of users under the DATA root plus an integer OEM
 * attribute on the record. TransferableHandler drives the work and calls these hooks to read and
 * write the OEM value, to make a UserHandler per user and to store or fetch the user list.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.request.UserValidateRequest;

/**
 * Parser class for user validation request
 */
final class UsersOemCodec extends TransferableHandler {
    /**
     * The third row, OEM, is not passed to the parent; only the record attribute methods look it
     * up through OEM_INDEX.
     */
    private static final String[][] ATTRIBUTE_NAMES = { {"DATA", "DATA"},
            {"USERS", "USRS"},
            {"OEM", "OEM"} };
    
    private static final int DATA_INDEX = 0;
    private static final int USERS_INDEX = 1;
    private static final int OEM_INDEX = 2;

    /**
     * Parsing fills a new empty request by default.
     */
    public UsersOemCodec(int VERSION) {
        this(new UserValidateRequest(), VERSION);
    }

    public UsersOemCodec(UserValidateRequest response, int VERSION) {
        // Only the root and list indexes go to the parent; the OEM index stays local.
        super(ATTRIBUTE_NAMES, VERSION, DATA_INDEX, USERS_INDEX, response);
    }
    
    @Override
    protected void writeRecordAttributes(AttributesImpl attributes) throws XmlFormatException {
        // Writes the request's OEM value as an integer attribute on the record.
        XmlHelper.addIntegerAttribute(attributes, getTag(OEM_INDEX),
                ((UserValidateRequest) getTarget()).getOem());
    }

    @Override
    protected void readRecordAttributes(final Attributes attributes) throws XmlParseException {
        ((UserValidateRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, getTag(OEM_INDEX)));
    }

    @Override
    protected TransferableBase createItemHandler() {
        // Handler holding only the version, used when no existing user is supplied.
        return new UserHandler(getVersion());
    }

    protected TransferableBase createChild(UserTo user) {
        return new UserHandler(user,  getVersion());
    }

    @Override
    protected void storeItems(Collection list) {
        ((UserValidateRequest) getTarget()).setUsers(list);
    }

    @Override
    protected Collection getItems() {
        return ((UserValidateRequest) getTarget()).getUsers();
    }

    @Override
    protected TransferableBase createItemHandler(ProtocolElement entity) {
        // Items must be UserTo instances, or the cast throws ClassCastException.
        return createChild((UserTo)entity);
    }
}
