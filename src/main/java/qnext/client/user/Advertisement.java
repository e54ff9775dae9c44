package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;

import qnext.client.server.QnextServer;

/**
 * Parameters for a node advertisement.
 */
public class Advertisement {
	/**
	 * Holds a flag indicating if the advertisement is active.
	 * True by default.
	 */
	private boolean active = true;
	/**
	 * Holds the content flag of the advertisement.
	 * True by default.
	 */
	private boolean content = true;
	private String description = "";
	private String keywords = "";

	/**
	 * Copies both flags and both texts from other. A null description or keywords in other makes
	 * the String constructor throw NullPointerException.
	 */
	public void copyFrom(Advertisement other) {
		this.active = other.active;
		this.content = other.content;
		this.description = new String( other.description );
		this.keywords = new String( other.keywords );
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isContent() {
		return content;
	}
	public void setContent(boolean content) {
		this.content = content;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	/**
	 * Writes the current data of the configuration options on
	 * the supplied writer.
	 * @param server The server.
	 * @param osr Writer to send XML data through.
	 * @param tab Initial tab we should use if more than one tab is
	 * required by this node.
	 * @throws java.io.IOException In case of write errors.
	 */
	public void writeXml( QnextServer server, OutputStreamWriter osr, int tab ) throws IOException {
		// Flags are written as true or false, and the texts go through xmlEncode. Tab ends at the
		// value passed in, and a blank line at column 0 closes the block.
		server.writeIndentedLine( osr, tab++, "<advertisement>");
		server.writeIndentedLine( osr, tab, "<active>"+isActive()+"</active>");
		server.writeIndentedLine( osr, tab, "<content>"+isContent()+"</content>");
		server.writeIndentedLine( osr, tab, "<description>"+Utility.xmlEncode(getDescription())+"</description>");
		server.writeIndentedLine( osr, tab, "<keywords>"+Utility.xmlEncode(getKeywords())+"</keywords>");
		tab--;
		server.writeIndentedLine( osr, tab, "</advertisement>");
		server.writeIndentedLine( osr, 0, "" );
	}

	// The names callers use for the members above.
	public String getText() { return getDescription(); }
	public String getStatusText() { return getDescription(); }
	public String getTags() { return getKeywords(); }
	public void setTags(String keywords) { setKeywords( keywords ); }
	public boolean isSearchActive() { return isActive(); }
	public boolean isSearchable() { return isActive(); }
	public void setSearchActive(boolean active) { setActive( active ); }
	public boolean isSearchContent() { return isContent(); }
	public boolean isFolder() { return isContent(); }
	public void setSearchContent(boolean content) { setContent( content ); }
	/**
	 * Returns the text a search of the zone matches: the description and the keywords.
	 * @return Search text.
	 */
	public String getScent() {
		return getDescription() + "\n" + getKeywords();
	}
}
