package qnext.redirect.core.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * always trusts all certificates. This makes the
 * client not protected against man in the middle
 * attacks. Only use this in trusted or demo environments.
 */

public class TrustAllCertificates implements X509TrustManager
{
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	public void checkClientTrusted( X509Certificate[] certs, String authType )
	{
	}

	public void checkServerTrusted( X509Certificate[] certs, String authType )
	{
	}
}
