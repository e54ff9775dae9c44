/*
 * Holds one peer entry recorded for a SessionRegistry: its name, uid, optional reason, a timestamp
 * with a cached display string, and a flag. The constructor and setTime both refresh the cached
 * string, and writeXml emits the entry as a peer element.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;

import qnext.client.server.QnextServer;

public final class PeerHistoryEntry {

	private String name;
	private int uid;
	private String reason = null;
	private long time;
	private SessionRegistry owner;
	private String formattedTime;
	private boolean flagged = false;
	
	protected PeerHistoryEntry(SessionRegistry owner, final String name, final int uid, final long time) {
		this.owner = owner;
		this.name = name;
		this.uid = uid;
		this.time = time;
		formatTime();
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * A time of 0 is treated as no time, so formattedTime becomes null; any other value is
	 * formatted with a long date and a short time in the default locale.
	 */
	private void formatTime() {
		if (time != 0) {
			final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
			formattedTime = format.format(Long.valueOf(time));
		}
		else {
			formattedTime = null;
		}
	}
	
	public String getFormattedTime() {
		return formattedTime;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(final long time) {
		this.time = time;
		formatTime();
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getReason() {
		return this.reason;
	}

	public void setReason(final String reason) {
		this.reason = reason;
	}

	public String toString() {
		return name;
	}

	public int getUid() {
		return this.uid;
	}

	/**
	 * Writes the opening tag at indent, the child elements one level deeper, and the closing tag
	 * back at indent. The reason element is omitted when the reason is null, and the time is
	 * written as the raw long rather than the formatted text.
	 */
	public void writeXml(final QnextServer server, final OutputStreamWriter writer, int indent) throws IOException {
		server.writeIndentedLine(writer, indent++, "<peer>");

		server.writeIndentedLine(writer, indent, "<name>" + Utility.xmlEncode(getName()) + "</name>");

		if (getReason() != null) {
			server.writeIndentedLine(writer, indent, "<reason>" + Utility.xmlEncode(getReason()) + "</reason>");
		}

		server.writeIndentedLine(writer, indent, "<uid>" + getUid() + "</uid>");
		server.writeIndentedLine(writer, indent, "<time>" + getTime() + "</time>");
		server.writeIndentedLine(writer, --indent, "</peer>");
		
	}
}
