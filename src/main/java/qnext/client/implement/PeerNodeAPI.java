/*
 * Base type for an API object that a peer node menu provides; perform returns null unless a
 * subclass overrides it. accessPeerNodeAPI checks the accessPeerNodeAPI permission, then returns
 * the API of the first external node menu whose name matches, ignoring case, or null.
 */
package qnext.client.implement;

import com.zalrelix.utility.QnextPermission;

import qnext.client.server.ServiceManager;
import qnext.client.server.QnextServer;

public class PeerNodeAPI {
    protected PeerNodeMenu parent = null;
    public PeerNodeAPI ( PeerNodeMenu parent ) {
        this.parent = parent;
    }
    public Object perform ( Object [] parameters ) {
        return null;
    }
    public static PeerNodeAPI accessPeerNodeAPI ( QnextServer server, String name ) {
        SecurityManager secman = System.getSecurityManager();
        secman.checkPermission(new QnextPermission( "accessPeerNodeAPI" ) );
        ServiceManager menus = server.getExternalNodeMenus( );
        for ( int i = 0; i < menus.size(); i++ ) {
            PeerNodeMenu menu = (PeerNodeMenu) menus.get(i);
            if ( menu.getName().equalsIgnoreCase(name) )
                return menu.getPeerNodeAPI( );
        }
        return null;
    }
}
