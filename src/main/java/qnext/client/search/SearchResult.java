package qnext.client.search;

import com.zalrelix.sax.Utility;

import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.url.QNURL;
import qnext.client.zone.ZoneExtension;

public class SearchResult {

	// System search node
	private SearchObject searchObject;

	// Data returned from server
	private   String userName = "Unknown";
	private   int port;
	private   String fileName;
	private   String description = "";

	// Path to tree location
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);

	// Valid flag
	private boolean valid = false;

	/**
	 * The result needs exactly four non-empty '/'-separated fields, so a file name containing '/'
	 * fails. A bad count or a non-numeric port leaves valid false. Fields parsed before the
	 * failure, such as userName, stay set.
	 */
	public SearchResult(SearchObject searchObject, String resultString) {
		// Set the reference
		this.searchObject = searchObject;
		// Format: shortName/port/fileName/description
		StringTokenizer st = new StringTokenizer(resultString,"/");
		if ( st.countTokens()==4 ) {
			try {
				// Shortname
				userName = st.nextToken();
				// Port number
				port = Integer.parseInt(st.nextToken());
				// Filename
				fileName = st.nextToken();
				// Description
				description = Utility.xmlDecode(st.nextToken());
				// We are valid (format parse success)
				valid = true;
			} catch (Exception e) {}
		}
	}

	// Dynamic string of information
	public String toString() { return "'"+fileName+"' shared by "+userName; }

	// Locate node this result is accessible from
	public DefaultMutableTreeNode getTreeNode() { return this.treeNode; }

	// Search result actual url (including the search string)
	public String getSearchUrl() {
		// The search string is parameter-encoded and appended as a query parameter, so the URL
		// carries the original query to the applet.
		String url =  ZoneExtension.buildZoneUrl(port,fileName);
		// Add the search string for the applet
		url += "?search="+QNURL.paramEncode(searchObject.getSearchString());
		return url;
	}

	public String getUserName() { return userName; }
	public String getDescription() { return description; }
	public int getPort() { return port; }
	public String getFileName() { return fileName; }
	public SearchObject getSearchObject() { return searchObject; }
	public boolean isValid() { return valid; }


}
