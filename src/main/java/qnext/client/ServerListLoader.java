/*
 * Fetches the server's version list and, when the reply succeeds and its flat data splits evenly
 * into groups of four strings, turns each group into a ClientJar inside a FileEntryList; isLoaded
 * and getFileList report the outcome afterwards.
 */
package qnext.client;

import java.util.ArrayList;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;
import qnext.client.update.ClientJar;
import qnext.client.update.FileEntryList;

public class ServerListLoader
{
	private ArrayList entries = null;
	private FileEntryList fileList = null;
	private QnextServer context=null;	
	public ServerListLoader(QnextServer context)
	{
		this.context=context;
	}
	public boolean load()
	{
		QNextServerLayer.ServerResponse resp = this.context.serverLayer.versionList();
		// Only error code 1 is treated as a successful reply.
		if (resp.getErrorCode() == 1) 
		{
			entries = (ArrayList)resp.getServerData();

			//
			// Check the list is of the correct format.
			//
			if (entries.size() % 4 == 0)
			{
				//
				// Transform the entries into a list of ClientJar objects.
				//
				fileList = new FileEntryList(this.context);
				// Steps four at a time: for 8 strings, i takes 0 and 4, giving two ClientJar
				// objects, with the second string of each group parsed as a long; 7 strings would
				// fail the size check, leaving entries null so load returns false.
				for (int i = 0; i < entries.size(); i += 4)
				{
					fileList.addEntry(new ClientJar((String)entries.get(i), Long.parseLong((String)entries.get(i+1)), (String)entries.get(i+2), null, (String)entries.get(i+3)));
				}
			}
			else
			{
				entries = null;
			}
		}
		return (entries != null);
	}
	public boolean isLoaded()
	{
		return entries != null;
	}
	public FileEntryList getFileList()
	{
		return fileList;
	}
}
