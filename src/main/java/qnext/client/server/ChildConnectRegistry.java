/*
 * Holds pending child connections of HTTP processes until a lookup claims them or their timeout
 * passes. addChildConnect records a process with an id and a wait time. resolveChildConnect
 * returns the entry whose id and service identification match, removing it so each entry resolves
 * only once. Both methods are synchronized on the registry, so a scan never runs while an entry is
 * being added.
 */
package qnext.client.server;

import java.util.ArrayList;

public class ChildConnectRegistry
{
		private QnextServer controller = null;
		/**
		 * Entries stay in insertion order, so among duplicates the earliest added resolves first.
		 */
		private ArrayList connections = new ArrayList();
		
		public ChildConnectRegistry(QnextServer controller)
		{
			this.controller = controller;
		}
		
		public synchronized boolean addChildConnect(qnext.client.http.HTTPProcess source, int identification, int waitTimeoutMs)
		{
			if (controller.hasDebugToken("http"))
			{
				System.out.println("Adding http child connect: " + source.getService().getIdentification() + " - " + identification);
				System.out.println("Timeout set to: " + waitTimeoutMs);
			}
			return connections.add(new PendingChildConnect(source, identification, waitTimeoutMs));
		}

		public synchronized qnext.client.http.HTTPProcess resolveChildConnect(String source, int identification)
		{
			for (int i = 0; i < connections.size(); i++)
			{
				PendingChildConnect pending = (PendingChildConnect)connections.get(i);
				
				try
				{
					long start = pending.createdAt;
					long end = System.currentTimeMillis();
					
					int limit = pending.timeoutMs;
					
					// Expired entries are pruned during lookups. After one is removed, the scan
					// restarts from the beginning by recursion, because removal shifts the
					// indices. An entry added with a 0 ms timeout expires on its first scan.
					if (end - start >= limit)
					{
						if (controller.hasDebugToken("http"))
						{
							try
							{
								System.out.println("Removing expired http child connect for ID: " + pending.connection.getService().getIdentification());							
								System.out.println("start = " + start + "   end = " + end);
								System.out.println("Time elapsed since creation of child connect: " + (end-start));
							}
							catch (Exception ex)
							{
								
							}
						}
						connections.remove(pending);
						return resolveChildConnect(source, identification);
					}
					else if (pending.id == identification && pending.connection.getService().getIdentification().equalsIgnoreCase(source))
					{
						if (controller.hasDebugToken("http"))
						{
							System.out.println("Child connect resolved and removed: " + pending.connection.getService().getIdentification() + " - " + pending.id);
						}
						connections.remove(pending);
						return (pending.connection);	
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (controller.hasDebugToken("http"))
			{
				System.out.println("Child connect unresolved: " + source + " : " + identification);
			}
			return null;
		}
		
		private class PendingChildConnect
		{
			private qnext.client.http.HTTPProcess connection = null;
			private int id = 0;
			private int timeoutMs = 0;
			private long createdAt = 0;
			
			public PendingChildConnect(qnext.client.http.HTTPProcess source, int identification, int timeoutMs)
			{
				connection = source;
				id = identification;
				this.timeoutMs = timeoutMs;
				createdAt = System.currentTimeMillis();
			}
		}
}
