/*
 * Keeps a list of ClientSubscriber objects with no null and no duplicate entries, and passes a
 * global state change to each of them in the order they were added.
 */
package qnext.services.peernode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientSubscriberList
{
	// Listeners subscribed to this list
	private final List subscribers;

	public ClientSubscriberList()
	{
		subscribers = Collections.synchronizedList(new ArrayList());
	}

	public void add(ClientSubscriber s)
	{
		// Ignoring nulls and entries already present means each subscriber is notified at most
		// once per broadcast.
		if (s == null || subscribers.contains(s))
		{
			return;
		}

		subscribers.add(s);
	}

	public void remove(ClientSubscriber s)
	{
		if (s == null || !subscribers.contains(s))
		{
			return;
		}

		subscribers.remove(s);
	}

	public void setGlobalState(int state, String message)
	{
		// Holding the list's own lock for the whole loop keeps other threads from adding or
		// removing between size() and get(i).
		synchronized (subscribers)
		{
			for (int i = 0; i < subscribers.size(); i++)
			{
				ClientSubscriber subscriber = (ClientSubscriber) subscribers.get(i);

				subscriber.setGlobalState(state, message);
			}
		}
	}

}
