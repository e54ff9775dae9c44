/*
 * Describes one pending peer connection request. It holds a type, a random id unused in the
 * ConnectorRegistry when created, and its creation time. It also holds optional object, int and
 * string arguments, the PeerThread it belongs to, and a callback told whether it succeeded. It
 * expires once more than 300000 ms have passed since it was built.
 */
package qnext.client.server;

public class PeerRequest
{
	public static interface RequestCallback
	{
		public void connectCallback(PeerRequest req, boolean successful);
	}

	public static final int REQUEST_TIMEOUT_MS = 300000; 
	
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;

	private int type = 0;
	private int id = 0;
	private long createdAt = 0;
	private Object[] objectArgs = null;
	private int[] intArgs = null;
	private String[] stringArgs = null;
	private RequestCallback callback = null;
	private PeerThread thread = null;
	/**
	 * Starts true; only setReady changes it.
	 */
	private boolean ready = true;

	public PeerRequest(ConnectorRegistry registry, int ty)
	{
		type = ty;
		createdAt = System.currentTimeMillis();
		// Pick a random positive id that is not yet registered
		while(true)
		{
			// Math.random lies in [0, 1), so the cast gives 0 to 2147483645, and adding 1 gives 1
			// to 2147483646. The loop repeats until findById finds no request with that id.
			id = (int)(Math.random() * (Integer.MAX_VALUE - 1)) + 1;
			if (registry.findById(id) == null)
				break;
		}
	}

	protected boolean isExpired()
	{
		long now = System.currentTimeMillis();
		long then = createdAt;
		long diff = now - then;
		
		return diff > REQUEST_TIMEOUT_MS;
	}

	public int getType()
	{
		return type;
	}

	public int getId()
	{
		return id;
	}
	
	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
	
	public boolean isReady()
	{
		return ready;
	}

	public void setCallback(RequestCallback callback)
	{
		this.callback = callback;
	}

	public Object getCallback()
	{
		return callback;
	}

	public void setThread(PeerThread thread)
	{
		this.thread = thread;
	}

	public PeerThread getThread()
	{
		return thread;
	}

	/**
	 * Returns true whether or not a callback is set; with none set, nothing is called.
	 */
	public boolean fireCallback(boolean successful)
	{
		if (callback != null)
			callback.connectCallback(this, successful);
		return true;
	}

	public void setObjectArgs(Object[] objectArgs)
	{
		this.objectArgs = objectArgs;
	}

	public Object[] getObjectArgs()
	{
		return objectArgs;
	}

	public void setIntArgs(int[] intArgs)
	{
		this.intArgs = intArgs;
	}

	public int[] getIntArgs()
	{
		return intArgs;
	}

	public void setStringArgs(String[] stringArgs)
	{
		this.stringArgs = stringArgs;
	}

	public String[] getStringArgs()
	{
		return stringArgs;
	}
}
