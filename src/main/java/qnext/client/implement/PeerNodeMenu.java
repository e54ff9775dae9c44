package qnext.client.implement;

import com.zalrelix.skin.SkinRegistry;

import java.util.List;

import javax.swing.Icon;

import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * A plug-in that adds actions and events to the contacts; other code reaches it through its
 * PeerNodeAPI.
 */
public interface PeerNodeMenu {
    // Events, pending items and configuration data find the menu by its name
    public String getName ( );

    // This allows your class to have internal state if you like.
    public void setAPI ( PeerMenuAPI api );
    public void initialize ( );
    public void close ( );
    public void initializeSkinRegistry ( SkinRegistry registry );

    // True to receive "perform" on a double click
    public boolean isDefault ( );
    public PeerNodeAPI getPeerNodeAPI ( );

    // Contact events
    public boolean eventActivated ( int nodeID, NodeEvent event );
    public void nodeAdd ( int uid );
    public void nodeRemove ( int uid );
    public void nodeChanged ( int uid );
    public void nodeUpdate ( int uid, boolean online );
    public void actionPerformed ( int uid, String action );
    public String getEventName ( int uid, NodeEvent event );
    public String getPerformCommand ( int uid, NodeEvent event );
    public Icon getTreeNodeImage ( int uid, NodeEvent event );
    public Object writeNodeEvent ( int uid, NodeEvent event );
    public void readNodeEvent ( int uid, Object data );
    public boolean processPendingEvent ( PendingEvent event, long age );

    // 0 takes the files, 1 takes them if no other menu does, anything else refuses
    public int getDropStatus ( List files );
    public void dropData ( int uid, List files );

    // Data kept in the configuration file per account and per contact
    public String getConfigurationData ( int accountUid );
    public void setConfigurationData ( int accountUid, String data );
    public String getNodeData ( int uid );
    public void setNodeData ( int uid, String data );
}
