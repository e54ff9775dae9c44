package qnext.client.zone;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.ClassExtractor;

import java.util.StringTokenizer;

import qnext.client.JarClassLoader;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.server.parser.PeerData;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ComponentLookup;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * Parser of zone messages. It handles:
 * <br>
 * <ul>
 * <li> requests for zone data and zone selections
 * <li> acknowledgement of streamable clients
 * <li> calls routed to the zone handler
 * <li> streamed code and resources sent back to the client
 * </ul>
 */

public class ZoneMessageParser extends PeerData {

	/** handler of the active zone */
	
	private ZoneExtension handler = null;
	
	public ZoneExtension getHandler() {
		return handler;
	}

	public void setHandler(ZoneExtension handler) {
		this.handler = handler;
	}

	/**
	 *Return the parser name.
	 */
	
	
	@Override
	public String getName()
	{
		return "PeerLink Zone Parser";
	}

	
	// /////////////////////////////////////////////////////////////////////
	// PARSE METHODS
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Passes external class wrappers to the handler and zone messages to {@link #handleMessage(PeerWrapper)}.
	 */
	
	
	@Override
	public boolean parseData(Object obj)
	{
		if (super.parseData(obj))
			return true;
		
		try
		{
			if (obj instanceof qnext.client.zone.ExternalClassWrapper)
			{
				qnext.client.zone.ExternalClassWrapper wrapper = (qnext.client.zone.ExternalClassWrapper) obj;
				return handler.acceptWrapper(wrapper);
			}
			else if (obj instanceof qnext.client.server.PeerWrapper)
			{
				return handleMessage((qnext.client.server.PeerWrapper) obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Receives and handles generic client messages in a client-specific fashion.
	 */
	
	
	public boolean handleMessage(qnext.client.server.PeerWrapper msg)
	{
		String data = msg.getStringData(peerThread.sendQueue);
		switch (msg.getMessageID())
		{
		case 101:
			return handleZoneRequest(msg);
		case 102:
			updateZoneSelection(msg);
			return true;
		case 103:
			return acknowledgeClient(data);
		case 104:
			return routeServerCall(data);
		case 105:
			return sendCodebase(data);
		case 106:
			return sendResource(data);
		}
		return false;
	}
	
	
	/**
	 * Returns the jar path of the loader relative to the install directory.
	 */
	
	private  String getRelativePath(qnext.client.JarClassLoader loader)
	{
		String installDir = getServerLayer().getInstallDir();
		String jarDir = loader.getJarPath();
		if(jarDir.startsWith(installDir))
			jarDir = jarDir.substring(installDir.length());
		return jarDir;
	}
	
	private String cacheKey(String fileName, String id)
	{
		return "CodeTable:Server:"+fileName+":"+id;
	}
	
	/**
	 * Sends code back to the client, fetched from the classloader that originally defined <em>that client</em>.
	 */
	
	private  boolean sendCodebase(String strData)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(strData, "\f");
			if (st.countTokens() != 2)
				return false;
			String clientKey = st.nextToken();
			String code = st.nextToken();
			boolean fromCache = false;
			if(code.startsWith("codebase://"))
			{
				fromCache = true;
				code = code.substring("codebase://".length());
			}
			Object client = (PeerClient) getServerLayer().getHostClients().lookup(clientKey);
			ClassLoader objCl = client.getClass().getClassLoader();
			String dir = getRelativePath((qnext.client.JarClassLoader)objCl);
			String jarName = ((qnext.client.JarClassLoader)objCl).getJarName();
			byte[] stream = null;
			String hash = null;
			// a codebase:// request sends the whole jar, looked up in the server cache first
			if(fromCache)
			{
				try 
				{
					if(!getServerLayer().hasDebugToken("codebase"))
					{
						stream = getServerLayer().getCacheManager().getAsset(cacheKey(code, jarName));
						if(stream != null)
						{
							if(getServerLayer().hasDebugToken("codestream"))
								System.out.println("Found cached server local codebase: " + code);
						}
					}
					if(stream == null)
					{
						ClassExtractor ce = new ClassExtractor(((qnext.client.JarClassLoader) objCl).getJarPath());
						stream = ce.getBlob();
						if(!getServerLayer().hasDebugToken("codebase"))
						{
							if(getServerLayer().hasDebugToken("codestream"))
								System.out.println("Storing cached server local codebase: " + code);
							getServerLayer().getCacheManager().putAsset(cacheKey(code, jarName), stream, -1L);
						}
					}
					hash = "codebase";
				}
				catch(Exception ce2)
				{}
			}
			if(stream == null)
			{
				ClassLoader cl = ((qnext.client.JarClassLoader) objCl);
				try
				{
					stream = ((qnext.client.JarClassLoader) cl).getEntryBytes(code, true);
					hash = ((qnext.client.JarClassLoader) cl).getEntryAttribute(code, true, "SHA1-Digest");
				}
				catch (Throwable cnfErr) 
				{}
			}
			if(getServerLayer().hasDebugToken("codestream"))
				System.out.println("Sending streamed code: " + code);
			ExternalClassWrapper wrapper = new ExternalClassWrapper(dir, jarName,
					clientKey, hash, code, stream);
			peerThread.sendObject(wrapper);
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends a resource back to the client, fetched from the classloader that originally defined <em>that client</em>.
	 */
	
	private  boolean sendResource(String strData)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(strData, "\f");
			if (st.countTokens() != 2)
				return false;
			String clientKey = st.nextToken();
			String subResId = st.nextToken();
			Object client = (PeerClient) getServerLayer().getHostClients().lookup(clientKey);
			ClassLoader objCl = client.getClass().getClassLoader();
			String dir = getRelativePath((qnext.client.JarClassLoader)objCl);
			String jarName = ((qnext.client.JarClassLoader)objCl).getJarName();
			String className = client.getClass().getName().replace('.', '/');
			className = className.substring(0, className.lastIndexOf('/'));
			className = className + "/" + subResId;
			byte[] stream = null;
			String hash = null;
			try
			{
				ClassLoader cl = ((qnext.client.JarClassLoader) objCl);
				stream = ((qnext.client.JarClassLoader) cl).getEntryBytes(className, false);
				hash = ((qnext.client.JarClassLoader) cl).getEntryAttribute(className, false, "SHA1-Digest");
			}
			catch (Throwable cnfErr)
			{}
			if(getServerLayer().hasDebugToken("codestream"))
				System.out.println("Sending streamed resource: " + className);
			ExternalClassWrapper wrapper = new ExternalClassWrapper(dir, jarName,
					clientKey, hash, subResId, stream);
			peerThread.sendObject(wrapper);
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method picks apart the raw message and attempts to route the parsed out data to the server service corresponding to the Zone that this Parser
	 * belongs to.
	 */
	
	private  boolean routeServerCall(String strData)
	{
		StringTokenizer st = new StringTokenizer(strData, "\f");
		if (st.countTokens() != 2)
		{
			handler.terminateWithReason(6); // bad message format
			return false;
		}
		String attr = st.nextToken();
		String value = st.nextToken(); // grab the actual message and pass it to the server code			
		return handler.updateNode(attr, value);
	}

	/**
	 * Confirms a client that can be streamed, answering with its key and class name.
	 */
	
	private boolean acknowledgeClient(String clientKey)
	{
		PeerClient client = (PeerClient) getServerLayer().getHostClients().lookup(clientKey);
		if (client == null)
			return false;
		try
		{
			if (!ClientProxyCalls.isStreamable(client))
				return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Error e)
		{
			e.printStackTrace();
			return false;
		}
		String data = clientKey + "\f" + client.getClass().getName();
		peerThread.sendObject((Object) new PeerWrapper(104, data, peerThread.sendQueue));
		return true;
	}

	/**
	 * Parses the received zone data into the handler's zone and updates the zone name if it changed.
	 */
	
	
	private boolean updateZoneSelection(PeerWrapper msg)
	{
		String name = handler.getZoneData() != null ? handler.getZoneData().getZoneName() : "";
		ZoneParser zParser = new ZoneParser();
		if (!zParser.parseZone(msg.getStringData(peerThread.sendQueue), handler.getZoneData()))
		{
			handler.terminateWithReason(5);                           
			return false;
		}
		String name2 = handler.getZoneData() != null ? handler.getZoneData().getZoneName() : "";
		try
		{
			if (!name.equals(name2))
			{
				handler.setZoneName(name2);
				if (handler.getClient().getSettingsModel().indexOfComponent(ComponentLookup.findComponent(handler)) >= 0)
					handler.getClient().getLiveDialog().updateTabs(true, handler, name2);
			}
		}
		catch (Exception e)
		{}
		handler.buildZone();
		return true;
	}

	public static String buildZoneXml(QnextServer si, int zoneId, boolean noService)
	{
		PeerZone zone = si.getAccountManager().getCurrentItem().getZones().findZoneById(zoneId);
		if(zone == null)
			return null;
		int sz = 4096;
		StringBuffer buf = new StringBuffer(sz);
		buf.append("<zone>");
		buf.append("<name>" + Utility.xmlEncode(zone.getZoneName()) + "</name>");
		buf.append("<uid>" + zone.getUid() + "</uid>");
		buf.append("<hash>" + zone.getHash() + "</hash>");
		buf.append("<web>" + zone.hasHttpService() + "</web>");
		buf.append("<description>" + Utility.xmlEncode(zone.getInfo().getText()) + "</description>");
		buf.append("<services>");
		for(int j = 0; j < zone.getServiceCount(); j++)
		{
			ServiceNode node = zone.getService(j);
			buf.append("<service>");
			buf.append("<anchor>");
			buf.append("<x>" + node.getAnchor().x + "</x>");
			buf.append("<y>" + node.getAnchor().y + "</y>");
			buf.append("<w>" + node.getAnchor().width + "</w>");
			buf.append("<h>" + node.getAnchor().height + "</h>");
			buf.append("</anchor>");
			buf.append("<width>" + node.getWidth() + "</width>");
			buf.append("<height>" + node.getHeight() + "</height>");
			buf.append("<top>" + node.getTop() + "</top>");
			buf.append("<left>" + node.getLeft() + "</left>");
			buf.append("<name>" + Utility.xmlEncode(node.getServiceName()) + "</name>");
			if (!noService)
				buf.append("<data>" + Utility.xmlEncode(node.getData()) + "</data>");
			buf.append("<uid>" + node.getLocalId() + "</uid>");
			PeerService client = si.createService(node.getServiceName());
			if(client != null)
			{
				JarClassLoader serviceCl = (JarClassLoader) client.getClass().getClassLoader();
				buf.append("<jar>" + serviceCl.getJarName() + "</jar>");
				// client
				buf.append("<client>");
				buf.append("<name>" + Utility.xmlEncode(ServerServiceMessenger.getClientName(client)) + "</name>");
				buf.append("<version>" + Utility.xmlEncode(ServerServiceMessenger.getClientVersion(client)) + "</version>");
				buf.append("</client>");
				// server node
				buf.append("<synopsis>");
				buf.append("<server>" + Utility.xmlEncode(node.getPeerService().getName()) + "</server>");
				PeerClient site = (PeerClient) si.getHostClients().lookup(
						ServerServiceMessenger.getClientName(client));
				buf.append("<client>" + Utility.xmlEncode(site.getName()) + "</client>");
				buf.append("</synopsis>");
			}
			buf.append("</service>");
		}
		buf.append("</services>");
		buf.append("</zone>");
		return buf.toString();
	}

	
	public static boolean sendZoneXml(QnextServer si, PeerThread thread,
				int zoneId, boolean noService, int msg)
	{
		try
		{
			String newZone = buildZoneXml(si, zoneId, noService);
			if(newZone == null)
				return false;
			if(!thread.isMainPipe())
			{
				PeerZone zone = si.getAccountManager().getCurrentItem().getZones().findZoneById(zoneId);
				if(zone == null)
					return false;
				zone.attachThread(thread);
			}
			thread.sendObject((Object) new PeerWrapper(msg, newZone, thread.sendQueue));
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends the data of the requested zone to the client.
	 */
	
	private boolean handleZoneRequest(PeerWrapper msg)
	{
		int zoneId = 0;
		try
		{
			zoneId = Integer.parseInt(msg.getStringData(peerThread.sendQueue));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return sendZoneXml(getServerLayer(), peerThread, zoneId, false, 102);
	}
	
}
