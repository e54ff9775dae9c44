package qnext.common;

import java.util.HashMap;

import qnext.xml.redirect.RedirectCodes;

/**
 * The text shown for each result code of the redirect server layer (see RedirectCodes). Codes
 * with no text of their own get a generic one that names the code.
 */
public final class ErrorMessages {

	private static final HashMap messages = new HashMap();

	static {
		messages.put(Integer.valueOf(RedirectCodes.CODE_1), "OK");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M2), "The server's error reply could not be read");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M100), "The request to the server failed");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M1006), "Unable to communicate with the server");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M1007), "The server could not complete the request");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M2001), "Unknown user");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M2032), "Invalid or missing information in the request");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M2034), "No proxies are available");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M3001), "Internal error");
		messages.put(Integer.valueOf(RedirectCodes.CODE_M3002), "Download aborted");
	}

	private ErrorMessages() {
	}

	/**
	 * @return the text for code, never null
	 */
	public static String getMessage(int code) {
		String message = (String) messages.get(Integer.valueOf(code));
		return (null != message) ? message : "The server refused the request (error " + code + ")";
	}
}
