/*
 * Describes a resource search for one session: oem, uid, session and private ids, a service name
 * and an EntryTarget query. Unlike most request classes beside it, it defines value equality over
 * all six fields, so two searches with the same contents behave the same as map keys or set
 * members. The no-arg constructor does not chain to the full one and leaves every field null
 * through Java defaults.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;
import qnext.a.a.b.e.EntryTarget;

public class SearchResourceRequest implements Request {
	private Integer oem;
	private Integer uid;
	private Integer sessionId;
	private Integer privateId;
	private String serviceName;
	private EntryTarget query;

	public SearchResourceRequest() {
	}

	public SearchResourceRequest(Integer oem, Integer uid, Integer sessionId, Integer privateId, String serviceName, EntryTarget query) {
		this.oem = oem;
		this.uid = uid;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.serviceName = serviceName;
		this.query = query;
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

	public EntryTarget getQuery() {
		return query;
	}

	public void setQuery(EntryTarget query) {
		this.query = query;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because this uses getClass rather than instanceof, an instance of a subclass never
		// equals an instance of this class, even when every field matches.
		if (o == null || getClass() != o.getClass()) return false;

		SearchResourceRequest that = (SearchResourceRequest) o;

		// Each field is compared null-safely: two nulls match, while a null and a non-null do not.
		// The query comparison relies on EntryTarget.equals.
		if (oem != null ? !oem.equals(that.oem) : that.oem != null) return false;
		if (privateId != null ? !privateId.equals(that.privateId) : that.privateId != null) return false;
		if (query != null ? !query.equals(that.query) : that.query != null) return false;
		if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null) return false;
		if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
		if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same six fields as equals, in declaration order, using the usual 31
		// multiplier. With only oem=1 set and the rest null, the result is 1·31^5 = 28629151; an
		// all-null instance hashes to 0.
		int result = oem != null ? oem.hashCode() : 0;
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
		result = 31 * result + (privateId != null ? privateId.hashCode() : 0);
		result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
		result = 31 * result + (query != null ? query.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SearchResourceRequest");
		sb.append("{oem=").append(oem);
		sb.append(", uid=").append(uid);
		sb.append(", sessionId=").append(sessionId);
		sb.append(", privateId=").append(privateId);
		sb.append(", serviceName='").append(serviceName).append('\'');
		sb.append(", query=").append(query);
		sb.append('}');
		return sb.toString();
	}
}
