package qnext.client.proxy2;

/**
 * A single entry in the proxy list.
 * This object stores the UID and the ip address of a particular proxy server.
 */
public final class ProxyEntry
{

//*******************************************************************************************
// Methods:
    
    /** Creates a new entry with the given parameters. */ 
    public ProxyEntry(int uid, String address)
    {
        // The address is stored as given and is not checked against the host:port form.
        this.uid = uid;
        this.address = address;
    }

    /** 
     * Stringer.
     */
    public String toString()
    { return ("("+ uid +") "+ address); }

//*******************************************************************************************
// Properties:

    /** The address of this proxy entry (of the form <host>:<port>) */
    private String address;

    /** Returns the address of this proxy entry (of the form <host>:<port>) */
    public String getAddress()    
    { return address; }


    /** The ID of the peer that owns this address */
    private int uid;

     /** Gets the ID of the peer that owns this address */
    public int getUid()    
    { return uid; }
           
}
