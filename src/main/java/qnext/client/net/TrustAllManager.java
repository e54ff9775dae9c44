/*
 * A trust manager whose check methods return without throwing, so every certificate chain is
 * accepted; it lists no accepted issuers.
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
	  { return new X509Certificate[0]; }
	public void checkClientTrusted(X509Certificate[] certs, String name)
	  {}
	public void checkServerTrusted(X509Certificate[] certs, String name)
	  {}
}
