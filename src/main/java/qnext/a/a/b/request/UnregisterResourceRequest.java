/*
 * Names the resources a session wants removed from a service: oem, uid, session and private ids, a
 * service name and a raw List of global resources. Like SearchResourceRequest it defines equality
 * and hashing over all six fields, with the list in place of a query object. Fields are nullable,
 * and the no-arg constructor relies on Java defaults to leave all of them null.
 */
package qnext.a.a.b.request;

import java.util.List;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class UnregisterResourceRequest implements Request {
	private Integer oem;
	private Integer uid;
	private Integer sessionId;
	private Integer privateId;
	private String serviceName;
	/**
	 * Kept as passed, with no copy, so the caller and this request share one list.
	 */
	private List globalResourceList;

	public UnregisterResourceRequest() {
	}

	public UnregisterResourceRequest(Integer oem, Integer uid, Integer sessionId, Integer privateId, String serviceName, List globalResourceList) {
		this.oem = oem;
		this.uid = uid;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.serviceName = serviceName;
		this.globalResourceList = globalResourceList;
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

	public Integer getSessionId() {
		return sessionId;
	}

	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getPrivateId() {
		return privateId;
	}

	public void setPrivateId(Integer privateId) {
		this.privateId = privateId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public List getGlobalResourceList() {
		return globalResourceList;
	}

	public void setGlobalResourceList(List globalResourceList) {
		this.globalResourceList = globalResourceList;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UnregisterResourceRequest that = (UnregisterResourceRequest) o;

		// Uses List.equals, so both lists must hold equal elements in the same order; lists [a, b]
		// and [b, a] make the requests unequal.
		if (globalResourceList != null ? !globalResourceList.equals(that.globalResourceList) : that.globalResourceList != null) return false;
		if (oem != null ? !oem.equals(that.oem) : that.oem != null) return false;
		if (privateId != null ? !privateId.equals(that.privateId) : that.privateId != null) return false;
		if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null) return false;
		if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
		if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = oem != null ? oem.hashCode() : 0;
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
		result = 31 * result + (privateId != null ? privateId.hashCode() : 0);
		result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
		// The list's hash depends on its current elements. Adding to or removing from the list
		// after the request is placed in a HashSet or used as a HashMap key leaves it filed under
		// a stale hash.
		result = 31 * result + (globalResourceList != null ? globalResourceList.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UnregisterResourceRequest");
		sb.append("{oem=").append(oem);
		sb.append(", uid=").append(uid);
		sb.append(", sessionId=").append(sessionId);
		sb.append(", privateId=").append(privateId);
		sb.append(", serviceName='").append(serviceName).append('\'');
		// The list is formatted by LogFormat.formatCollection rather than by its own toString.
		sb.append(", globalResourceList=").append(LogFormat.formatCollection(globalResourceList));
		sb.append('}');
		return sb.toString();
	}
}
