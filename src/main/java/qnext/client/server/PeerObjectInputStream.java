/*
 * Deserializes peer objects. Each class is looked up first through the ClassLoader that
 * PeerDataRegistry gives for the class name, then through the owning PeerThread's class loader,
 * and otherwise through the default ObjectInputStream lookup.
 */
package qnext.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import qnext.services.peernode.PeerDataRegistry;

public class PeerObjectInputStream extends ObjectInputStream
{
	private PeerThread owner = null;
		
	public PeerObjectInputStream(PeerThread thread, InputStream in) throws IOException
	{
		super(in);
		owner = thread;
	}
	
	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		try
		{
			ClassLoader cl = PeerDataRegistry.findPeerDataRegistryEntry(desc.getName());
			if (cl != null)
			{
				return cl.loadClass(desc.getName());
			}
			else
			{
				if (owner.getClassLoader() != null)
				{
					return owner.getClassLoader().loadClass(desc.getName());
				}
				else
				{
					return super.resolveClass(desc);
				}
			}
		}
		catch (Exception e)
		{
			return super.resolveClass(desc);
		}
	}
}
