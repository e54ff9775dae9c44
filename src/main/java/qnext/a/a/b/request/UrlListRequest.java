/*
 * Wraps a single nullable oem number as a Request; the no-arg constructor leaves it null, which
 * prints as UrlListRequest{oem=null}.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

public class UrlListRequest implements Request {
	private Integer oem;

	public UrlListRequest() {
		this(null);
	}

	public UrlListRequest(Integer oem) {
		this.oem = oem;
	}

	public Integer getOem() {
		return oem;
	}

	public void setOem(Integer oem) {
		this.oem = oem;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UrlListRequest");
		sb.append("{oem=").append(oem);
		sb.append('}');
		return sb.toString();
	}
}
