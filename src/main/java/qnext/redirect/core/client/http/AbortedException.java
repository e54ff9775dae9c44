/*
 * Checked exception HttpClient throws when a ChunkListener's onChunk returns false, stopping a
 * download.
 */
package qnext.redirect.core.client.http;

public class AbortedException extends Exception
{
	public AbortedException()
	{
		super();
	}

	public AbortedException( String message )
	{
		super( message );
	}

	public AbortedException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
