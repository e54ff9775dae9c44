/*
 * Converts a UserRedirectResponse to and from XML. Five boolean flags and a pulse interval travel
 * as attributes of the record element, and the contact list travels as child items, each mapped by
 * a UserHandler with this handler's version. The base class drives reading and writing and calls
 * the attribute, item-storage and handler-factory hooks below. Every hook casts the transfer bean
 * to UserRedirectResponse, which both constructors supply.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.UserRedirectResponse;
import qnext.a.a.b.e.UserTo;

final class ServerStatusHandler extends TransferableHandler
{
    /**
     * Each row pairs two spellings of one tag. The rows are reached only through the index
     * constants, so reordering the rows means renumbering those constants.
     */
    private static final String[][] tagNames =
    {
        {"DATA","DATA"},
        {"USERS","USRS"},
        {"RESTART","RES"},
        {"SHUTDOWN","SHD"},
        {"UPDATES_AVAILABLE","UPDAVL"},
        {"UPDATES_REQUIRED","UPDREQ"},
        {"IP_CHANGED","IPCH"},
        {"PULSE_INTERVAL","PULINT"}
    };
    
    
    private final static int DATA_INDEX = 0;
    private final static int USERS_INDEX = 1;
    private final static int RESTART_INDEX = 2;
    private final static int SHUTDOWN_INDEX = 3;
    private final static int UPDATES_AVAILABLE_INDEX = 4;
    private final static int UPDATES_REQUIRED_INDEX = 5;
    
    private final static int IP_CHANGED_INDEX = 6;
    private final static int PULSE_INTERVAL_INDEX = 7;
    

    public ServerStatusHandler(int version)
    {
        this( new UserRedirectResponse(), version );
    }
    
    public ServerStatusHandler(UserRedirectResponse userRedirectResponse, int version)
    {
        super( tagNames, version, DATA_INDEX, USERS_INDEX, userRedirectResponse );
    }

    @Override
    protected void writeRecordAttributes(AttributesImpl attrs)
      throws XmlFormatException  
    {
         // Each attribute name comes from the tag table, so the read side must use the same
         // indices for the values to round-trip.
         XmlHelper.addAttribute( attrs, getTagName(RESTART_INDEX),
                ((UserRedirectResponse)getTransferBean()).getRestart());                
        XmlHelper.addAttribute( attrs, getTagName(SHUTDOWN_INDEX),
                ((UserRedirectResponse)getTransferBean()).getShutdown());                
        XmlHelper.addAttribute( attrs, getTagName(UPDATES_AVAILABLE_INDEX),
                ((UserRedirectResponse)getTransferBean()).getUpdatesAvailable());                
        XmlHelper.addAttribute( attrs, getTagName(UPDATES_REQUIRED_INDEX),
                ((UserRedirectResponse)getTransferBean()).getUpdatesRequired());                
        XmlHelper.addAttribute( attrs, getTagName(IP_CHANGED_INDEX),
                ((UserRedirectResponse)getTransferBean()).getIpChanged());                
        XmlHelper.addAttribute( attrs, getTagName(PULSE_INTERVAL_INDEX), ((UserRedirectResponse)getTransferBean()).getPulseInterval());
    }
    
    /**
     * Attributes are looked up by name, so their order in the element does not matter. RESTART
     * through IP_CHANGED are read as booleans and PULSE_INTERVAL as an integer, matching the
     * getters used when writing.
     */
    @Override
    protected void readRecordAttributes(Attributes attrs)
      throws XmlParseException  
    {
        ((UserRedirectResponse)getTransferBean()).setRestart( XmlHelper.getBoolean( attrs, getTagName(RESTART_INDEX) ));
        ((UserRedirectResponse)getTransferBean()).setShutdown( XmlHelper.getBoolean( attrs, getTagName(SHUTDOWN_INDEX) ));
        ((UserRedirectResponse)getTransferBean()).setUpdatesAvailable( XmlHelper.getBoolean( attrs, getTagName(UPDATES_AVAILABLE_INDEX) ));
        ((UserRedirectResponse)getTransferBean()).setUpdatesRequired( XmlHelper.getBoolean( attrs, getTagName(UPDATES_REQUIRED_INDEX) ));
        ((UserRedirectResponse)getTransferBean()).setIpChanged( XmlHelper.getBoolean( attrs, getTagName(IP_CHANGED_INDEX) ));
        ((UserRedirectResponse)getTransferBean()).setPulseInterval( XmlHelper.getInteger( attrs, getTagName(PULSE_INTERVAL_INDEX) ));
    }
    
    /**
     * Passes the collection straight to setContactList with no element type check here. Its
     * elements must be UserTo for the ProtocolElement overload of createItemHandler to accept
     * them.
     */
    @Override
    protected void storeItems(Collection items) 
    {
        ((UserRedirectResponse)getTransferBean()).setContactList( items );
    }
    
    @Override
    protected Collection getItems() 
    {
        return ((UserRedirectResponse)getTransferBean()).getContactList();
    }


    /**
     * Builds a UserHandler from the version alone, whereas the ProtocolElement overload below
     * wraps an existing UserTo.
     */
    @Override
    protected TransferableBase createItemHandler()
    {
        return new UserHandler( getVersion() );
    }

    protected TransferableBase createUserHandler( UserTo to )
    {
        return new UserHandler( to, getVersion() );
    }

    @Override
    protected TransferableBase createItemHandler( ProtocolElement to )
    {
        // Items must be UserTo; any other ProtocolElement throws ClassCastException.
        return createUserHandler( (UserTo)to ); 
    }    


}
