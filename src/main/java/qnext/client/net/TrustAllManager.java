/*
 * X509TrustManager whose checks return without throwing for any chain, reporting null accepted
 * issuers; the relaxed SSL factory installs it.
 */
package qnext.client.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts all certificates.
 */
public class TrustAllManager implements X509TrustManager
{
	public X509Certificate[] getAcceptedIssuers()
	  { return null; }
	public void checkClientTrusted(X509Certificate[] certs, String name)
	  {}
	public void checkServerTrusted(X509Certificate[] certs, String name)
	  {}
}
