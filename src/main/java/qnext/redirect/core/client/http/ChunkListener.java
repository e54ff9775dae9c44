/*
 * Callback for each downloaded block; returning false aborts the transfer.
 */
package qnext.redirect.core.client.http;

public interface ChunkListener
{
	public boolean onChunk( byte[] buffer, long count );
}
