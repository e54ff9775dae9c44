package qnext.client.implement;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * The client side of a peer service, shown in a zone.
 */
public interface PeerClient {

    // Common client data access
    public DefaultMutableTreeNode getNode ( );
    public String getName ( );
    public String getIdentification ( );
    public String getVersion ( );
    public boolean requiresConnection ( );
    public boolean requiresComponent ( );
    public Dimension getMinimumSize ( );

    // False is a failure
    public boolean initializeClient ( BroadcastNode node, JPanel panel, PeerServiceDescriptor service );
    public void closeClient ( );

    // This allows your class to have internal state if you like.
    public void setAPI ( ClientAPI api );

    // Data from the service (null = end of stream)
    public boolean parseData ( BroadcastNode node, Object data );

    // Connection thread to the service
    public void threadInitialized ( BroadcastNode node, Object destination );
    public void threadClosing ( Object destination );
    public void threadFailed ( Object destination );

    public void zoneActivate ( boolean activate );

    // This client is held by another client
    public void attachingPeerClient ( PeerClient holdingClient );
    public void detachingPeerClient ( PeerClient holdingClient );

    public boolean isStreamable ( );
    public void initializeSearchCriteria ( );
}
