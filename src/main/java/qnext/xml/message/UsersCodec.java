/*
 * Binds a SearchUsersResponse to XML as a list of users under the DATA root. TransferableHandler
 * calls these hooks to make a UserHandler per user, to store the parsed list and to fetch the list
 * for writing.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.UserTo;
import qnext.protocol.response.SearchUsersResponse;

final class UsersCodec extends TransferableHandler {
    /**
     * Row 0 is the root tag and row 1 the user list tag, in the order of the index constants.
     */
    private static final String[][] ATTRIBUTE_NAMES = { { "DATA", "DATA" },
            { "USERS", "USRS" }, };
    private static final int DATA_INDEX = 0;
    private static final int USERS_INDEX = 1;

    /**
     * Parsing fills a new empty response by default.
     */
    public UsersCodec(int VERSION) {
        this(new SearchUsersResponse(), VERSION);
    }

    public UsersCodec(SearchUsersResponse response, int VERSION) {
        super(ATTRIBUTE_NAMES, VERSION, DATA_INDEX, USERS_INDEX, response);
    }

    @Override
    protected TransferableBase createItemHandler() {
        // Handler holding only the version, used when no existing user is supplied.
        return new UserHandler(getVersion());
    }

    protected TransferableBase createChild(UserTo user) {
        return new UserHandler(user, getVersion());
    }

    @Override
    protected void storeItems(Collection list) {
        ((SearchUsersResponse) getTarget()).setUsers(list);
    }
    
    @Override
    protected Collection getItems() {
        return ((SearchUsersResponse) getTarget()).getUsers();
    }
    
    @Override
    protected TransferableBase createItemHandler(ProtocolElement entity) {
       // Items must be UserTo instances, or the cast throws ClassCastException.
       return createChild((UserTo)entity);
    }
}
