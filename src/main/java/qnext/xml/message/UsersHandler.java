/*
 * Binds a GetUserNamesResponse to XML: the USRS collection inside DATA holds the users, each
 * handled by a UserHandler. The collection is stored on and fetched from the response unchanged.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.GetUserNamesResponse;
import qnext.a.a.b.e.UserTo;

final class UsersHandler extends TransferableHandler
{
    private static final int DATA_TAG   = 0;
    private static final int USERS_TAG  = 1;
    
    private final static String[][] fieldMappings= 
        new String[][] {{"DATA", "DATA"},{"USERS", "USRS"}};        
    
    //
    // Constructors
    //
    
    public UsersHandler(int version)
    {
        this(new GetUserNamesResponse(), version);
    }
    
    public UsersHandler(GetUserNamesResponse response, int version)
    {
        super(fieldMappings, version, DATA_TAG, USERS_TAG, response);
    }
    
    //
    // Children 
    //
    @Override
    protected TransferableBase createItemHandler()
    {
        // Starts from an empty user, whereas createUsersHandler wraps an existing UserTo.
        return new UserHandler(getProtocolVersion());
    }
    
    protected TransferableBase createUsersHandler(UserTo user)
    {
        return new UserHandler(user, getProtocolVersion());        
    }
    
    @Override
    protected void storeItems(Collection items)
    {
        ((GetUserNamesResponse) getTarget()).setUsers(items);
    }
    
    @Override
    protected Collection getItems()
    {
        return ((GetUserNamesResponse) getTarget()).getUsers();
    }
   
    @Override
    protected TransferableBase createItemHandler(ProtocolElement item)
    {
        // Casts to UserTo before wrapping, so other element types raise ClassCastException.
        return createUsersHandler((UserTo)item);
    }
}
