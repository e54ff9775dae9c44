package qnext.client.izones;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/** 
 * Provides the event management which handles game packages that come
 * in over the data pipe for the PeerThread 
 *   Flow is as follows:
 *    - user sends game request as a broadcast message (when they issue it).
 *      They begin the UI flow by issuing a popup dialog, which waits for
 *      the reply of the other peer
 */
public class GameRequestMenu extends DefaultPeerNodeMenu implements PeerDataCallback {
    public final static String GAME_REQUEST_SOUND="Game Request";
	/**
	 * Limits the request sound to at most once per 6000 ms, across all offers.
	 */
	private final static long SOUND_INTERVAL_MS=6000;

    // these two variables are for the icons
    private boolean iconLoaded=false;
    private ImageIcon icon=null;

    private long lastSoundTime=0;

    // the pending events, from game package -> dialog
    private Hashtable pendingEvents=new Hashtable();
    /**
     * pendingEvents above is keyed by the GamePackage object itself. GamePackage does not override
     * equals or hashCode, so lookups need the very instance that was stored. This map holds the
     * same dialogs keyed by hash.
     */
    private Hashtable eventsByHash=new Hashtable();
    // offers we accepted, from hash -> host UID, awaiting the host's invite
    private Hashtable acceptedOffers=new Hashtable();
    /**
     * Host-side dialogs awaiting replies, looked up by hash.
     */
    private GameHostRegistry registry=new GameHostRegistry();

	public GameRequestMenu() {
        super();
    }

	/** Used for initializing the PeerNodeMenu after the XML has been parsed */
	@Override
	public void initialize() {
        Skin.validateThread();

		try {
            // Registers this callback for GamePackage data.
            Class cl[]={ GamePackage.class };
            PeerDataRegistryEntry pde=new PeerDataRegistryEntry(this, cl);
            PeerDataRegistry.addPeerDataRegistryEntry(pde);
		} catch(Exception e) { e.printStackTrace(); }
	}
    
    /** Allows the ClientMenu to be updated with network state */
    @Override
    public void nodeUpdate(int arrayIndex, boolean online) {
		Enumeration keys=pendingEvents.keys();
		
		// look for someone who isn't online anymore
		if(!online) {
			// Offers are expired only when a node goes offline; arrayIndex is compared against
			// each offer's hostUID.
			while(keys.hasMoreElements()) {
				GamePackage rp=(GamePackage)keys.nextElement();
				
				if(rp.hostUID==arrayIndex) {
					// remove this
					GameOfferDialog ir=(GameOfferDialog)pendingEvents.get(rp);
					ir.expire();
				}
			}
		}
    }

	// received an invite request...
	private boolean handleOffer(final BroadcastNode from, final GamePackage gp) {
		PeerNodeWrapper pnw=api.getNode(from.getActiveThreadID());
        
        // Returning false makes dispatchOpcode send a decline.
        if(pnw==null) {
            return false;
        }
        
		// if the peer is "unknown", then we don't accept an invite, no siree, we will be a good egg when it comes to this crap, mmm kay?
		if(!pnw.isKnown())
			return false;
		
		NodeEvent ne=new NodeEvent(this, gp, from.getActiveThreadID());
		
		api.addEvent(ne);
		
		// set the current time at too...
		long d=System.currentTimeMillis();
		
		// lastSoundTime starts at 0, so the first offer always sounds; later ones within 6 s stay
		// silent.
		if(d-lastSoundTime>SOUND_INTERVAL_MS) {
			lastSoundTime=d;
			SoundEffects.play(GAME_REQUEST_SOUND);
		}
        
		// we have an event -- we wait for either cancel event or we wait for a popup response
		GameOfferDialog ir=new GameOfferDialog(this, api.skin.getFrame(1), api, gp, ne);
		// Stored under both the package and its hash. Hashtable rejects null keys, so the offer
		// must carry a hash.
		pendingEvents.put(gp, ir);
        eventsByHash.put(gp.hash, ir);
		
		// successfully started this dialog
		return true;
	}
    
    private void sendReply(GamePackage gp, BroadcastNode bn, boolean accept) { 
        if(bn!=null) {
            // send a response back to the user indicating whether the offer was accepted
            GamePackage gp2=new GamePackage(
                (accept ? GamePackage.OP_ACCEPT : GamePackage.OP_DECLINE), 
                bn.getActiveThreadID(), api.getClientThreadID());
                
            // The reply names the remote peer as host and this client as subscriber, and keeps the
            // offer's hash so the host's registry finds its dialog.
            gp2.hash=gp.hash;

            // message the remote end pointer with the reply
            bn.broadcast(gp2);
        }
    }
	
	protected void cancelOffer(final GamePackage gp, NodeEvent ne, final boolean accept) {
		// remove the event from the list
		api.removeEvent(ne);
		pendingEvents.remove(gp);
        eventsByHash.remove(gp.hash);
        
        // Remembers the accepted hash with its host UID, so a later invite is followed only from
        // that host.
        if(accept && gp.hash!=null)
            acceptedOffers.put(gp.hash, Integer.valueOf(gp.hostUID));
        
        // send the reply on a separate thread
        BackgroundTask bt=new BackgroundTask("Game Offer Send", true) {
            @Override
            public void performTask() {
		        // If there is no broadcast node for the host, no reply is sent.
		        sendReply(gp, api.getBroadcastNode(gp.hostUID), accept);
            }
        };
        
		bt.start();
	}
    
