/*
 * Opens a socket to a destination host and port, either directly, through a SOCKS proxy, or
 * through an HTTP proxy tunnel set up with a CONNECT request, and can then layer TLS on top.
 * connect picks the route. For an HTTP proxy it calls tunnelWithAuth, which answers a 407 reply
 * with Basic or Digest credentials on a new connection, or hands NTLM off to tunnelWithNtlm. Each
 * method closes the socket it opened before rethrowing an exception it catches, and the empty log
 * methods drop every message.
 */
package qnext.client.net;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;

import qnext.client.net.auth.Authenticator2;
import qnext.client.net.auth.BasicAuthenticator;
import qnext.client.net.auth.DigestAuthenticator;
import qnext.client.net.auth.NtlmAuthenticator;
import qnext.client.net.http.AuthSchemes;
import qnext.client.net.http.HttpResponseReader;

public class ProxyConnector
{
	public static final String P2P_CONNECT_TAG = "QnextP2PConnect";
	
	/**
	 * HTTP ends each request line and header with CRLF, and an empty CRLF line ends the header
	 * block.
	 */
	private static final String LINE_END     = "\r\n";
	private static final boolean VERBOSE     = false;
	private static final boolean TRACE       = false;
	private static final boolean DUMP        = false;
	
	private static boolean isSocks(Proxy proxy)
	  { return ( (proxy != null) && (proxy.type() == Proxy.Type.SOCKS) ); }
	
	private static boolean isHttp(Proxy proxy)
	  { return ( (proxy != null) && (proxy.type() == Proxy.Type.HTTP) ); }

