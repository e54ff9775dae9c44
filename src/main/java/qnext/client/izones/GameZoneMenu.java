package qnext.client.izones;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServer;

/** 
 * This class implements a simple event menu utility which deals specifically
 * with connecting zones to specific PeerService instances based on the category
 * utilized by the service.
 */
public final class GameZoneMenu implements ActionListener {
    private QnextServer server;
    
    private static final String UID_KEY="uid";
    private static final String SERVICE_KEY="service";

    public static final int MENU_ONLY=1;
    
    /** Constructs a GameZoneMenu instance, which is capable of showing a popup menu of the game services */
	public GameZoneMenu(QnextServer s) {
        server=s;
	}

    // construct game menu
    private InstanceMenuItem createMenuItem(JComponent menu, ActionListener listener, String key, int counter) {
        // "???" is only placeholder text; addServiceItems replaces it with the service name
        // through setText.
        return server.skin.skinMenu.constructMenuItem(key, "???", listener, menu, counter);
    }
    
    // add the peers dynamically based on the "category" listing for the peer service 
    private void addServiceItems(JComponent menu, ActionListener listener, int opcode, int subscriberID, String category) {
        // this is to be a service list
        Object valueList[]=server.getHostServices().toArray();
        ArrayList addList=new ArrayList();

        for(int a=0;a<valueList.length;a++) {
            PeerService ps=(PeerService)valueList[a];
            // Services with no configuration entry are skipped, as are non-instanced ones and
            // those in another category. The category match is exact and case-sensitive.
            PeerConfiguration pc=(PeerConfiguration)server.getHostConfigurations().findByIdentification(ps.getConfigurationIdentification());

            if(pc!=null && pc.isInstancedService() && pc.getInstancedCategory().equals(category)) {
                addList.add(ps);
            }
        }
        
        valueList=addList.toArray();
        // Arrays.sort on an Object[] uses natural ordering, so PeerService must be Comparable or
        // this throws ClassCastException.
        Arrays.sort(valueList);
        
        InstanceMenuItem smi;
        
        for(int a=0;a<valueList.length;a++) {
            PeerService ps=(PeerService)valueList[a];
            // create the constructed menu item            
            smi=createMenuItem(menu, listener, "Menu.Instance.Zone.Item", opcode);
            smi.setIcon(ps.getContactIcon());
            // The subscriber ID is autoboxed to Integer. actionPerformed casts this property back
            // to Integer, so it must keep that type.
            smi.putClientProperty(UID_KEY, subscriberID);
            smi.putClientProperty(SERVICE_KEY, ps);

            smi.setText(ps.getName());
        }
    }
    
    /** Additionally adds all targets with a particular category to this menu */
    public void addCategoryItems(JComponent menu, int userID, String category) {
        addServiceItems(menu, this, MENU_ONLY, userID, category);
    }

	/** Shows a menu to the player for for choosing whom to invite into a Zone */
	public void showGamesMenu(JComponent parent, int userID) {
		SkinPopupMenu spm;
		
		spm=new SkinPopupMenu();
		server.skin.skinMenu.initializePopup(spm);

		// Only services in the "Games" category appear.
		addServiceItems(spm, this, MENU_ONLY, userID, "Games");
		
		// Opens the popup directly below the parent, at its left edge.
		spm.show(parent, 0, parent.getHeight());
	}
	
	public void actionPerformed(ActionEvent ae) {
		InstanceMenuItem smi=(InstanceMenuItem)ae.getSource();
		server.skin.skinMenu.getMenuItemID(smi);
		int subscriberID=((Integer)smi.getClientProperty(UID_KEY)).intValue();
        PeerService ps=(PeerService)smi.getClientProperty(SERVICE_KEY);

		// we need to create a ZoneNode for the invite
		GamePackage gmp=new GamePackage(ps.getWizardIcon(),
                ps.getName(),
                ps.getIdentification(),
                server.getActiveAccountId(),
                subscriberID);

		// now, we popup a dialog which handles the communication/sending of the 
		// zone and its related issues
		GameHostDialog ihd=new GameHostDialog(server, server.getMainFrame(), gmp);
		ihd.show();
    }

    // The names callers use for the members above.
    public void showGameMenu(JComponent parent, int userID) { showGamesMenu(parent, userID); }
    public void populateGames(JComponent menu, int userID, String category) { addCategoryItems(menu, userID, category); }
}
