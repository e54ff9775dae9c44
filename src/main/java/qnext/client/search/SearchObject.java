package qnext.client.search;

import com.zalrelix.utility.Toolbox;

import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Client-side record of one search: the query, its counters and the tree node shown in the results
 * view. Completion is read from the attached SearchRequest.
 */
public class SearchObject {

	// Search types
	public static final int TYPE_LOCAL 		= 0;
	public static final int TYPE_REMOTE 	= 1;
	public static final int TYPE_PROPAGATE 	= 2;

	// Set elements
	private String searchString = "";
	private int searchType = TYPE_LOCAL;
	private int searchID = 0;

	// Start/end time references
	protected long startTime = 0;
	protected long endTime = 0;

	// Start search information
	protected String startDateTime = "";
	protected int peersSearched = 0;
	protected int zonesSearched = 0;
	protected int servicesSearched = 0;
	protected int searchCount = 0;

	// Request associated with this search
	protected SearchRequest request = null;

	// Tree node representing the search results
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);

	// Search manager reference
	private SearchManager manager = null;

	/**
	 * request stays null until assigned elsewhere, and until then isComplete is false.
	 */
	public SearchObject(int searchID, SearchManager manager) {
		super();
		// Store reference to the search ID
		this.searchID = searchID;
		this.manager = manager;
	}

	// Return the tree GUI object
	public DefaultMutableTreeNode getTreeNode() { return this.treeNode; }

	public String toString() {
		// Basic search information
		String s = Toolbox.replaceAll( manager.getClient().skin.findStringTableEntry("search.results.for"),"%1",searchString);
		// Return the appropriate message
		if (isComplete())
			return s + manager.getClient().skin.findStringTableEntry("search.complete");
		else
			return s+"...";
	}

	public String getStartedMessage() {
		String s = Toolbox.replaceAll( manager.getClient().skin.findStringTableEntry("search.started"),"%1",startDateTime);
		s = Toolbox.replaceAll( s, "%2", Integer.toString(peersSearched) );
		s = Toolbox.replaceAll( s, "%3", Integer.toString(zonesSearched) );
		s = Toolbox.replaceAll( s, "%4", Integer.toString(servicesSearched) );
		return s;
	}

	private void resetCounters() {
		peersSearched = 0;
		zonesSearched = 0;
		servicesSearched = 0;
		searchCount = 0;
	}

	// Start the search
    protected void start(int searchType, String searchString) {
    	// Set items
    	this.searchString = searchString;
    	// Counters are reset, but endTime and request are left as they were.
    	this.searchType = searchType;
    	// Reset the counters
    	resetCounters();
    	// Calendar search time in human readable format
    	startDateTime =  DateFormat.getDateTimeInstance
           				(DateFormat.LONG, DateFormat.MEDIUM).format(Calendar.getInstance().getTime());
    	// Record the start time
    	startTime = System.currentTimeMillis();
    }

    public int getSearchID() {
    	return this.searchID;
    }

    public int getSearchType() {
    	return this.searchType;
    }

    public String getSearchString() {
    	return this.searchString;
    }

    /**
     * Complete only once a request is attached and both of its closed flags are set.
     */
    public boolean isComplete() {
    	if ( request==null ) return false;
    	else return request.isClosed();
    }

    /**
     * A request must be attached before this is called.
     */
    public void setClosed(boolean closed) {
    	// Check to see if it is already complete
    	boolean triggerUpdate = ((isComplete()==false) && (closed==true));
    	// triggerUpdate is true only on the open-to-closed transition, so endTime is stamped and
    	// searchCompleted fires once even if closing is repeated.
    	if (triggerUpdate) endTime = System.currentTimeMillis();
    	request.setLocalClosed(closed);
    	request.setClosed(closed);
    	if (triggerUpdate) manager.searchCompleted();
    }

}
