/*
 * Holds the reply for a search, built from a SearchRequest: owner, search ID and path, plus peer,
 * zone and service counts and a capped zone list. SearchRequest.sendRemoteResponse creates it with
 * closed set to true, copies its counts, sets the zone list and sends it over the peer pipe.
 */
package qnext.client.search;

import java.io.Serializable;
import java.util.StringTokenizer;

public class SearchResponse implements Serializable
{
	// Set elements
	protected int ownerUID = 0;
	protected int searchID = 0;
	protected int[] pathUID = null;

	// Search stats
	protected int peersSearched = 0;
	protected int zonesSearched = 0;
	protected int servicesSearched = 0;

	// Zone list
	protected String zoneList = null;

	// Search query closed (and complete)
	protected boolean closed = false;

	public SearchResponse(SearchRequest request, boolean closed) {
		this.ownerUID = request.getOwnerUID();
		this.searchID = request.getSearchID();
		// Shares the request's path array rather than copying it.
		this.pathUID = request.getSearchPath();
		this.closed = closed;
	}
	public int getOwnerUID() { return ownerUID; }
	public int getSearchID() { return searchID; }
	public int[] getSearchPath() { return pathUID; }
	public boolean isClosed() { return closed; }
	
	public String getZoneList() { return zoneList; }

    public void setZoneList(String list) {
    	// Copy only the first 30 lines out regardless of what we get passed
    	StringTokenizer st = new StringTokenizer(list,"\n");
    	// StringTokenizer skips empty lines, so blank lines don't count toward the 30, and a list
    	// this short is stored unchanged.
    	if ( st.countTokens()<=30 ) {
    		zoneList = list;
    		return;
    	}
    	// Limit to 30 entries
    	zoneList = "";
    	// For example, a 45-line list keeps its first 30 non-empty lines, each ending in a
    	// newline.
    	for ( int i=0; i<30; i++ ) zoneList += (st.nextToken()+"\n");
    }

	public void incrementPeer() { peersSearched++; }
	public void incrementZone() { zonesSearched++; }
	public void incrementService() { servicesSearched++; }

}
