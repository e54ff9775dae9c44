/*
 * Loads skin images for contact states once and hands them out to the contact tree, picking for
 * each node the icon that fits. loadIcons must run before any getter, since every field stays null
 * until then. Per-state icons sit in an array indexed by the client's state number. Overlays of
 * the connected image on a state icon are built lazily and kept in a parallel array, so each is
 * drawn at most once.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import qnext.client.user.EmailContact;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ExternalPeerNode;

/**
 * this class caches the state icons for use in the subscriber tree
 *
 */
public class StateIconCache
{

	private ImageIcon offlineIcon    = null;
	private ImageIcon banIcon        = null;
	private ImageIcon dragIcon       = null;
	private ImageIcon copyToIcon     = null;
	private ImageIcon moveToIcon     = null;
	private ImageIcon onlineHiliteIcon = null;
	
	private ImageIcon externalIcon       = null;
	/**
	 * Indexes 0 to 5 follow the order filled in loadIcons, Online through BRB; a client state
	 * outside that range throws when indexing.
	 */
	private ImageIcon [] stateIcons = new ImageIcon[6];
	/**
	 * Slot i caches stateIcons[i] with connectedIcon drawn over it; null means not built yet.
	 */
	private ImageIcon [] combinedStateIcons = new ImageIcon[6];
	private ImageIcon emailIcon     = null;
	private ImageIcon connectedIcon     = null;

	private boolean loaded           = false;

	public StateIconCache()
	{

	}

	public void loadIcons()
	{
		if (!loaded)
		{
			// The flag is set before the lookups, so later calls never reload, even if some images
			// came back null.
			loaded = true;
			
			offlineIcon = Skin.findImage("Protocol.State.Offline");
			banIcon = Skin.findImage("Protocol.State.Ban");
			dragIcon = Skin.findImage("Protocol.State.Drag");
			externalIcon = Skin.findImage("Image.Friends.Node.External");
			onlineHiliteIcon = Skin.findImage("Protocol.State.Online.Hilite");
			copyToIcon = Skin.findImage("Protocol.State.CopyTo");
			moveToIcon = Skin.findImage("Protocol.State.MoveTo");
			emailIcon = Skin.findImage("Protocol.State.Email");
			connectedIcon = Skin.findImage("Protocol.State.Connected");

			stateIcons[0] = Skin.findImage("Protocol.State.Online");
			stateIcons[1] = Skin.findImage("Protocol.State.Away");
			stateIcons[2] = Skin.findImage("Protocol.State.NA");
			stateIcons[3] = Skin.findImage("Protocol.State.DND");
			stateIcons[4] = Skin.findImage("Protocol.State.Busy");
			stateIcons[5] = Skin.findImage("Protocol.State.BRB");
		}
	}

	public ImageIcon getOfflineIcon()
	{
		return offlineIcon;
	}

	public ImageIcon getBanIcon()
	{
		return banIcon;
	}

	public ImageIcon getDragIcon()
	{
		return dragIcon;
	}

	public ImageIcon getExternalIcon()
	{
		return externalIcon;
	}

	public ImageIcon getOnlineHiliteIcon()
	{
	    return onlineHiliteIcon;
	}

	public ImageIcon getCopyToIcon()
	{
		return copyToIcon;
	}

	public ImageIcon getMoveToIcon()
	{
		return moveToIcon;
	}

	public ImageIcon getClientIcon(PeerNodeClient client)
	{
		// Offline clients get the offline icon whatever their state, so the array is read only for
		// online ones.
		if (!client.isOnline()) return(offlineIcon);
		return(stateIcons[client.getState()]);
	}

	public ImageIcon getEmailIcon(EmailContact email)
	{
		return(emailIcon);
	}

    public ImageIcon getCombinedStateIcon(PeerNodeClient client)
    {
		if (!client.isOnline()) return(offlineIcon);
		int state=client.getState();
		
		ImageIcon combinedIcon = combinedStateIcons[state];
		
		if (combinedIcon==null)
		{
			ImageIcon stateIcon = stateIcons[state];
			// Returns null without caching, so a later call tries the build again.
			if ((stateIcon==null)||(connectedIcon==null)) return null;
			
			// The result takes the state icon's size; connectedIcon is drawn at the origin on top,
			// so any part of it beyond that size is cut off.
			BufferedImage combined = new BufferedImage(stateIcon.getIconWidth(),stateIcon.getIconHeight(),BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g=combined.getGraphics();
			g.drawImage(stateIcon.getImage(), 0, 0,null);
			g.drawImage(connectedIcon.getImage(), 0, 0,null);
			
			combinedIcon = new ImageIcon(combined);
			combinedStateIcons[state]=combinedIcon;
		}
		
		return combinedIcon;
    	
    }
	
	public ImageIcon getNodeIcon(PeerNode node, boolean connected)
	{
		if (node!=null)
		{
			if (node instanceof EmailContact)
			{
				return getEmailIcon((EmailContact) node);
			}
			else if (node instanceof PeerNodeClient)
			{
				// The combined icon needs both an active thread and the caller's connected flag;
				// otherwise the plain state icon is used.
				if (((PeerNodeClient)node).threads.hasActiveThread()&&connected)
				{
					return getCombinedStateIcon((PeerNodeClient)node);
				}
				else
				{
					return getClientIcon((PeerNodeClient) node);
				}
			}
			else if (node instanceof ExternalPeerNode)
			{
				return ((ExternalPeerNode)node).getStateIcon();
			}
		}
		
		// Reached for a null node or any other PeerNode type.
		return null;
	}

}
