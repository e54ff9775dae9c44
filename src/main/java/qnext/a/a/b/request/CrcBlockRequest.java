/*
 * Holds an oem number plus a jar name and version as a mutable Request value; every field may be
 * null and can be replaced after construction.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

public class CrcBlockRequest implements Request {
	private Integer oem;
	private String jarName;
	private String jarVersion;

	public CrcBlockRequest() {
		// Delegates with three nulls, so a bare instance prints as CrcBlockRequest{oem=null,
		// jarName='null', jarVersion='null'}.
		this(null, null, null);
	}

	public CrcBlockRequest(Integer oem, String jarName, String jarVersion) {
		this.oem = oem;
		this.jarName = jarName;
		this.jarVersion = jarVersion;
	}

	public Integer getOem() {
		return oem;
	}

	public void setOem(Integer oem) {
		this.oem = oem;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	public String getJarVersion() {
		return jarVersion;
	}

	public void setJarVersion(String jarVersion) {
		this.jarVersion = jarVersion;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("CrcBlockRequest");
		sb.append("{oem=").append(oem);
		// String fields are wrapped in single quotes and oem is not, so a null name shows as
		// 'null' inside quotes.
		sb.append(", jarName='").append(jarName).append('\'');
		sb.append(", jarVersion='").append(jarVersion).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
