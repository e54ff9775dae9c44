package qnext.client.search;

import java.io.Serializable;

import qnext.client.server.PeerThread;

/**
 * Only the non-transient fields are serialized. After deserialization the transient Strings are
 * null, and += would then prefix "null", so initializeTransients must run first.
 */
public class SearchRequest implements Serializable
{
	// Set elements
	protected boolean propogate = false;
	protected String searchString = "";
	protected int ownerUID = 0;
	protected int searchID = 0;
	protected int[] pathUID = null;

	// Transient elements (use when setting eventCounters)
	protected transient long eventStart = 0;
	protected transient long eventEnd = 0;

	// Search count information (zone lists)
	private transient String localZoneList = "";
	private transient String remoteZoneList = "";

	// Purge object from the request list
	protected transient boolean purgeable = false;

	// Propogation count (number of peers this request has been sent to)
	private transient int propogateCount = 0;

	// The following set of flags represents closed search states
	//     closed = search is either complete or has timed out (no more results)
	//     localClosed  = local side of the search is closed
	//     responseSent = remote response has been sent

	private transient boolean closed = false;
	private transient boolean localClosed = false;
	private transient boolean responseSent = false;

	// Remote file server peer thread object
	private transient PeerThread pipe = null;

	// Basic search stats
	protected transient int peersSearched = 0;
	protected transient int zonesSearched = 0;
	protected transient int servicesSearched = 0;

	public SearchRequest(SearchObject request, int ownerUID)
	{
		propogate = (request.getSearchType()==SearchObject.TYPE_PROPAGATE);
		searchString = request.getSearchString();
		searchID = request.getSearchID();
		this.ownerUID = ownerUID;
		// The owner is always the first entry of the path.
		pathUID = new int[1]; pathUID[0] = ownerUID;
		eventStart = System.currentTimeMillis();
	}

	public SearchRequest(SearchRequest request, int uid)
	{
		propogate = request.propogate;
		searchString = request.searchString;
		searchID = request.searchID;
		ownerUID = request.ownerUID;

		// A forwarding copy keeps the search ID and owner and extends the path by uid: path {7,12}
		// forwarded to 30 gives {7,12,30}.
		this.pathUID = new int[request.pathUID.length+1];
		System.arraycopy(request.pathUID,0,this.pathUID,0,request.pathUID.length);
		pathUID[request.pathUID.length] = uid;
		eventStart = System.currentTimeMillis();
	}

	// Set all transient states back to default
	public void initializeTransients() {
		eventStart = 0;
		eventEnd = 0;
		localZoneList = "";
		remoteZoneList = "";
		purgeable = false;
		propogateCount = 0;
		closed = false;
		localClosed = false;
		responseSent = false;
		pipe = null;
		peersSearched = 0;
		zonesSearched = 0;
		servicesSearched = 0;
	}

	// Methods for request controller (may be used locally or remotely)
	protected void addLocalZone( String zoneInfo ) {
		// Each local zone is newline-terminated, while remote lists are appended as given.
		if ( zoneInfo!=null ) localZoneList +=(zoneInfo+"\n");
	}

	protected void addRemoteZoneList( String zoneList ) {
		if ( zoneList!=null ) remoteZoneList += zoneList;
	}

	protected String getLocalZoneList() { return localZoneList; }
	protected String getRemoteZoneList() { return remoteZoneList; }

	// Send event completed if being used remotely (the search source provided the initial search string)
	protected void sendRemoteResponse() {
		// responseSent is set even when no pipe is attached, so at most one response is ever sent
		// per request until initializeTransients.
		if (responseSent==false) {
			// Use this as event stop time
			eventEnd = System.currentTimeMillis();
			// Send to the server
			if (getPipe()!=null) {
				if ( getPipe().getApp().hasDebugToken("search") ) System.out.println( "Remote search ID: " + getSearchID() + " has completed ");

				SearchResponse response = new SearchResponse(this,true);
				response.peersSearched = this.peersSearched;
				response.zonesSearched = this.zonesSearched;
				response.servicesSearched = this.servicesSearched;
				// Local zones come first. SearchResponse keeps only the first 30 lines.
				response.setZoneList(localZoneList+remoteZoneList);
				getPipe().sendObject((Object) response);
			}
		}
		responseSent = true;
	}

	public boolean getPropogate() { return propogate; }
	public String getSearchSpecification() { return searchString; }
	public int getOwnerUID() { return ownerUID; }
	public int getSearchID() { return searchID; }
	public int[] getSearchPath() { return pathUID; }

	public PeerThread getPipe() { return pipe; }
	public void setPipe(PeerThread pipe) { this.pipe = pipe; }

	/**
	 * The owner is checked too, since it sits at index 0.
	 */
	public boolean pathContains( int userID ) {
		for ( int i=0; i < pathUID.length; i++ )
			if ( pathUID[i]==userID ) return true;
		return false;
	}

	public int getPropogateCount() { return propogateCount; }
	public void setPropogateCount(int count) { propogateCount = count; }

	/**
	 * Both sides must close. The setters are synchronized, so closing from two threads still
	 * reaches sendRemoteResponse under the lock, and only one response goes out.
	 */
	public boolean isClosed() { return (closed && localClosed); }
	public synchronized void setClosed(boolean closed) { this.closed=closed; if (isClosed()) sendRemoteResponse(); }
	public synchronized void setLocalClosed(boolean closed) { this.localClosed=closed; if (isClosed()) sendRemoteResponse(); }
}
