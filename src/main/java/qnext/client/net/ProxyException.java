/*
 * Checked exception ProxyConnector throws for an unexpected proxy status or unsupported
 * authentication scheme.
 */
package qnext.client.net;

public class ProxyException extends Exception
{
	public ProxyException(String detail)
	  { super(detail); }
}
