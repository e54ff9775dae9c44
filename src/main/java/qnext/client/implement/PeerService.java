package qnext.client.implement;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * Services are Comparable, so collections of them can be ordered.
 */
public interface PeerService extends Comparable {

    // Common service data access
    public DefaultMutableTreeNode getNode ( );
    public String toString ( );
    public String getName ( );
    public String getIdentification ( );
    public String getVersion ( );
    /**
     * The client and configuration sides each carry their own identification and version, separate
     * from the service's own.
     */
    public String getClientIdentification ( );
    public String getClientVersion ( );
    public String getConfigurationIdentification ( );
    public String getConfigurationVersion ( );
    public Icon getConfigurationIcon ( );
    public Icon getWizardIcon ( );
    public Icon getContactIcon ( );

    // True is valid
    public boolean initializeService ( String node, String login );
    public void closeService ( );
    public void deleteService ( );

    // This allows your class to have internal state if you like.
    public void setAPI ( ServiceAPI applicationToUse );

    // New BroadcastNode has arived, if the targeted node is supported (peer nodes use this to communicate)
    public boolean parseData ( BroadcastNode broadcast, Object data );

    // Thread belonging to node was added, removed
    public void threadAdded ( BroadcastNode broadcast, int thread_id );
    /**
     * Counterpart of threadAdded for the same broadcast node.
     */
    public void threadRemoved ( BroadcastNode broadcast, int thread_id );

    // Returns presentation data for searching content
    public String getContentSearchData();

    // Properties
    public Hashtable getProperties ( );
}
