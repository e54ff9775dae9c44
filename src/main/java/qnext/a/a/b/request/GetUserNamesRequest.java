/*
 * Carries an oem number and an untyped Collection of user ids as a Request. The collection
 * reference is kept exactly as passed, so later changes the caller makes to it show up here.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class GetUserNamesRequest implements Request {
	private Integer oem;
	private Collection uidList;

	public GetUserNamesRequest() {
		this(null, null);
	}
	public GetUserNamesRequest(Integer oem, Collection uidList) {
		this.oem = oem;
		this.uidList = uidList;
	}

	public Integer getOem() {
		return oem;
	}

	public void setOem(Integer oem) {
		this.oem = oem;
	}

	public Collection getUidList() {
		return uidList;
	}

	public void setUidList(Collection uidList) {
		this.uidList = uidList;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("GetUserNamesRequest");
		sb.append("{oem=").append(oem);
		// The id list is rendered through LogFormat.formatCollection rather than appended
		// directly.
		sb.append(", uidList=").append(LogFormat.formatCollection(uidList));
		sb.append('}');
		return sb.toString();
	}
}
