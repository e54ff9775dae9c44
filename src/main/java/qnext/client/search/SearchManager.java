package qnext.client.search;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;

/**
 * Zone search across the peers. The user's own searches are sent to the online peers and their
 * results shown in the ZONE_SEARCH window; requests from peers go to the SearchCache, which
 * searches the local zones and passes them on, and the answers to requests passed on are
 * gathered here and sent back.
 */
public class SearchManager implements ApplicationCallback
{
	/** Milliseconds between checks for own searches that have ended. */
	private static final int CHECK_INTERVAL_MS = 1000;

	private QnextServer server;
	private SearchCache cache;
	/** The user's own searches, newest first as in the results tree. */
	protected SearchList searchList = new SearchList();
	private int nextSearchID = 0;

	private SkinDialog dialog = null;
	private SearchTreePanel tree = null;
	private InstanceTextField searchField = null;
	private InstanceCheckBox propagateCheck = null;
	private InstanceQuery stopButton = null;
	private InstanceQuery clearButton = null;
	private StatusControl statusControl = null;
	private Timer completionTimer = null;
	private int openCount = 0;

	public SearchManager(QnextServer server)
	{
		this.server = server;
		cache = new SearchCache(this);
	}

	public QnextServer getServer()
	{
		return server;
	}

	public QnextServer getClient()
	{
		return server;
	}

