package qnext.client.izones;

import com.zalrelix.utility.Toolbox;

import java.awt.Point;
import java.awt.Rectangle;

import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.services.proxy.ServerServiceMessenger;

/** 
 * Creates a hidden zone which hosts a single game service and shares it
 * with the invited users
 */
public final class GameZoneBuilder {
    private QnextServer server;

	/** Constructs a GameZoneBuilder instance for the given server */
	public GameZoneBuilder(QnextServer s) {
        server=s;
	}
    
    private String buildZoneName(String name) {
        // %1 is filled once with the name, then %2 is tried with 1, 2, 3 and so on. The first text
        // the zone list reports as available is used.
        String county=server.skin.findStringTableEntry("izone.name");
        county=Toolbox.replaceAll(county, "%1", name);
        
        // attempt to find an ID that doesn't collide
        int a=1;
        
        while(true) {
            String target=Toolbox.replaceAll(county, "%2", Integer.toString(a));
            
            if(server.getAccountManager().getActiveAccount().getZones().isValidZoneName(null, target))
                return target;
            a++;
        }
    }
    
    private void configureZone(PeerZone pz, String ID, String params[]) {
        PeerService ps=(PeerService)server.getHostServices().findByIdentification(ID);
        PeerConfiguration pc=(PeerConfiguration)server.getHostConfigurations().findByIdentification(ServerServiceMessenger.getConfigurationId(ps));

        // now create a ServiceNode corresponding to this service
        ServiceNode sn=new ServiceNode(server, pz);
        sn.setName(ServerServiceMessenger.getServiceName(ps));
		sn.setClientName(ServerServiceMessenger.getClientName(ps));
		sn.setClientVersion(ServerServiceMessenger.getClientVersion(ps));
        // Local id is 1, since the zone built here holds only this one service.
        sn.setLocalId(1);
        // params must hold at least two entries: params[1] becomes the data and params[0] the
        // server data.
        sn.setData(params[1]);
        sn.setServerData(params[0]);
        sn.setAnchor(new Rectangle(0, 0, 100, 100));
        
        // setup the width, height (only relevant for applet-based services)
        Point pt=pc.getFixedSize();
        sn.setWidth(pt.x);
        sn.setHeight(pt.y);
        sn.setPeerService(server.createService(ps.getIdentification()));

        pz.addService(sn);
    }

    public PeerZone createZone(String ID, String categoryName, int arrayUID[], String params[]) {
        // we create the PeerZone
        PeerZone pz=new PeerZone(server);
        pz.setHidden(true);
        pz.setArchived(true);
        pz.setWizard(true);

        pz.setName(buildZoneName(categoryName));
        pz.setUid(server.getAccountManager().getActiveAccount().getZones().allocateId());
        
        // setup the zone user tracking so that regardless of who receives the request, 
        // they can get back to the requestor 
        server.connectionManager.getTreeModel().addClient(pz.getName(), pz.getUid());

        pz.getInfo().setContent(false);
		pz.getInfo().setActive(false);
        
		// build the service list
        this.configureZone(pz, ID, params);
        
        server.getAccountManager().getActiveAccount().getZones().addZone(pz);
        // Runs after configureZone and addZone, so it sees the added service.
        pz.refreshHash();
        
        // we post the event immediately
        server.peerEvents.postEvent(new LocalZoneEvent(pz.getUid(), LocalZoneEvent.LOCAL_ZONE_ADDED));
    
        Account acct=server.getAccountManager().getActiveAccount();
        // The owner and every invited UID get the zone marked; a null arrayUID marks only the
        // owner.
        acct.getPeerTree().findNodeByUid(acct.getUid()).zones.addZone(pz.getUid(), false);

        if(arrayUID!=null) {
            for(int a=0;a<arrayUID.length;a++) {
                acct.getPeerTree().findNodeByUid(arrayUID[a]).zones.addZone(pz.getUid(), false);
            }
        }
        
        // update the connections of all nodes for this zone
        server.updateZoneConnections(server.getAccountManager().getActiveAccount().getPeerTree().getWorldNode(), pz, true, false, true);

        return pz;
    }
}
