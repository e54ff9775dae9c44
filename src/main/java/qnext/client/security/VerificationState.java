package qnext.client.security;

import java.io.Serializable;

/**
 * The verification state of a plug-in jar as kept in the security manager's registry: 1 means
 * its signatures verified against the client's jar keys.
 */
public final class VerificationState implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int value;

	private VerificationState(int value) {
		this.value = value;
	}

	public static VerificationState of(int value) {
		return new VerificationState(value);
	}

	public int getValue() {
		return value;
	}
}
