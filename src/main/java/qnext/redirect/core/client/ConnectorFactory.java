/*
 * Turns a connector name into a RedirectHandler, matching without regard to case: "HTTPSOCKET"
 * gives a WebSocketClientConnector, "HTTP" gives an HttpConnector, and any other name raises
 * UnknownConnectorException carrying that name.
 */
package qnext.redirect.core.client;

import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import qnext.redirect.core.client.http.HttpConnector;
import qnext.websocket.connector.WebSocketClientConnector;

public class ConnectorFactory
{
    protected static RedirectHandler createConnector (String connectorName, URL address, 
    	Proxy proxy, PasswordAuthentication passwordAuthentication,
    	String ntlmHost,
    	String ntlmDomain,
    	boolean verbose)
		throws UnknownConnectorException
    {
        if (connectorName.equalsIgnoreCase ("HTTPSOCKET"))
        {
        	if (verbose)
        		System.out.println ("creating WebSocketClientConnector " +
        		                    "with URL " + address);
        	
            return (new WebSocketClientConnector (
            	address, proxy, passwordAuthentication, ntlmHost, ntlmDomain, verbose));
        }

        if (connectorName.equalsIgnoreCase ("HTTP"))
        {
        	if (verbose)
        		System.out.println ("creating WebClientConnector " +
        		                    "with URL " + address);
        	
            // The HTTP connector receives only the address as a string, the proxy and the verbose
            // flag; the credentials and NTLM values are not passed to it.
            return (new HttpConnector (
            	address.toString(), proxy, verbose));
        }

        throw (new UnknownConnectorException ("unknown connector type : " +
                                              connectorName));
    }

}
