package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * This class provides the dialog which shows a received game offer. Accepting or declining it,
 * closing it, or the offer expiring, answers the offer once through GameRequestMenu.cancelOffer.
 */
public class GameOfferDialog implements ApplicationCallback {
    private GameRequestMenu menu;
    private PeerMenuAPI api;
    private GamePackage gamePackage;
    private NodeEvent event;
    private SkinDialog dialog=null;
    private boolean closed=false;

    public GameOfferDialog(GameRequestMenu menu, JFrame frame, PeerMenuAPI api, GamePackage gp, NodeEvent ne) {
        Skin.validateThread();

        this.menu=menu;
        this.api=api;
        gamePackage=gp;
        event=ne;

        try {
            buildDialog(frame);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // closing the window declines the offer
        if(dialog!=null) {
            dialog.addSkinFrameListener(new SkinFrameAdapter() {
                @Override
                public void windowHidden() {
                    answer(false);
                }
            });
        }
    }

    /** The skin's "accept" and "decline" actions answer the offer */
    public void parseAction(InstanceQuery iq, String params[], int systemID) {
        if(systemID>2) {
            if(params[2].equalsIgnoreCase("accept"))
                answer(true);
            else if(params[2].equalsIgnoreCase("decline"))
                answer(false);
        }
    }

    public void show() {
        Skin.validateThread();
        if(dialog!=null && !isClosed()) {
            dialog.setVisible(true);
            dialog.toFront();
        }
    }

    /** The host rescinded the offer or went offline: the offer goes away unanswered by the user */
    public void expire() {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                answer(false);
            }
        });
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    // the first answer wins; later ones (such as the hide that follows it) do nothing
    private synchronized boolean close() {
        if(closed)
            return false;
        closed=true;
        return true;
    }

    private void answer(boolean accept) {
        if(!close())
            return;

        menu.cancelOffer(gamePackage, event, accept);

        if(dialog!=null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    private void buildDialog(JFrame jf) throws Exception {
        Skin skin=api.skin.getSkin();
        dialog=new SkinDialog(skin, this, jf, "GAMEOFFER", false, null);

        // %1 host name, %2 host uid, %3 game
        String helpString=skin.findStringTableEntry("game.offer.help");
        helpString=Toolbox.replaceAll(helpString, "%1", api.getNode(gamePackage.hostUID).toString());
        helpString=Toolbox.replaceAll(helpString, "%2", Integer.toString(gamePackage.hostUID));
        helpString=Toolbox.replaceAll(helpString, "%3", gamePackage.name);

        InstanceLabel helpLabel=(InstanceLabel)dialog.getSkinContentPane().findComponent("GAMEOFFER.help", InstanceLabel.class, true);
        helpLabel.setText(helpString);

        InstanceImage ii=(InstanceImage)dialog.getSkinContentPane().findComponent("GAMEOFFER.image", InstanceImage.class, true);
        ii.setIcon(gamePackage.icon);

        dialog.autoSize();
    }
}
