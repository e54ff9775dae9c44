package qnext.services.peernode;

/**
 * One registration of the PeerDataRegistry: the data classes a callback handles.
 */
public final class PeerDataRegistryEntry
{
	private PeerDataCallback owner;
	private Class[] dataList;

	public PeerDataRegistryEntry(PeerDataCallback owner, Class[] dataList)
	{
		this.owner = owner;
		this.dataList = dataList;
	}

	public Class[] getDataList()
	{
		return dataList;
	}

	public PeerDataCallback getOwner()
	{
		return owner;
	}
}
