package qnext.client.izones;

import java.io.Serializable;

import javax.swing.Icon;

/** 
 * The generic object which represents a "game" that can be played with two
 * players in the IZone context.  This simple class contains the necessary
 * information about a game instance required to "get on the QNext train" 
 */
public class GamePackage implements Serializable {
    /**
     * opcode defaults to 0, so a package from the icon constructor reads as OP_OFFER until the
     * field is changed.
     */
    public final static int OP_OFFER=0;
    public final static int OP_RESCINDED=1;
    public final static int OP_ACCEPT=2;
    public final static int OP_DECLINE=3;
    public final static int OP_INVITE=4;
    
    public int opcode=0;
    
    public Icon icon=null;		// icon displayed in the offer
    public String name=null;	// name displayed in the offer
    public String id=null;		// ID of the game service
    public String url=null;     // url associated with the invite
    public int hostUID;
    public int subscriberUID;
    /**
     * The hash is copied onto every reply, rescind and invite, so each side can match them to the
     * original offer.
     */
    public String hash=null;    // hash used to identify request
    
    public GamePackage(Icon icon, String name, String id, int hostUID, int subscriberUID) {
        this.icon=icon;
        this.name=name;
        this.id=id;
        this.hostUID=hostUID;
        this.subscriberUID=subscriberUID;
    }
    
    public GamePackage(int opcode, int hostUID, int subscriberUID) {
        this.opcode=opcode;
        this.hostUID=hostUID;
        this.subscriberUID=subscriberUID;
    }
    
    public GamePackage(int opcode, int hostUID, int subscriberUID, String url) {
        this(opcode, hostUID, subscriberUID);
        this.url=url;
    }
}
