/*
 * Bundles the inputs of an account login into one mutable Request: credentials and port,
 * connection levels, IP addresses, OS text and the requested user value keys. Every field starts
 * null under the no-arg constructor, and each has its own getter and setter. Nothing is validated
 * or copied. toString transforms only the password and the key collection.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class LoginAccountRequest implements Request {
	private Integer oem;
	private Integer uid;
	private String password;
	private Integer port;
	private String connectLevelIn;
	private String connectLevelOut; 
	private String detectedIp; 
	private String reportedIp;
	private String osText;
	private Collection userValueKeys;

	public LoginAccountRequest() {
		// Passes ten nulls, in the same order as the full constructor's parameters.
		this(null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Parameters are positional and share types (three Integers, six Strings), so swapping
	 * adjacent arguments such as detectedIp and reportedIp still compiles.
	 */
	public LoginAccountRequest(Integer oem, Integer uid, String password, Integer port, String connectLevelIn, String connectLevelOut, String detectedIp, String reportedIp, String osText, Collection userValueKeys) {
		this.oem = oem;
		this.uid = uid;
		this.password = password;
		this.port = port;
		this.connectLevelIn = connectLevelIn;
		this.connectLevelOut = connectLevelOut;
		this.detectedIp = detectedIp;
		this.reportedIp = reportedIp;
		this.osText = osText;
		this.userValueKeys = userValueKeys;
	}

	public Integer getOem() {
		return oem;
	}

	public void setOem(Integer oem) {
		this.oem = oem;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getConnectLevelIn() {
		return connectLevelIn;
	}

	public void setConnectLevelIn(String connectLevelIn) {
		this.connectLevelIn = connectLevelIn;
	}

	public String getConnectLevelOut() {
		return connectLevelOut;
	}

	public void setConnectLevelOut(String connectLevelOut) {
		this.connectLevelOut = connectLevelOut;
	}

	public String getDetectedIp() {
		return detectedIp;
	}

	public void setDetectedIp(String detectedIp) {
		this.detectedIp = detectedIp;
	}

	public String getReportedIp() {
		return reportedIp;
	}

	public void setReportedIp(String reportedIp) {
		this.reportedIp = reportedIp;
	}

	public String getOsText() {
		return osText;
	}

	public void setOsText(String osText) {
		this.osText = osText;
	}

	public Collection getUserValueKeys() {
		return userValueKeys;
	}

	public void setUserValueKeys(Collection userValueKeys) {
		this.userValueKeys = userValueKeys;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LoginAccountRequest");
		sb.append("{oem=").append(oem);
		sb.append(", uid=").append(uid);
		// The password goes through LogFormat.formatPassword, unlike the other text fields, which
		// are appended as they are.
		sb.append(", password='").append(LogFormat.formatPassword(password)).append('\'');
		sb.append(", port=").append(port);
		// The log labels for the connect levels use underscores and differ from the field names,
		// so searches of log output must use connect_level_in and connect_level_out.
		sb.append(", connect_level_in='").append(connectLevelIn).append('\'');
		sb.append(", connect_level_out='").append(connectLevelOut).append('\'');
		sb.append(", detectedIp='").append(detectedIp).append('\'');
		sb.append(", reportedIp='").append(reportedIp).append('\'');
		sb.append(", osText='").append(osText).append('\'');
		// The key collection is formatted by LogFormat.formatKeys, not by the formatCollection
		// helper that the sibling requests use for their collections.
		sb.append(", userValueKeys=").append(LogFormat.formatKeys(userValueKeys));
		sb.append('}');
		return sb.toString();
	}
}
