package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerZone;
import qnext.client.zone.ZoneExtension;
import qnext.services.api.BroadcastNode;

/**
 * This class provides a dialog which sends a game offer to the destination and waits for its reply
 */
public class GameHostDialog implements ApplicationCallback {
    private GamePackage gamePackage;
    private QnextServer server;
    private SkinDialog dialog=null;
    private InstanceLabel helpLabel=null;
    private String helpText="";
    private boolean closed=false;

    public GameHostDialog(QnextServer s, JFrame frame, GamePackage gp) {
        // Must be constructed on the UI thread that Skin.validateThread checks.
        Skin.validateThread();
        
        gamePackage=gp;
        server=s;
        
        // register this dialog with the registry
        GameHostRegistry r=server.getIzoneMenu().getRegistry();
        // Registered before the offer is sent so the package carries its hash; replies are looked
        // up by that hash.
        gamePackage.hash=r.register(this);

        // If building the dialog throws, the offer is never sent.
        try {
            this.buildDialog(frame);
            sendOffer(GamePackage.OP_OFFER, gamePackage);
            
        } catch(Exception e) { 
            e.printStackTrace();
            // the offer was not sent, so withdraw from the registry and drop the partial dialog
            closed=true;
            r.unregister(gamePackage.hash);
            dispose();
            dialog=null;
            return;
        }

        dialog.addSkinFrameListener(new SkinFrameAdapter() {
            @Override
            public boolean windowHide() {
                return true;
            }
            @Override
            public void windowHidden() {
                // we need to remove us from the registry
                GameHostDialog.this.server.getIzoneMenu().getRegistry().unregister(gamePackage.hash);
                GameHostDialog.this.rescind();
            }
        });
    }

    public void parseAction(InstanceQuery iq, String params[], int systemID) {
    }
    
    // send an invitation of the specified opcode to the target identified in the gamePackage
    private void sendOffer(final int opcode, final GamePackage gamePackage) {
        // Overwrites the opcode of the package passed in, before the background send.
        gamePackage.opcode=opcode;

        // fire off a thread which performs the send operation
        BackgroundTask bt=new BackgroundTask("Game Offer Send", true) {
            @Override
            public void performTask() {
                // If there is no peer thread for the subscriber, the package is dropped without
                // notice.
                PeerThread pt=server.getPeerThread(gamePackage.subscriberUID);

                if(pt!=null)
                    pt.sendObject(gamePackage);
            }
        };
        bt.start();
    }
    
    public void show() {
        Skin.validateThread();
        if(dialog==null)
            return;
        dialog.setVisible(true);
        dialog.toFront();
    }
    
    public void dispose() {
        if(dialog!=null)
            dialog.dispose();
    }
    
    private void setStatus(String string) {
        // Substitutes into helpText, so buildDialog must set helpText before the first setStatus.
        string=Toolbox.replaceAll(helpText, "%4", string);
        helpLabel.setText(string);
    }
    
    // get the node of the destination
    private PeerNode getSubscriberNode() {
        return server.getAccountManager().getActiveAccount().getContactList().getNode(gamePackage.subscriberUID);
    }
    
    // attempts to cancel this request (if it hasn't been rescinded already)
    private synchronized void rescind() {
        // closed ensures that only the first of a rescind or a response acts; both methods
        // synchronize on this dialog.
        if(!closed) {
            closed=true;
            // we rescind this invitation, since the user has closed it.
            GamePackage gmp=new GamePackage(GamePackage.OP_RESCINDED, gamePackage.hostUID, gamePackage.subscriberUID);
            gmp.hash=gamePackage.hash;
            sendOffer(GamePackage.OP_RESCINDED, gmp);
        }
    }

    protected synchronized void handleResponse(BroadcastNode from, GamePackage thePackage) {
        // we got a response
        if(!closed) {
            closed=true;

            // this is because of a decline...
            if(thePackage.opcode==GamePackage.OP_DECLINE)
                setStatus(server.skin.findStringTableEntry("game.host.status.2"));
            else {
                // Every opcode other than OP_DECLINE reaches here and is treated as acceptance;
                // the zone gets two empty params.
                setStatus(server.skin.findStringTableEntry("game.host.status.3"));
                // fire up the zone
                PeerZone pz=new GameZoneBuilder(server).createZone(gamePackage.id, gamePackage.name, new int[] { gamePackage.subscriberUID }, new String[] { "", "" });
                
                // send the invitation to the user
                String url=ZoneExtension.buildZoneUrl(server.getActiveAccountId(), pz.getZoneName());
    
                GamePackage gmp=new GamePackage(GamePackage.OP_INVITE, gamePackage.hostUID, gamePackage.subscriberUID, url);
                    
                // send the acceptance information back to the target
                gmp.hash=gamePackage.hash;
                sendOffer(GamePackage.OP_INVITE, gmp);
                
                // hide the dialog
                dialog.setVisible(false);

                // By now hiding has unregistered the dialog, and because closed is already set, no
                // rescind follows.
                server.getZoneManager().openZone(server.getActiveAccountId(), pz.getUid(), pz.getZoneName(), null);            
            }
        }
    }
    
    private void buildDialog(JFrame jf) throws Exception {
        dialog=new SkinDialog(server.skin, this, jf, "GAMEHOST", false, null);

        // find the help label
        helpLabel=(InstanceLabel)dialog.getSkinContentPane().findComponent("GAMEHOST.help", InstanceLabel.class, true);

        String helpString=server.skin.findStringTableEntry("game.host.help");

        // now replace the snippets
        PeerNode pn=getSubscriberNode();

        helpString=Toolbox.replaceAll(helpString, "%1", pn.getName());
        helpString=Toolbox.replaceAll(helpString, "%2", Integer.toString(pn.getUID()));
        helpText=Toolbox.replaceAll(helpString, "%3", gamePackage.name);

        setStatus(server.skin.findStringTableEntry("game.host.status.1"));

        // get the image
        InstanceImage ii=(InstanceImage)dialog.getSkinContentPane().findComponent("GAMEHOST.image", InstanceImage.class, true);
        ii.setIcon(gamePackage.icon);

        dialog.autoSize();
    }
}
