package qnext.services.api;

/**
 * Implemented by components that register with the UDP manager to own UDP sessions.
 */
public interface UDPInterface
{
	/**
	 * Reports the result of starting a session; statusCode is negative on failure.
	 */
	public void sessionCallback(int sessionID, int statusCode);

	public void sessionClosed(int sessionID);

	public void parseUDPData(int sessionID, byte[] data);

	/**
	 * Returns true if a session from the peer is accepted; knowsUs tells if the peer is known.
	 */
	public boolean acceptUser(boolean knowsUs);
}