	/**
	 * Shows the search window.
	 */
	public void show()
	{
		Skin.validateThread();
		try {
			if (dialog == null)
				buildDialog();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		updateMenuState();
		dialog.setVisible(true);
		dialog.toFront();
	}

	/**
	 * Shows the search window ready for a new search.
	 */
	public void openSearch()
	{
		show();
		if (searchField != null)
		{
			searchField.selectAll();
			searchField.getBaseComponent().requestFocusInWindow();
		}
	}

	private void buildDialog() throws Exception
	{
		dialog = new SkinDialog(server.skin, this, server.getMainFrame(), "ZONE_SEARCH", false, null);
		searchField = (InstanceTextField)dialog.getSkinContentPane().findComponent("SEARCH.text", InstanceTextField.class);
		propagateCheck = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("SEARCH.propagate", InstanceCheckBox.class);
		stopButton = dialog.getSkinContentPane().findComponent("SEARCH.stop");
		clearButton = dialog.getSkinContentPane().findComponent("SEARCH.clear");
		InstanceLabel label = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		if (label != null)
		{
			statusControl = new StatusControl(label);
			statusControl.registerIdentity(2, "error", server.skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0)));
		}
		// The skin lays out a plain tree; the results tree takes its template, place and size.
		InstanceTree placeholder = (InstanceTree)dialog.getSkinContentPane().findComponent("SEARCH.results", InstanceTree.class);
		ComponentTree template = (ComponentTree)placeholder.getComponentTemplate();
		FrameTree component = (FrameTree)placeholder.getFrameComponent();
		tree = new SearchTreePanel(this, server, dialog, template, component, component.getBorderInsets(server.skin, template));
		tree.setBorder(placeholder.getBorder());
		Container parent = placeholder.getParent();
		if (parent instanceof JViewport)
			((JViewport)parent).setView(tree);
		else
		{
			tree.setBounds(placeholder.getBounds());
			int index = parent.getComponentZOrder(placeholder);
			parent.remove(placeholder);
			parent.add(tree, index);
		}
		if (searchField != null)
			searchField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startSearch();
				}
			});
	}

	/**
	 * "search" starts a search for the text typed, "stop" stops the selected searches and
	 * "clear" removes them.
	 */
	public void parseAction(InstanceQuery query, String[] tokens, int count)
	{
		Skin.validateThread();
		if (count <= 2 || dialog == null)
			return;
		String command = tokens[2];
		if (command.equalsIgnoreCase("search"))
			startSearch();
		else if (command.equalsIgnoreCase("stop"))
		{
			int[] selected = searchList.getSelectedIndices();
			for (int i = 0; i < selected.length; i++)
			{
				SearchObject search = searchList.getSearchAt(selected[i]);
				if (!search.isComplete())
					tree.performAction(SearchTreePanel.MENU_STOP, null, search);
			}
		}
		else if (command.equalsIgnoreCase("clear"))
			tree.performAction(SearchTreePanel.MENU_CLEAR, null, null);
	}

	/**
	 * Sends the typed text as a new search to the online friends; passed on by them when the
	 * propagate box is ticked.
	 */
	private void startSearch()
	{
		String text = searchField.getText().trim();
		if (text.length() == 0)
			return;
		int type = (propagateCheck != null && propagateCheck.isSelected()) ? SearchObject.TYPE_PROPAGATE : SearchObject.TYPE_REMOTE;
		SearchObject search = new SearchObject(++nextSearchID, this);
		search.start(type, text);
		int localUID = server.getAccountManager().getLocalUID();
		SearchRequest request = new SearchRequest(search, localUID);
		search.request = request;
		// The own zones are not searched; only the peers' answers close the search.
		request.setLocalClosed(true);
		searchList.add(search);
		tree.addSearch(search);
		openCount++;
		startCompletionTimer();
		if (statusControl != null)
			statusControl.setStatus(search.getStartedMessage());
		cache.propagate(0, request, null, true);
		updateMenuState();
	}

	/**
	 * A search from a peer: searched here and passed on through the cache. Always handled.
	 */
	public boolean handleRequest(SearchRequest request, PeerThread pipe)
	{
		// Transient fields arrive unset from the stream.
		request.initializeTransients();
		request.eventStart = System.currentTimeMillis();
		request.setPipe(pipe);
		cache.addRequest(request);
		return true;
	}

	/**
	 * A peer's answer: for an own search its zones are shown, for a search passed on they are
	 * kept for the answer back. Each peer sent a request answers once; when the last has answered
	 * the search is closed. Returns false for an answer to no known search.
	 */
	public boolean handleResponse(SearchResponse response, PeerThread pipe)
	{
		if (response.getOwnerUID() == server.getAccountManager().getLocalUID())
		{
			SearchObject search = searchList.findSearch(response.getSearchID());
			if (search == null)
				return false;
			if (search.isComplete())
				return true;
			search.peersSearched += response.peersSearched;
			search.zonesSearched += response.zonesSearched;
			search.servicesSearched += response.servicesSearched;
			if (response.getZoneList() != null)
			{
				StringTokenizer lines = new StringTokenizer(response.getZoneList(), "\n");
				while (lines.hasMoreTokens())
				{
					SearchResult result = new SearchResult(search, lines.nextToken());
					if (result.isValid())
						tree.addZone(result);
				}
			}
			if (response.isClosed())
			{
				search.request.setPropogateCount(search.request.getPropogateCount() - 1);
				if (search.request.getPropogateCount() <= 0)
					search.setClosed(true);
			}
			return true;
		}
		SearchRequest request = cache.findRequest(response);
		if (request == null)
			return false;
		request.peersSearched += response.peersSearched;
		request.zonesSearched += response.zonesSearched;
		request.servicesSearched += response.servicesSearched;
		request.addRemoteZoneList(response.getZoneList());
		if (response.isClosed())
		{
			request.setPropogateCount(request.getPropogateCount() - 1);
			if (request.getPropogateCount() <= 0)
				request.setClosed(true);
		}
		return true;
	}

	/**
	 * A search was stopped by the user.
	 */
	public void stopSearch(SearchObject search)
	{
		if (statusControl != null)
			statusControl.setStatus(search.toString());
		updateMenuState();
	}

	/**
	 * A search has ended: searches without results get their marker, and the window's state
	 * follows.
	 */
	public void searchCompleted()
	{
		for (int i = 0; i < searchList.size(); i++)
		{
			SearchObject search = searchList.getSearchAt(i);
			if (search.isComplete())
				tree.showEmptyMarker(search);
		}
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				tree.repaint();
				updateMenuState();
			}
		});
	}

	/**
	 * Searches that end with no peer to ask are closed by the cache, not here, so open searches
	 * are checked until all have ended.
	 */
	private void startCompletionTimer()
	{
		if (completionTimer == null)
		{
			completionTimer = new Timer(CHECK_INTERVAL_MS, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int open = 0;
					for (int i = 0; i < searchList.size(); i++)
						if (!searchList.getSearchAt(i).isComplete())
							open++;
					if (open < openCount)
						searchCompleted();
					openCount = open;
					if (open == 0)
						completionTimer.stop();
				}
			});
		}
		if (!completionTimer.isRunning())
			completionTimer.start();
	}

	/**
	 * Stop is enabled while a selected search runs, clear while any search is selected.
	 */
	public void updateMenuState()
	{
		if (dialog == null)
			return;
		int[] selected = searchList.getSelectedIndices();
		boolean running = false;
		for (int i = 0; i < selected.length; i++)
			running |= !searchList.getSearchAt(selected[i]).isComplete();
		if (stopButton != null)
			stopButton.getBaseComponent().setEnabled(running);
		if (clearButton != null)
			clearButton.getBaseComponent().setEnabled(selected.length > 0);
	}

	/**
	 * The own searches, in the order of the results tree. A search is selected when its row or
	 * one of its results is selected in the tree.
	 */
	protected class SearchList
	{
		private ArrayList searches = new ArrayList();

		protected synchronized void add(SearchObject search)
		{
			searches.add(0, search);
		}

		public synchronized int size()
		{
			return searches.size();
		}

		public synchronized SearchObject getSearchAt(int index)
		{
			return (index >= 0 && index < searches.size()) ? (SearchObject)searches.get(index) : null;
		}

		public synchronized SearchObject findSearch(int searchID)
		{
			for (int i = 0; i < searches.size(); i++)
				if (((SearchObject)searches.get(i)).getSearchID() == searchID)
					return (SearchObject)searches.get(i);
			return null;
		}

		public synchronized void removeSearch(int searchID)
		{
			SearchObject search = findSearch(searchID);
			if (search != null)
				searches.remove(search);
		}

		public synchronized int[] getSelectedIndices()
		{
			ArrayList selected = new ArrayList();
			TreePath[] paths = (tree == null) ? null : tree.getSelectionPaths();
			for (int i = 0; paths != null && i < paths.length; i++)
			{
				// The search is the first node below the hidden root.
				if (paths[i].getPathCount() < 2)
					continue;
				Object object = ((DefaultMutableTreeNode)paths[i].getPathComponent(1)).getUserObject();
				int index = searches.indexOf(object);
				if (index >= 0 && !selected.contains(new Integer(index)))
					selected.add(new Integer(index));
			}
			int[] indices = new int[selected.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = ((Integer)selected.get(i)).intValue();
			return indices;
		}
	}
}
