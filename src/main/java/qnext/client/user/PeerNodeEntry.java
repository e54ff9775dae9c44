/*
 * Pairs a peer node client with a display name, address, index, icon and priority, and wraps
 * itself in a Swing tree node so that a tree can show the entry.
 */
package qnext.client.user;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PeerNodeEntry {
	/**
	 * Built with this entry as its user object, so the tree node's text comes from toString, which
	 * is the display name.
	 */
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode( this );
	private String displayName = "";
	private String address = "";
	private int index = 0;
	private PeerNodeClient peerNode;
	/**
	 * Starts at zero; the constructor leaves it there and only setPriority changes it.
	 */
	private int priority = 0;
	private ImageIcon icon = null;

	public PeerNodeEntry( PeerNodeClient peerNode, String displayName, String address, int index, ImageIcon icon ) {
		this.peerNode = peerNode;
		this.displayName = displayName;
		this.address = address;
		this.index = index;
		this.icon = icon;
	}
	@Override
	public String toString() {
		return displayName;
	}
	public int getPriority() {
		return this.priority;
	}
	public void setPriority( int priority ) {
		this.priority = priority;
	}
	public ImageIcon getIcon() {
		return this.icon;
	}
	public DefaultMutableTreeNode getTreeNode() {
		return treeNode;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getAddress() {
		return address;
	}
	public int getIndex() {
		return index;
	}
	public PeerNodeClient getPeerNode() {
		return peerNode;
	}
}
