/*
 * Defines a checked exception that carries a caller-supplied message for HTTP errors.
 */
package qnext.client.http;

public class HTTPException extends Exception {
	private String message = "";
	public HTTPException(String msg) {
		super();
		message = msg;
	}
	/**
	 * Returns the message given to the constructor, not the one stored in the superclass.
	 */
	public String getMessage() {
		return(message);
	}
}