	/**
	 * The Proxy-Authorization header is added only when responses is non-null and non-empty, so
	 * the first attempt carries no credentials. The writer is left open because closing it would
	 * close the socket's output stream and with it the socket.
	 */
	private static void sendConnectRequest(Socket socket, String dest,
			int port, String responses) throws IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				socket.getOutputStream()));
		// For dest "a.example" and port 443 the first line reads "CONNECT a.example:443 HTTP/1.1",
		// and Host repeats the name without the port.
		String mesg = "CONNECT " + dest + ":" + port + " HTTP/1.1" + LINE_END
				+ "User-Agent: Peerway"
				+ LINE_END
				+ "Host: " + dest + LINE_END
				+ "Content-Length: 0" + LINE_END
				+ "Proxy-Connection: Keep-Alive" + LINE_END
				+ (((null == responses) || (responses.length() <= 0)) ? "" : ("Proxy-Authorization: " + responses + LINE_END))
				+ LINE_END;
		logDebug("sendHTTPConnect:" + "\n" + mesg);
		out.print(mesg);
		// Flushing sends the buffered request to the proxy before the caller blocks reading its
		// reply.
		out.flush();
	}

	public static Socket connect(String dest, int port, int timeout,
			Proxy proxy, PasswordAuthentication pa, String ntlmHost,
	    	String ntlmDomain, boolean wantSsl) throws ProxyException, IOException, AuthenticationException, Exception
	{
		return connect(dest, port, timeout, proxy, pa, ntlmHost, ntlmDomain,
				wantSsl, false);
	}
	
	public static Socket connect(String dest, int port, int timeout,
			Proxy proxy, PasswordAuthentication pa, String ntlmHost,
	    	String ntlmDomain, boolean wantSsl, boolean relaxed) throws ProxyException, IOException, AuthenticationException, Exception
	{
		logInfo("Attempt to connect to " + dest + ":" + port + "\nProxy: " + proxy);

		Socket s = null;
		try
		{
			if (isHttp(proxy))
			  s = tunnelWithAuth(dest, port, proxy.address(), timeout, pa, ntlmHost, ntlmDomain, null);
			else
			{
               // Given a SOCKS Proxy, the JDK socket does the SOCKS handshake during connect; a
               // null or DIRECT proxy connects straight to the destination.
               s = (isSocks(proxy)) ? new Socket(proxy) : new Socket();
               s.connect(new InetSocketAddress(dest, port), timeout);
	        }
	        if (wantSsl)
	        {
				// The TLS socket wraps the connected one with autoClose set, so closing it also
				// closes the tunnel. Only the two listed suites and TLS 1.3 or 1.2 can be
				// negotiated.
				s = SslSocketFactories.getFactory(relaxed).createSocket(s, dest, port, true);
				String cipherSuites[] = new String[] { "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
				((SSLSocket)s).setEnabledCipherSuites(cipherSuites);
				String[] protocols = new String[] { "TLSv1.3", "TLSv1.2" };
				((SSLSocket)s).setEnabledProtocols(protocols);
			}
			logInfo("Successfully establish connection to " + dest + ":" + port
								+ "\nProxy: " + proxy);
			return s;
		}
		catch (Exception e)
		{
			logInfo(e.getMessage() + "\n" + "Failed to establish connection to " + dest 
				+ ":" + port + "\nProxy: " + proxy);
			// s is still null if creating the socket failed; otherwise the raw or TLS socket is
			// closed before the exception propagates.
			if (null != s)
			  s.close();
			throw e;
		}
    }
	
	/**
	 * responses is null on the first call and holds the credential on the retry. A 407 with
	 * responses already set throws, so Basic and Digest get exactly one retry. A 200 returns the
	 * socket with the proxy's reply consumed; any other status is a ProxyException.
	 */
	private static Socket tunnelWithAuth(String destination, int port,
			SocketAddress address, int timeout, PasswordAuthentication pa,
	    	String ntlmHost, String ntlmDomain, String responses) throws IOException, AuthenticationException, ProxyException, Exception 
	{
		Socket socket = null;
		try
		{
            socket = new Socket();
            socket.connect(address, timeout);
			sendConnectRequest(socket, destination, port, responses);

			logDebug("Recieved:\n");
			int statusCode = HttpResponseReader.readStatusCode(socket);

			if ((407 == statusCode))
			{
				if (null != responses)
				  throw new AuthenticationException("Unable to authenticate");

				String headers[] = HttpResponseReader
						.readHeaders(socket.getInputStream());

				Authenticator2 authenticator = null;
				// Only the first header returned decides the scheme and feeds the authenticator.
				String type = AuthSchemes.schemeOf(headers[0]);

				if (type.equalsIgnoreCase("basic"))
				  authenticator = new BasicAuthenticator(headers[0], pa);

				else if (type.equalsIgnoreCase("digest"))
				  authenticator = new DigestAuthenticator(headers[0], pa);
				else if(type.equalsIgnoreCase("ntlm"))
				{
					logError("Status 407. Closing connection.");
					socket.close();
					return tunnelWithNtlm(destination, port, address, timeout, headers[0], pa, ntlmHost, ntlmDomain);
				}
				else
					throw new ProxyException(
							"Unsuported http authentication method");
				logError("Status 407. Closing connection.");
				// The recursive call opens a new connection and sends the generated credential.
				socket.close();
				return tunnelWithAuth(destination, port, address, timeout, pa,
                    ntlmHost, ntlmDomain, authenticator.generate("CONNECT", destination + ":" + port));
			}
			else if ((200 == statusCode))
			{
				// read the rest of the response before handing the socket over
				HttpResponseReader.readBody(socket.getInputStream());
				return socket;
			}
			else
			  throw new ProxyException("Invalid status code");
		}
		catch (Exception e)
		{
			// On the 407 path the socket was already closed before recursing, and closing a closed
			// Socket has no effect.
			if (null != socket)
			  socket.close();
			throw e;
		}
	}
	
	/**
	 * Both NTLM round trips use one connection. The first generate is sent, and a 407 must come
	 * back carrying the challenge. processChallenge absorbs it before the second generate, and
	 * only a 200 to that request returns the socket.
	 */
	private static Socket tunnelWithNtlm(String destination, int port, SocketAddress address, int timeout, String header,
            PasswordAuthentication pa, String ntlmHost, String ntlmDomain) throws IOException, AuthenticationException
	{
		NtlmAuthenticator authenticator = new NtlmAuthenticator(header, pa);
		Socket socket = new Socket();
		try
		{
			socket.connect(address, timeout);
			sendConnectRequest(socket, destination, port, authenticator.generate(ntlmHost, ntlmDomain));
			logDebug("Recieved:\n");
			if(HttpResponseReader.readStatusCode(socket) != 407) // HTTP_PROXY_AUTH
				throw new AuthenticationException("Invalid response from server");	
			String authHeaders[] = HttpResponseReader.readHeaders(socket.getInputStream());
			// The 407 body is skipped so the next status read starts at the following response on
			// the same stream.
			HttpResponseReader.skipBody(socket.getInputStream());
			authenticator.processChallenge(authHeaders[0]);
			sendConnectRequest(socket, destination, port, authenticator.generate(ntlmHost, ntlmDomain));
			logDebug("Recieved:\n");
			if(HttpResponseReader.readStatusCode(socket) != 200) //HTTP_OK
				throw new AuthenticationException("Unable to authenticate");
			HttpResponseReader.readBody(socket.getInputStream());
			// Socket authenticated with NTLM
		} catch (IOException e) {
			socket.close();
			throw e;
		} catch (AuthenticationException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public static void logDebug(String data)
	{
	}

	private static void logError(String data)
	{
	}

	public static void logInfo(String data)
	{
	}
}
