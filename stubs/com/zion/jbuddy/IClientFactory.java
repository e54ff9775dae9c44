/*
 * Stand-in for outside code that no registry serves: the licence call of a commercial instant
 * messaging SDK. It has only the one member the client calls (qnext.client.LicenseVerifier), and as
 * a stand-in for the licence server it always refuses the licence.
 */
package com.zion.jbuddy;

public final class IClientFactory {
	private IClientFactory() {
	}

	/**
	 * Registers a licence for one kind of client. Always refused.
	 */
	public static void useLicense(int clientType, String licenseId, String licenseKey) throws Exception {
		throw new Exception("Licence refused for client type " + clientType);
	}
}
