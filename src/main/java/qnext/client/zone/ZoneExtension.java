/*
 * Shows one zone hosted on a peer node. It connects to that node, asks for the zone's profile,
 * lays out one panel per service, and hides the progress panel once every service connector
 * reports connected. initialize runs setupTask on the event thread and starts the peer connection,
 * whose result arrives in connectCallback. buildZone places the service panels and binds each one,
 * either connecting it directly or handing it to a loader keyed by client name. acceptWrapper and
 * updateNode then feed those loaders. Any failure goes through terminateWithReason, which records
 * the first reason, stops the threads, queues an error page, and may start a reconnect worker. The
 * closed flag, reason and zonePanel are shared by event-thread tasks, peer callbacks and that
 * worker.
 */
package qnext.client.zone;

import com.zalrelix.skin.GraphPaperLayout;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.implement.LiveZonePanel;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.gui.LoadingPanel;
import qnext.gui.SkinnedTabbedPane;
import qnext.services.DefaultLiveZoneExtension;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ComponentLookup;

public class ZoneExtension 
       extends DefaultLiveZoneExtension 
	   implements PeerThread.ShutdownListener, PeerRequest.RequestCallback, LiveZonePanel
{	
	/**
	 * zoneId is the key used to find the hosting node in the contact list and to tell local from
	 * remote in getTitle. nodeId is the zone's id on that node; it is looked up in the node's
	 * external zone list and sent as text in wrappers 15 and 101.
	 */
	protected int zoneId;
	protected int nodeId;
	
	private ZonePanelManager		zoneOwner;
	/**
	 * The handler is set to this in the constructor, and connectCallback installs the parser on
	 * the peer thread.
	 */
	private ZoneMessageParser				zoneListener      = new ZoneMessageParser();
	private PeerThread				peerThread        = null;
	private PeerZone				zoneData          = null;
	private ZoneLayoutPanel		    zonePanel         = null;
	private PeerNodeClient   		peerNodeClient    = null;
	/**
	 * Holds one connector per laid-out service; loaders in threadList are shared by client name.
	 */
	private ZoneBindingRegistry     nodeList          = new ZoneBindingRegistry(this);
	private ZoneRegistry    	    threadList        = new ZoneRegistry(this);	
	private LoadingPanel            progressBar       = null;
	/**
	 * closed is set by shutdownThreads so that later callbacks return early. reason keeps the
	 * first failure code until resetState clears it.
	 */
	private boolean					activated         = false;
	private boolean					closed            = false;
	private boolean					tabbed            = true;
	private int						reason            = REASON_NONE;
	private String					nodeName          = "";
	private Hashtable				searchCriteria    = null;
	private String					zoneName          = null;
	/**
	 * Each reconnect worker gives up 3 minutes after it starts. reconnectTimes is a sliding window
	 * of the start times of the last 4 workers, and a full window whose oldest entry is under 70
	 * seconds old stops retrying. Workers check every 12 seconds.
	 */
	private static final int 		MAX_RECONNECT_MS    = 3 * 60 * 1000;
	private static final int 		MAX_RECONNECT_ATTEMPTS = 4;
	private static final int		RECONNECT_WINDOW_MS = 70 * 1000;
	private static final int		RECONNECT_WAIT_MS   = 12 * 1000; 
	private int						reconnectCount      = 0;
	private	long[]					reconnectTimes      = new long[MAX_RECONNECT_ATTEMPTS];

	public ZoneExtension(ZonePanelManager zoneOwner, int zone, int node, String name)
	{
		this.zoneOwner = zoneOwner;
		this.zoneId     = zone;
		this.nodeId     = node;
		this.zoneName   = name;
		// This placeholder stays until initialize finds the hosting node and takes its name.
		nodeName        = zoneOwner.getContext().skin.findStringTableEntry("node.unknown");
		progressBar     = new LoadingPanel(zoneOwner.getContext().skin);
		zoneListener.setHandler(this);
	}

	private void resetState()
	{
		// A fresh PeerZone per open keeps profile data from a previous attempt out of the new one.
		// Clearing reason lets terminateWithReason act again.
		zoneData = new PeerZone(getClient());		
		reason = REASON_NONE;
		closed = false;
		activated = false;
		progressBar.reset();
	}

	public PeerZone getZoneData()
	{
		return zoneData;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public QnextServer getClient()
	{
		return zoneOwner.getContext();
	}

	public int getZoneId()
	{
		return zoneId;
	}
	
	public String getNodeName()
	{
		return nodeName;
	}

	public ZoneBindingRegistry getNodeList()
	{
		return nodeList;
	}

	public void setNodeName(String name, boolean refresh)
	{
		// name must be non-null. An equal name changes nothing, not even the tab title.
		if(name.equals(nodeName))
			return;

		nodeName = name;

		SkinnedTabbedPane tabs = getClient().getSettingsModel();
		int index = tabs.indexOfComponent(ComponentLookup.findComponent(this));

		// An index of -1 means this panel is not a tab, for example when it was opened untabbed,
		// so only the stored name changes.
		if(index >= 0)
		    {
			tabs.setTitleAt(index, name + ": " + getZoneData().getName());

			if(refresh)
				getClient().getLiveDialog().requestRefresh(true);
		    }
	}

	public ZonePanelManager getZoneOwner()
	{
		return zoneOwner;
	}

	@Override
	public boolean getSearchEnabled()
	{
		return true;
	}

	@Override
	public boolean getVoiceChat()
	{		
		// Only an exact client name match of "QNVOICECLNT" among the profile's services counts as
		// voice chat.
		for(int i = 0; i < zoneData.getServiceCount(); i++)
		{
			ServiceNode node = zoneData.getService(i);

			if(node.getClientName().compareTo("QNVOICECLNT") == 0)
				return true;
		}
		return false;
	}
	
	@Override
	public JComponent getZonePanel()
	{
		return zonePanel;
	}

	@Override
	public void close()
	{
		// Threads are shut down only once; a closed zone still has its panel removed from the tab
		// pane.
		if(closed == false)
			synchronized (this) { shutdownThreads(); }

		if(zonePanel != null)
		    synchronized (this) { getClient().getSettingsModel().remove(zonePanel); }

		zonePanel = null;
	}

	protected void setZoneName(String name)
	{
		zoneName = name;
	}

	private void shutdownThreads()
	{
		// closed is set before aborting the thread so callbacks arriving meanwhile are ignored.
		// Loaders and bindings are then torn down on the event thread by cleanupTask.
		closed = true;
		
		if(peerThread != null)
		    {
			peerThread.abort();
			peerThread = null;
		    }

		Toolbox.invokeLater(cleanupTask);
	}
	
	@Override
	public void sendActivateMessage(boolean on)
	{		
		activated = on;
		
		// The snapshot keeps the loop independent of registry changes. Each binding's failure is
		// caught separately so the others still get the message.
		Object[] bindings = nodeList.toArray();
		
		for(int i = 0; i < bindings.length; i++)	
			try
		    {
			ZoneConnector binding = (ZoneConnector)bindings[i];
			
			if(binding.hasClient())
			    ClientProxyCalls.zoneActivate(binding.getClient(), on);
		    }
		catch(Exception e) { e.printStackTrace(); }
		catch(Error e) { e.printStackTrace(); }
	}	

	public boolean isActivated()
	{
		return activated;
	}

	public boolean hasSearchCriteria()
	{
		return (searchCriteria != null);
	}

	@Override
	public String getTitle()
	{		
		// The prefix is the remote text unless the zone key equals the account's current key. The
		// template then gets %1 = node name and %2 = zone id, e.g. node "Desk" and id 42 fill in
		// "Desk" and "42".
		return
			((getZoneId() != zoneOwner.getContext().getAccountManager().getCurrentKey())? zoneOwner.getContext().skin.findStringTableEntry("client.remote") :
			 zoneOwner.getContext().skin.findStringTableEntry("client.local")) +
		    Toolbox.replaceAll(Toolbox.replaceAll(zoneOwner.getContext().skin.findStringTableEntry("client.share.uid"), "%1", getNodeName()),
				    "%2", Integer.toString(getZoneId()));
	}

	public static String buildZoneUrl(int zoneid, String zname)
	{
		return "qn://" + zoneid + "/" + zname;
	}		

	@Override
	public String getURL()
	{
		return buildZoneUrl(getZoneId(), getZoneData().getName());
	}

	@Override
	public void setNewSearchCriteria(Hashtable grid)
	{		
		// A null table is ignored and keeps the earlier criteria. A new table is announced to
		// every binding that already has a client.
		if(grid == null)
			return;
		
		searchCriteria = grid;

		Object[] bindings = nodeList.toArray();		
		
		for(int i = 0; i < bindings.length; i++)		
			try
		    {
			ZoneConnector binding = (ZoneConnector)bindings[i];			
			
			if(binding.hasClient())
			    ClientProxyCalls.initializeSearchCriteria(binding.getClient());
		    }
		catch(Exception e) { e.printStackTrace(); }
		catch(Error e) { e.printStackTrace(); }
	}
		
	/*
	 * Event methods
	 */	

	public void threadShutDownCallback(PeerThread thread)
	{
		// This only acts when the peer thread ends while the zone is still open. The given-up
		// reason then starts a ReconnectThread, which keeps polling only while closed stays true.
		if(closed == false)
			{
			closed = true;
			terminateWithReason(REASON_RECONNECT_GIVEN_UP);
			}
	}

	public void onPanelReady(ZoneConnector binding)
	{
		// Each binding whose client is ready bumps the progress panel's failed counter before it
		// is connected.
		progressBar.setFailed(progressBar.getFailed() + 1);
		binding.connect();
	}

	private void showPanels()
	{
		// The panels are revealed and the progress panel is removed on the event thread. zonePanel
		// must still be set when this runs.
		Toolbox.invokeLater(new Runnable() {
			public void run()
			{
				for(int i = 0; i < nodeList.getBindingCount(); i++)
					nodeList.getBinding(i).getPanel().setVisible(true);

				zonePanel.remove(progressBar);
				zonePanel.revalidate();
				zonePanel.repaint();
			}
		} );
	}

	public void onNodeChanged(ZoneConnector binding)
	{
		if(closed)
			return;

		// Every change bumps the skipped counter. The panels appear only when every binding is
		// STATE_CONNECTED, and each later all-connected change queues showPanels again.
		progressBar.setSkipped(progressBar.getSkipped() + 1);
		boolean showall = true;
		Object[] bindings = nodeList.toArray();

		for(int i = 0; i < bindings.length; i++)
			if(((ZoneConnector)bindings[i]).getState() != ZoneConnector.STATE_CONNECTED)
			    {
				showall = false;
				break;
			    }
		
		if(showall)
			showPanels();
	}

	/*
	 * Lays out a panel for each service of the zone profile and starts
	 * loading the clients that are not available yet
	 * */
	public synchronized void buildZone()
	{				
		if(closed)
			return;

		String status = getClient().skin.findStringTableEntry("client.constructing.zone");

		progressBar.setStatusText(status);
		progressBar.setTotal(zoneData.getServiceCount());
		progressBar.setQueued(20);
		progressBar.setActive(true);
		getClient().getSettingsModel().notifyListener();

		ArrayList pendingBindings = new ArrayList();
		// One pooled panel is taken per service before layout, so pool[i] pairs with service i.
		JPanel[] pool = new JPanel[zoneData.getServiceCount()];

		for(int i = 0; i < pool.length; i++)		
		    pool[i] = PanelPool.getInstance().takePanel();		
		
		for(int i = 0; i < zoneData.getServiceCount(); i++)
		    {
			ServiceNode node = zoneData.getService(i);
			// The constraint pair is the service's anchor plus its pixel rectangle. setupTask uses
			// (0,0,100,100) with a zero rectangle for full-size content on the 100 by 100 layout.
			Rectangle[] area = new Rectangle[2];
			
			area[0] = node.getAnchor();
			area[1] = new Rectangle(node.getLeft(), node.getTop(), node.getWidth(), node.getHeight());
			zonePanel.add(pool[i], area);

			ZoneConnector binding = nodeList.addBinding(pool[i], node);
			
			// A binding that already has a client connects at once; the rest wait for a loader.
			if(binding.hasClient())
			    onPanelReady(binding);
			else
			    pendingBindings.add(binding);
			
			progressBar.setLoaded(progressBar.getLoaded() + 1);
		    }
		
		for(int i = 0; i < pendingBindings.size(); i++)
		    {
			ZoneConnector binding = (ZoneConnector)pendingBindings.get(i);
			// Services sharing a client name share one loader, so two such services cause a single
			// request 103 below.
			ZoneLoader   loader = threadList.findZone(binding.getNode().getClientName());
			
			if(loader == null)
			    loader = threadList.createZone(peerThread, binding.getNode());
			
			loader.addListener(binding);
		    }
		
		for(int i = 0; i < threadList.zoneCount(); i++)
		    {
			ZoneLoader loader = threadList.getZone(i);

			peerThread.sendObject((Object) new PeerWrapper(103,
															  loader.getUserName(),
															  peerThread.sendQueue));
		    }

		// With no services no connector ever reports a change, so the panels are shown here.
		if(zoneData.getServiceCount() == 0)
			showPanels();
	}

	public final static int REASON_NONE                = 0;
	public final static int REASON_NODE_OFFLINE        = 1;
	public final static int REASON_CONNECT_FAILED      = 2;
	public final static int REASON_NODE_MISSING        = 3;
	public final static int REASON_RECONNECT_GIVEN_UP  = 4;
	public final static int REASON_CLOSED_BY_PEER      = 5;
	public final static int REASON_NO_WRAPPER          = 6;
	public final static int REASON_NO_CLIENT           = 7;
	public final static int REASON_UNKNOWN_ZONE        = 8;
	public final static int REASON_UNKNOWN_CLIENT      = 9;
	public final static int REASON_PROFILE_FAILED      = 10;
	public final static int REASON_SHUTDOWN		       = 11;
	public final static int REASON_TIMEOUT     	       = 12;

	public boolean acceptWrapper(ExternalClassWrapper wrap)
	{
		// Each rejection below also terminates the zone: a null wrapper with the unknown-zone
		// reason, and a client name with no loader with the unknown-client reason.
		if(closed)
			return false;

		if(wrap == null)
		    {
			terminateWithReason(REASON_UNKNOWN_ZONE);
			return false;
		    }

		ZoneLoader loader = threadList.findZone(wrap.getClientName());

		if(loader == null)
		    {
			terminateWithReason(REASON_UNKNOWN_CLIENT);
			return false;
		    }

		loader.addWrapper(wrap);
		return true;
	}

	public boolean updateNode(String clientname, String classname)
	{
		if(closed)
			return false;

		ZoneLoader loader = threadList.findZone(clientname);

		if(loader == null)
		    {
			terminateWithReason(REASON_NO_CLIENT);
			return false;
		    }

		loader.setMainClassName(classname);

		// A failed start is reported as REASON_NO_CLIENT, the same as a missing loader.
		boolean ok = loader.startLoading();

		if(ok == false)
			terminateWithReason(REASON_NO_CLIENT);

		return ok;
	}

	private URL loadErrorUrl(int error) throws MalformedURLException
	{
		String[] langs = { "", "." + Skin.getPartialLanguageToken(), "." + Skin.getFullLanguageToken() };
		String errorStr = Integer.toString(error);
		File file = null;

		// Codes are zero-padded to four digits, e.g. 7 becomes "0007".
		while(errorStr.length() < 4)
			errorStr = "0" + errorStr;

		String base = getClient().getInstallDir() + "errors/" + errorStr;

		// The most specific name is tried first: base.full.htm, then base.partial.htm, then
		// base.htm. If none exists, the URL of the last one tried (base.htm) is returned anyway.
		for(int i = langs.length - 1; i >= 0; i--)
		    {
			file = new File(base + langs[i] + ".htm");

			if(file.exists())
				return file.toURI().toURL();
		    }

		return (file == null)? null : file.toURI().toURL();
	}

	private InstanceQuery createErrorPane(int code)
	{
		InstanceScrollPane pane = (InstanceScrollPane) getClient().skin.utility.createTemplateTextEdit(true, true);
		InstanceTextPane   page = (InstanceTextPane)   pane.getViewport().getView();

		pane.setBorder(null);
		page.setContentType("text/html");
		page.setEditable(false);
		page.setBorder(null);

		// Any failure, including an error page that does not exist, falls back to the localized
		// message with the code filled in.
		try { page.setPage(loadErrorUrl(code)); }
		catch(Exception e)
		    {
			String html = Toolbox.replaceAll(getClient().skin.findStringTableEntry("client.unable.to"), "%1", Integer.toString(code));
			page.setText("<html><body>" + html + "</body></html>");
		    }

		return pane;
	}

	public int getReason()
	{
		return reason;
	}

	public boolean hasFailed()
	{
		return (reason != REASON_NONE);
	}
	
	public void terminateWithReason(int reason)
	{
		// The first reason wins; later calls do nothing until resetState. reason is stored before
		// showErrorTask is queued because that task reads it.
		if(this.reason != REASON_NONE)
			return;
		this.reason = reason;		
		shutdownThreads();		
		Toolbox.invokeLater(showErrorTask);

		if(reason == REASON_RECONNECT_GIVEN_UP)
			new ReconnectThread().start();
	}

	private class ReconnectThread extends Thread
	{
		long startedAt;
		
		public ReconnectThread()
		{
			super();
			startedAt = System.currentTimeMillis();
			super.setDaemon(true);
			setName("Zone reconnection worker thread");

			// A full window drops its oldest start time by shifting left. For example, starts t1
			// to t4 followed by a new start at t5 leave t2, t3, t4, t5.
			if(reconnectCount == MAX_RECONNECT_ATTEMPTS)
			{
				for(int i = 0; i < reconnectCount - 1; i++)
					reconnectTimes[i] = reconnectTimes[i + 1];
				reconnectCount--;
			}
			
			reconnectTimes[reconnectCount++] = System.currentTimeMillis();
		}

		@Override
		public synchronized void run()
		{
			// try to reconnect if we ever get back online
			while(true)
			    {
				// wait for 12 seconds
				try { wait(RECONNECT_WAIT_MS); }
				catch(InterruptedException e) { }
					
				// The loop stops after 3 minutes, or when the 4 recorded starts all fall within 70
				// seconds (e.g. starts at 0, 10, 20 and 30 s, checked at 42 s), or when the panel
				// is gone, the zone is open again, or there is no node.
				if(System.currentTimeMillis() - startedAt > MAX_RECONNECT_MS ||
				   (reconnectCount == MAX_RECONNECT_ATTEMPTS && (System.currentTimeMillis() - reconnectTimes[0] < RECONNECT_WINDOW_MS)) ||
				   zonePanel == null || closed == false || peerNodeClient == null)
					break;

				// Once the node is online with a free thread, the zone is reopened through the
				// owner on the event thread and the worker exits.
				if(peerNodeClient.isOnline() && peerNodeClient.threads.findAvailable() != null)
				    {
					// reconnect and exit
					Toolbox.invokeAndWait(new Runnable() { public void run() { zoneOwner.openPanel(zoneId, nodeId, nodeName, null); } } );
					break;
				    }
			    }
		}
	}

	/*
	 * PeerRequest.RequestCallback implementation
	 * Called when the node connection request completes
	 * */
	public void connectCallback(PeerRequest request, boolean success)
	{
		// A failed request or one without a thread counts as a missing node.
		if(success == false || request.getThread() == null)
		    {
			terminateWithReason(REASON_NODE_MISSING);
			return;
		    }

		peerThread = request.getThread();

		String status = Toolbox.replaceAll(Toolbox.replaceAll(getClient().skin.findStringTableEntry("status.zone.connection"),
											  "%1", Integer.toString(peerThread.getNodeId())),
								   "%2", zoneData.getName());
		peerThread.setName(status);

		// If the zone closed while connecting, the new thread is aborted instead of being used.
		if(closed)
		    {
			peerThread.abort();
			return;
		    }
		
		// Wrapper 15 opens the zone. The parser, zoned flag and shutdown listener are set before
		// the profile request 101 goes out.
		peerThread.sendObject((Object) new PeerWrapper(15,
													      Integer.toString(nodeId),
													      peerThread.sendQueue));
		peerThread.setParser(zoneListener);
		peerThread.setZoned(true);
		peerThread.addShutdownListener(this);
		progressBar.setQueued(10);
		
		String requestStatus = Toolbox.replaceAll(getClient().skin.findStringTableEntry("client.requesting.profile"),
										     "%1", zoneData.getName());

		progressBar.setStatusText(requestStatus);
		peerThread.sendObject((Object) new PeerWrapper(101,
													      Integer.toString(nodeId),
													      peerThread.sendQueue));
	}	

	public String getSearchValue(String criteria)
	{
		if(searchCriteria == null)
			return "";

		// An absent key yields "", just as absent criteria do.
		String value = (String)searchCriteria.get(criteria);

		return (value == null)? "" : value;
	}

	/*
	 * Post construction setup, connects to the node that hosts the zone
	 * */
	@Override
	public void initialize(boolean tabbed, Hashtable table)
	{
		this.searchCriteria = table;		
		PeerNode localNode = this.getClient().getAccountManager().getContactList().getNodes().findNode(zoneId);

		if(localNode != null)
			nodeName = localNode.getName();
		
		synchronized (this)
		{
			this.tabbed = tabbed;
			// State is reset before setupTask runs because setupTask writes into the new zoneData.
			resetState();
		}

		// setupTask runs first so zonePanel exists for the error page that any of the failures
		// below queues.
		Toolbox.invokeAndWait(setupTask);

		synchronized (this)
		{
			if(localNode == null)
			    {
				terminateWithReason(REASON_NODE_OFFLINE);
				return;
			    }

			if(localNode.isPeerClient() == false)
			    {
				terminateWithReason(REASON_NODE_OFFLINE);
				return;
			    }
			
			peerNodeClient = (PeerNodeClient)localNode;

			// The node is reachable but does not list this zone id.
			if(peerNodeClient.externZoneList.findZoneById(nodeId) == null)
			    {
				terminateWithReason(REASON_CONNECT_FAILED);
				return;
			    }
			
			String status = Toolbox.replaceAll(Toolbox.replaceAll(getClient().skin.findStringTableEntry("client.connecting.to"), "%1", zoneName), "%2", nodeName);
			progressBar.setStatusText(status);
			progressBar.setQueued(0);
		}

		PeerRequest request = getClient().getStatusManager().createRequest(3);
		// The callback is attached before connecting so connectCallback receives the result.
		request.setCallback(this);
		getClient().connectPeer(peerNodeClient, 4, request.getId(), true);
	}

	/*
	 * Tasks run on the event dispatch thread
	 * */
	Runnable cleanupTask = new Runnable()
	    {
		public void run()
		{
			// Items are always removed at index 0 until the registries are empty. Loaders are
			// cancelled, and each binding's panel is taken out of the live window before it is
			// disconnected.
			for(; threadList.zoneCount() > 0; )
			    {
				ZoneLoader loader = threadList.getZone(0);

				loader.cancel();
				threadList.removeZone(loader);
			    }
			
			for(; nodeList.getBindingCount() > 0; )
			    {
				ZoneConnector binding = nodeList.getBinding(0);

				getClient().getLiveDialog().getWindow().removeChild(binding.getPanel(), false, true);
				binding.disconnect();
				nodeList.removeBinding(binding);
			    }
			
			if(zonePanel != null)
				zonePanel.removeAll();
		}
	};

	Runnable showErrorTask = new Runnable()
	    {
		public void run()
		{			
			if(zonePanel != null)
			    {
				// The error page shows the reason current when this task runs and fills the whole
				// layout.
				InstanceQuery component = createErrorPane(reason);				
				Rectangle[] area = new Rectangle[2];
				
				area[0] = new Rectangle(0, 0, 100, 100);
				area[1] = new Rectangle(0, 0, 0, 0);				
				zonePanel.add(component.getBaseComponent(), area);				
				zonePanel.invalidate();
				zonePanel.validate();
					getClient().getLiveDialog().requestRefresh(true);
			    }
		}
	};

	Runnable setupTask = new Runnable()
	    {
		public void run()
		{			
			zoneData.setName(zoneName);
			zoneData.setUid(nodeId);
			
			// Tabbed mode builds a new panel and tab. Otherwise the existing zonePanel is cleared
			// and reused, so it must already exist.
			if(tabbed)
				zonePanel = new ZoneLayoutPanel();
			else
				zonePanel.removeAll();

			zonePanel.setOpaque(false);
			zonePanel.setLayout(new GraphPaperLayout(new Dimension(100, 100),0,0));
			zonePanel.setFocusable(false);
			
			Rectangle[] area = new Rectangle[2];

			area[0] = new Rectangle(0, 0, 100, 100);
			area[1] = new Rectangle(0, 0, 0, 0);
			
			if(tabbed)
				getClient().getSettingsModel().addTab(nodeName + ": " + zoneName, zonePanel);
			else
				getClient().getLiveDialog().requestRefresh(true);
			
			// The progress panel fills the layout until showPanels removes it.
			zonePanel.add(progressBar, area);
			zonePanel.validate();
			zonePanel.repaint();
		}
	};

	// The names callers use for the members above.
	public void renameZone(String name, boolean refresh) { setNodeName(name, refresh); }
}