    // an accept or decline arrived for one of our offers
    private void forwardToHandler(BroadcastNode from, GamePackage thePackage) {
        GameHostDialog ghd=registry.find(thePackage.hash);
        
        if(ghd!=null)
            ghd.handleResponse(from, thePackage);
    }
    
    // the offer has been rescinded by the host
    private void expireRequest(GamePackage thePackage) {
        GameOfferDialog ir=(GameOfferDialog)eventsByHash.get(thePackage.hash);
        
        if(ir!=null)
            ir.expire();
    }
    
    // an invite is only followed when it answers an offer we accepted from the same host
    private boolean takeAcceptedOffer(BroadcastNode from, GamePackage thePackage) {
        // Needs both a sender and a hash; if either is missing, the invite is not followed.
        if(from==null || thePackage.hash==null)
            return false;
        
        Integer host=(Integer)acceptedOffers.get(thePackage.hash);
        
        if(host==null || host.intValue()!=from.getActiveThreadID())
            return false;
        
        // Removed on use, so a repeated invite with the same hash is ignored.
        acceptedOffers.remove(thePackage.hash);
        return true;
    }
    
    private void joinZone(GamePackage thePackage) {
        // set the client's targeting to this thing!!!
        api.connectToZoneLazy(thePackage.url);
    }
    
    protected GameHostRegistry getRegistry() { return registry; }
    
    private boolean dispatchOpcode(final BroadcastNode from, final GamePackage thePackage) {
        // get the opcode dispatched for this
        Toolbox.invokeLater(new Runnable() {
            public void run() {
	            switch(thePackage.opcode) {
    	            case GamePackage.OP_OFFER:
        	            // try to start the game invite, and return a decline if we fail
            	        if(!GameRequestMenu.this.handleOffer(from, thePackage))
                    	    sendReply(thePackage, from, false);
	                    break;       	        

                    case GamePackage.OP_INVITE:
                        // the URL is attainable ... we must now load a zone using the URL
                        if(takeAcceptedOffer(from, thePackage))
                            joinZone(thePackage);
                        break;

                    case GamePackage.OP_DECLINE:
                    case GamePackage.OP_ACCEPT:
                        forwardToHandler(from, thePackage);
                        break;

                    case GamePackage.OP_RESCINDED:
    	                expireRequest(thePackage);
	                    break;
                    
	            }
            }
        });

        return true;
    }

    public boolean parseData(BroadcastNode from, Object oReceive) {
        if(oReceive instanceof GamePackage) {
            return dispatchOpcode(from, (GamePackage)oReceive);
		}
        else
            return false;
	}

    @Override
    public String getName() {
        return "Core Event";
    }

    /** If there are performable commands for this event, then a performable div is created */
    @Override
    public String getEventName(int userID, NodeEvent ne) {
        String dom;
        
        if(GameRequestMenu.this.getPerformCommand(userID, ne).equals("perform.game")) {
            // Assumes the event data is a GamePackage; any other type throws ClassCastException.
            String spName=((GamePackage)ne.getData()).name;
            
            dom=api.skin.getSkin().findStringTableEntry("event.game.request");
            
            dom=Toolbox.replaceAll(dom, "%1", spName);

            return dom;
        } else
            return "Unknown Event Type";
    }

    /** Identifies what command should be used to perform the event -- the command can be any browser parseable command */     
    @Override
    public String getPerformCommand(int userID, NodeEvent ne) {
        return "perform.game";
    }
    
    // simulates an action being performed on the specified node
    private void activateRequest(final GamePackage thePackage) {
        GameOfferDialog ir=(GameOfferDialog)pendingEvents.get(thePackage);
        
        ir.show();
    }
    
	/** Allows status updates to be queried * from the node context */
	@Override
	public boolean eventActivated(int nodeID, NodeEvent ne) {
        Skin.validateThread();
        
        // we popup the service which asks the other person "would you like a game?"
        if(ne.getData() instanceof GamePackage) {
            final GamePackage thePackage=(GamePackage)ne.getData();
            
            
            // remove this event
            api.removeEvent(ne);
            activateRequest(thePackage);
            return true;
        } else // wrong packet
            return false;
    }

	/** Handles an "action" being fired from within the PeerTree */
    @Override
    public void actionPerformed(int uid, String actionString) {
        // get the topmost event in the queue for this user which is a game request
        if(api.getNode(uid).isQnextClient()&& actionString.equals("perform.game")) {
            // Takes the next queued event handled by this class for that user, which carries the
            // GamePackage stored by handleOffer.
            final NodeEvent ne=api.getNextHandlerEvent(uid, getClass());
            if(ne!=null) {
                final GamePackage thePackage=(GamePackage)ne.getData();
                api.removeEvent(ne);
                activateRequest(thePackage);
            }
        }
    }
    
    /** Retrieves the image reference that could possibly be installed into a tree */
    @Override
    public Icon getTreeNodeImage(int userID, NodeEvent ne) {
        if(this.getPerformCommand(userID, ne).equals("perform.game")) {
            // return the game icon
            if(!iconLoaded) {
				try {
                	icon=Skin.findImage("Image.Event.Game");
				} catch(Exception e) { }

                iconLoaded=true;
            }
            
            return icon;
        } else
            return null;
    }
}
