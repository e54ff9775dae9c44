/*
 * Binds the contacts of a GetWebmailContactsResponse to a TransferableHandler. Each contact is
 * parsed or written through a UserHandler built with this element's version; parsed items are
 * stored with setContacts and writing reads getContacts.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.GetWebmailContactsResponse;
import qnext.a.a.b.e.UserTo;

final class UsersElement extends TransferableHandler {

    /**
     * Rows are picked by dataIndex and usersIndex; each row holds two spellings of one tag.
     */
    private static final String[][] tagTable = {
        {"DATA", "DATA"},
        {"USERS", "USRS"}
    };

    private static final int dataIndex = 0;

    private static final int usersIndex = 1;

    public UsersElement(int namespace) {
        this(new GetWebmailContactsResponse(), namespace);
    }

    public UsersElement(GetWebmailContactsResponse message, int namespace) {
        super(tagTable, namespace, dataIndex, usersIndex, message);
    }
    
    @Override
    protected TransferableBase createItemHandler() {
    	return new UserHandler(getVersion());
    }

    protected TransferableBase createChildFrom(UserTo user) {
    	return new UserHandler(user, getVersion());
    }

    @Override
    protected void storeItems(Collection collection) {
    	((GetWebmailContactsResponse) getMessage()).setContacts(collection);
    }
    
    @Override
    protected Collection getItems() {
    	return ((GetWebmailContactsResponse) getMessage()).getContacts();
    }


	@Override
	protected TransferableBase createItemHandler(ProtocolElement element) {
		// Throws ClassCastException if the element is not a UserTo.
		return createChildFrom((UserTo)element);
	}


}
