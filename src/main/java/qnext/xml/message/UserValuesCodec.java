/*
 * Binds a GetUserValuesResponse to XML as a list of user values under the DATA root. The parent
 * TransferableHandler calls these hooks to create a UserValueElement per item, to store a parsed
 * list in the response and to read it back for writing.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.UserValueTo;
import qnext.protocol.response.GetUserValuesResponse;

/**
 * Parser for Get user values response
 */
final class UserValuesCodec extends TransferableHandler {
    /**
     * Row 0 is the root tag and row 1 the list tag, matching the two index constants.
     */
    private static final String[][] ATTRIBUTE_NAMES = {
            { "DATA", "DATA" },
            { "USER_VALUES", "UVALS" },
    };
    private static final int DATA_INDEX = 0;
    private static final int USER_VALUES_INDEX = 1;

    /**
     * Uses a new empty response as the target that parsed items are stored in.
     */
    public UserValuesCodec(int VERSION) {
        this(new GetUserValuesResponse(), VERSION);
    }

    public UserValuesCodec(GetUserValuesResponse response, int VERSION) {
        super(ATTRIBUTE_NAMES, VERSION, DATA_INDEX, USER_VALUES_INDEX, response);
    }

    @Override
    protected TransferableBase createItemHandler() {
       // Handler holding only the version, used when no existing item is supplied.
       return  new UserValueElement(getVersion());
    }

    protected TransferableBase createChild(UserValueTo user) {
        return new UserValueElement(user, getVersion());
    }

    @Override
    protected void storeItems(Collection list) {
        ((GetUserValuesResponse) getTarget()).setUserValues(list);
    }
    
    @Override
    protected Collection getItems() {
        return ((GetUserValuesResponse) getTarget()).getUserValues();
    }

    @Override
    protected TransferableBase createItemHandler(ProtocolElement entity) {
        // Items must be UserValueTo; any other type throws ClassCastException.
        return createChild((UserValueTo)entity);
    }
}
