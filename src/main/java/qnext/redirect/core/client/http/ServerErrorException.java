/*
 * Checked exception for a non-200 HTTP status; the message names the code, and responseBody holds
 * the error bytes or null.
 */
package qnext.redirect.core.client.http;

public class ServerErrorException extends Exception
{
	private byte[] responseBody = null;

	public ServerErrorException( String message, byte[] responseBody )
	{
		super( message );
		setResponseBody( responseBody );
	}

	public byte[] getResponseBody()
	{
		return responseBody;
	}

	public void setResponseBody( byte[] responseBody )
	{
		this.responseBody = responseBody;
	}
}
