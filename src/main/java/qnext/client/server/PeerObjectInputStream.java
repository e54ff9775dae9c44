/*
 * Deserializes objects received for a PeerThread. A filter refuses classes outside an allow-list,
 * and resolveClass loads the rest through a service's registered loader, the thread's own loader
 * or the default resolution, in that order.
 */
package qnext.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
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
		// The filter has to be set before any object is read, since ObjectInputStream refuses a
		// new filter after that. Setting it here covers every readObject call.
		setObjectInputFilter(this::checkClass);
	}

	/**
	 * Lets through the project's own classes, those that services registered or loaded, and the
	 * java.lang and java.util classes they are built from; any other class is refused before an
	 * object of it is made.
	 */
	private ObjectInputFilter.Status checkClass(ObjectInputFilter.FilterInfo info)
	{
		Class type = info.serialClass();
		// Arrays are judged by their innermost element type, so String[][] is checked as String.
		while (type != null && type.isArray())
			type = type.getComponentType();
		// When there is no class, as in calls that only check depth or size limits, or when the
		// class is primitive, the decision is left open.
		if (type == null || type.isPrimitive())
			return ObjectInputFilter.Status.UNDECIDED;
		String name = type.getName();
		boolean known = name.startsWith("qnext.") || name.startsWith("com.zalrelix.")
			|| type.getPackageName().equals("java.lang") || type.getPackageName().equals("java.util")
			|| PeerDataRegistry.findPeerDataRegistryEntry(name) != null
			|| (owner.getClassLoader() != null && type.getClassLoader() == owner.getClassLoader());
		return known ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	}
	
	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		try
		{
			// A loader registered for the class name comes first, then the owning thread's loader,
			// then the default. Any exception along the way falls back to the default.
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
