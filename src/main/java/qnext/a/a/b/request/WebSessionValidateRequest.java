/*
 * Holds five nullable Integers (oem, uid, session id, private id and a web session code) as a
 * mutable Request, with no equality or validation beyond the plain accessors.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;

public class WebSessionValidateRequest implements Request {
	private Integer oem; 
	private Integer uid; 
	private Integer sessionId; 
	private Integer privateId; 
	private Integer webSessionCode;

	public WebSessionValidateRequest() {
		this(null, null, null, null, null);
	}

	/**
	 * All five parameters are Integers, so the compiler cannot catch arguments given in the wrong
	 * order. The order is oem, uid, sessionId, privateId, webSessionCode.
	 */
	public WebSessionValidateRequest(Integer oem, Integer uid, Integer sessionId, Integer privateId, Integer webSessionCode) {
		this.oem = oem;
		this.uid = uid;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.webSessionCode = webSessionCode;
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

	public Integer getWebSessionCode() {
		return webSessionCode;
	}

	public void setWebSessionCode(Integer webSessionCode) {
		this.webSessionCode = webSessionCode;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("WebSessionValidateRequest");
		sb.append("{oem=").append(oem);
		sb.append(", uid=").append(uid);
		sb.append(", sessionId=").append(sessionId);
		sb.append(", privateId=").append(privateId);
		// Every value is appended unquoted, so a missing code prints as webSessionCode=null.
		sb.append(", webSessionCode=").append(webSessionCode);
		sb.append('}');
		return sb.toString();
	}
}
