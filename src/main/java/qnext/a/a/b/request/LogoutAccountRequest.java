/*
 * Identifies the account session to end through four nullable Integers (oem, session id, private
 * id and uid), held in a mutable Request with plain getters and setters.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

public class LogoutAccountRequest implements Request {
	private Integer oem;
	private Integer sessionId;
	private Integer privateId;
	private Integer uid;

	public LogoutAccountRequest() {
		// All four fields start null. The full constructor's order is oem, sessionId, privateId,
		// uid, which differs from the uid-before-sessionId order of the other session-scoped
		// requests.
		this(null, null, null, null);
	}

	public LogoutAccountRequest(Integer oem, Integer sessionId, Integer privateId, Integer uid) {
		this.oem = oem;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.uid = uid;
	}

	public Integer getOem() {
		return oem;
	}

	public void setOem(Integer oem) {
		this.oem = oem;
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

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LogoutAccountRequest");
		sb.append("{oem=").append(oem);
		sb.append(", sessionId=").append(sessionId);
		sb.append(", privateId=").append(privateId);
		sb.append(", uid=").append(uid);
		sb.append('}');
		return sb.toString();
	}
}
