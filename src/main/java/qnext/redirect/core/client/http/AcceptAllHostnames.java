package qnext.redirect.core.client.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * always accepts any hostname during the SSL connection.
 * This makes the client not protected during network
 * attacks. Only use this in trusted or demo environments.
 */

public class AcceptAllHostnames implements HostnameVerifier
{
	public boolean verify( String hostname, SSLSession session )
	{
		return true;
	}
}
