package qnext.client;

/**
 * Constants shared across the client.
 */
public final class PeerConstants
{
	/**
	 * The diagnostic tokens the client checks. saveConfig writes the inactive ones prefixed with
	 * "-", so that config.xml shows which can be switched on.
	 */
	public static final String[] DEBUG_TOKEN_LIST = { "broadcast", "cache", "codebase", "codestream", "config", "connect",
		"crc", "http", "initiator", "log", "memory", "peer", "proxy", "search", "service", "skinaction", "skineval",
		"streaming", "threadpool", "udp", "upnp", "url", "version", "zone" };

	private PeerConstants()
	{
	}
}
