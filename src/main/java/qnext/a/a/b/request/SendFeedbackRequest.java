/*
 * Carries a feedback submission for a session: ids, free text, an environment string, a numeric
 * feedback type and an optional debug byte array. All fields are nullable and mutable, and the
 * no-arg constructor fills them with eight nulls.
 */
package qnext.a.a.b.request;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class SendFeedbackRequest implements Request {
	private Integer oem;
	private Integer uid;
	private Integer sessionId;
	private Integer privateId;
	private String feedback;
	private String environment;
	private Integer feedbackType;
	/**
	 * The constructor, getter and setter all store and return the array by reference, so writes to
	 * it by any holder change what this request carries.
	 */
	private byte[] debugInfo;

	public SendFeedbackRequest() {
		this(null, null, null, null, null, null, null, null);
	}

	public SendFeedbackRequest(Integer oem, Integer uid, Integer sessionId, Integer privateId, String feedback, String environment, Integer feedbackType, byte[] debugInfo) {
		this.oem = oem;
		this.uid = uid;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.feedback = feedback;
		this.environment = environment;
		this.feedbackType = feedbackType;
		this.debugInfo = debugInfo;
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

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public Integer getFeedbackType() {
		return feedbackType;
	}

	public void setFeedbackType(Integer feedbackType) {
		this.feedbackType = feedbackType;
	}

	public byte[] getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(byte[] debugInfo) {
		this.debugInfo = debugInfo;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SendFeedbackRequest");
		sb.append("{oem=").append(oem);
		sb.append(", uid=").append(uid);
		sb.append(", sessionId=").append(sessionId);
		sb.append(", privateId=").append(privateId);
		// Feedback and environment text are appended verbatim between single quotes, so any quotes
		// or line breaks inside them appear unescaped in the output.
		sb.append(", feedback='").append(feedback).append('\'');
		sb.append(", environment='").append(environment).append('\'');
		sb.append(", feedbackType=").append(feedbackType);

		// The byte array goes through LogFormat.formatBytes, because appending a byte[] directly
		// would print only its type and identity hash.
		sb.append(", debugInfo=").append(LogFormat.formatBytes(debugInfo));
		sb.append('}');
		return sb.toString();
	}
}
