/*
 * Pairs one DataFlavor, shared by every instance, with a wrapper for the contact whose uid is
 * given, so a contact can be carried through AWT data transfer.
 */
package qnext.services.peernode;

import java.awt.datatransfer.DataFlavor;

import qnext.client.server.QnextServer;

public final class PeerNodeDataFlavor
{
	private PeerNodeWrapper wrapper;
	private static DataFlavor dataFlavor;

	static
	{
		// The representation class is this class itself, so transferred data is expected to be a
		// PeerNodeDataFlavor.
		dataFlavor = new DataFlavor(PeerNodeDataFlavor.class, "Qnext Contact Entry");
	}

	public PeerNodeDataFlavor(QnextServer client, int uid)
	{
		wrapper = new PeerNodeWrapper(client, uid);
	}

	public static DataFlavor getDataFlavor()
	{
		return dataFlavor;
	}

	public PeerNodeWrapper getPeerNodeWrapper()
	{
		return wrapper;
	}
}
