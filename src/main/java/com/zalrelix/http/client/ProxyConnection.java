package com.zalrelix.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

import qnext.net.proxy.ProxyAuthenticationException;
import qnext.net.http.client.proxy.auth.AuthScheme;
import qnext.net.http.client.proxy.auth.BasicAuthScheme;
import qnext.net.http.client.proxy.auth.DigestAuthScheme;
import qnext.net.http.client.proxy.auth.NtlmAuthScheme;
import qnext.xml.redirect.net.proxy.http.AuthSchemeParser;
import qnext.xml.redirect.net.proxy.http.HttpSocketReader;

/**
 * This HttpConnection implementation deals with a proxy that performs the "tunneling" of https requests.
 * When the proxy answers 407 it is authenticated with NTLM, Basic or Digest.
 */
public final class ProxyConnection extends HttpConnection{

	// set while connected through an http proxy that has not authenticated us yet
	private boolean tunneling = false;

	// the NTLM host and domain and the debug flag, which the superclass keeps under other names
	private final String ntlmHost;
	private final String ntlmDomain;
	private final boolean debug;
	
	public ProxyConnection(URL url,
			int connectTimeout,
			int readTimeout,
			int protocol, 
			Proxy proxy, 
			PasswordAuthentication authentication,
			String ntlmHost,
			String ntlmDomain,
			boolean debug) {
		
		super(url, connectTimeout, readTimeout, protocol, proxy, authentication, ntlmHost, ntlmDomain, debug);
		this.ntlmHost = ntlmHost;
		this.ntlmDomain = ntlmDomain;
		this.debug = debug;
	}
	
	// is this connection for plain http or secured http (https)?
	private boolean isHttps() {

		return ( ConnectionScheme.https == super.scheme);
	}
	
	@Override
	public void open() throws IOException {

		if (debug){
			System.out.println("establishing socket connection");
		}
		
		// a connection is opened only once
		if (socket != null){
			throw new IOException("socket already opened");
		}

		if (host == null){
			throw new IOException("no host defined by URL");
		}
				
		SocketAddress addr = null;
		
		// create a socket based on the address of the proxy to do tunneling
		if (isHttpProxy(proxy)){
			
			// Set for plain http through a proxy too: sendRequest then runs the first request
			// through proxy authentication.
			this.tunneling = true;
			socket = new Socket();
			addr = proxy.address();
		}
		else{
			// otherwise connect to the host directly or over a socks proxy
			this.tunneling = false;
			// The address is the target's in both cases; a SOCKS proxy is handled by the Socket
			// itself.
			socket = isSocksProxy(proxy) ? new Socket(proxy) : new Socket();
			addr = new InetSocketAddress(host, port);			
		}
		
		super.connectSocket(addr);
		
		if (true == isHttps()){

			// ask the proxy to establish tunnel to the site
			if (this.tunneling){

				if (debug){
					System.out.println("The proxy has to authenticate first");
				}
				// the first CONNECT goes without authentication info
				int responseStatus = this.sendProxyRequest(null, null, null, null, null);
				
				// Any status but 200 ends open, including a 407 left after a failed authentication
				// attempt.
				if (200 != responseStatus){
					throw new ProxyAuthenticationException("Unable to authenticate proxy for tunneling");
				}
			}

			// wrap with SSL cover
			super.upgradeToSsl();
			
			if (debug){
				System.out.println("Successfully establish SSL connection");
			}
		}
	}
	
	/*
	 * Sends a CONNECT request (https) or the request itself (http) to the proxy.
	 * If the proxy answers 407 to a request without authentication info, the connection to the proxy
	 * is opened again and the request is repeated with the authentication scheme the proxy asks for.
	 *
	 * @param proxyAuthInfo - the value of the "Proxy-Authorization" header, null for none
	 * @param requestMethod - passed on when writing the request body
	 * @param httpRequestHeader - the web request header
	 * @param httpRequestBody - the web request body
	 * @param callback - the call-back function for registering statistics
	 * 
	 * @return the status code as an integer
	 * 
	 * @throws IOException - thrown in case of problems
	 */
	private int sendProxyRequest(String proxyAuthInfo,
								String requestMethod,
								Request httpRequestHeader,
								byte[] httpRequestBody,
								TransferListener callback) throws IOException{
		
		
		if (debug){
			
			 String method = (ConnectionScheme.https == this.scheme) ? "CONNECT" : "'FIRST'";
			
			if (null == proxyAuthInfo){
				System.out.println("Sending " + method  + " request to the proxy");
			}
			else{
				System.out.println("Sending again " + method + " request to the proxy with authentication info");
			}
		}

		// For https the proxy only sees CONNECT; the real request goes later inside SSL.
		if (true == isHttps()){

			// Send CONNECT request to tell the proxy we would like to establish tunneling.
			// After the proxy tunnels in the client will open SSL context.
			writeConnectHeaders(proxyAuthInfo);
		}
		else{
			// send http(*) request this ensures that proxy authentication is performed before any "real" attempt to communicate with remote host
			writeRequest(proxyAuthInfo, requestMethod, httpRequestHeader, httpRequestBody, callback);
		}

		InputStream in = socket.getInputStream();
		// Kept in this.response so sendRequest can read the content length of the last proxy
		// answer.
		this.response = readResponseHeader(in);
		
		int result = response.getStatusCode();
		
		// the proxy asks for authentication
		if (407 == result){
			
			// avoid infinite loop of authentication here - the second response must not ask us to authenticate yet again
			if (null != proxyAuthInfo){
				if (debug){
					System.err.println("The proxy did not authenticate us");
				}
				// Returns the 407 to the caller; tunneling stays set until the outermost call
				// clears it.
				return result;
			}
			
			if (debug){
				System.out.println("The proxy request authentication info. Closing connection.");
			}
			
			// connect to the proxy again before authenticating
			socket.close();
			// The unread rest of the 407 stays behind with the old socket; the credentials go over
			// a fresh connection to the same proxy.
			socket = new Socket();
			connectSocket(proxy.address());			
			
			// obtain authentication header one of
			// Proxy-Authenticate: NTLM
			// Proxy-Authenticate: Basic realm="Some realm"
			String authenticationString = response.getHeader("Proxy-Authenticate");
			
			// A scheme other than the three below ends in ProtocolException.
			String authScheme = AuthSchemeParser.extractScheme(authenticationString);
			
			// okay let's see what does the proxy asks us for
			if ("ntlm".equalsIgnoreCase(authScheme) == true) {

				// NTLM runs all its legs on this socket and returns the final status without
				// another pass through sendProxyRequest.
				result = this.ntlmAuthenticate(authenticationString, requestMethod, httpRequestHeader, httpRequestBody, callback);
			}
			else if ("basic".equalsIgnoreCase(authScheme) == true) {

				// Basic and Digest call back with non-null auth info, so a second 407 is returned,
				// not retried.
				result = this.basicAuthenticate(authenticationString, requestMethod, httpRequestHeader, httpRequestBody, callback);
			}
			else if ("digest".equalsIgnoreCase(authScheme) == true) {

				result = this.digestAuthenticate(authenticationString, requestMethod, httpRequestHeader, httpRequestBody, callback);
			}
			else {
				
				throw new ProtocolException("Unsuported http authentication method");
			}
		}

		// Cleared whatever the status, so sendRequest no longer routes later requests through
		// proxy authentication.
		this.tunneling = false;
		
		if (debug){
			System.out.println("The proxy successfully authenticated us. Status code: " + result);
		}

		return result;
	}
	
	/**
	 * NTLM authenticates the connection, so all legs stay on one socket: the type 1 message, the
	 * challenge in a 407, then the answer. A non-407 after the first leg is returned as it is.
	 */
	private int ntlmAuthenticate(String authenticationString,
		String requestMethod,
		Request httpRequestHeader,
		byte[] httpRequestBody,
		TransferListener callback) throws IOException{
			
			// Format ntlm string and send another request with NTLM auth info to the same proxy
			NtlmAuthScheme ntlmAuthScheme = new NtlmAuthScheme(authenticationString, this.authentication);

			// Construct NTLM type 1 message
			String authenticationHeaderValue = ntlmAuthScheme.authenticate(ntlmHost, ntlmDomain);
			
			// https goes through CONNECT, plain http sends the request itself
			if (true == isHttps()){

				writeConnectHeaders(authenticationHeaderValue);
			}
			else{
				// send http(*) request this ensures that proxy authentication is performed before any "real" attempt to communicate with remote host
				writeRequest(authenticationHeaderValue, requestMethod, httpRequestHeader, httpRequestBody, callback);
			}
			
			// read the response carrying the server challenge
			InputStream in = socket.getInputStream();
			this.response =  readResponseHeader(in);

			// anything but 407 ends the authentication - return it to the client
			if (407 != response.getStatusCode()){
			
				return response.getStatusCode();
			}
			
			// The 407 carrying the challenge is drained, unlike in sendProxyRequest, because the
			// next leg reuses this socket.
			String ntlmAuthStringResponse = this.response.getHeader("Proxy-Authenticate");
			
			// drain what is left of the response
			HttpSocketReader.drain(in);
			
			// pass the challenge to the NTLM scheme
			ntlmAuthScheme.processChallenge(ntlmAuthStringResponse);		

			// compile authorization string by means of NTLM
			authenticationHeaderValue = ntlmAuthScheme.authenticate(ntlmHost, ntlmDomain);

			// https goes through CONNECT, plain http sends the request itself
			if (true == isHttps()){

				writeConnectHeaders(authenticationHeaderValue);
			}
			else{
				// send http(*) request this ensures that proxy authentication is performed before any "real" attempt to communicate with remote host
				writeRequest(authenticationHeaderValue, requestMethod, httpRequestHeader, httpRequestBody, callback);
			}
			
			in =  socket.getInputStream();
			this.response =  readResponseHeader(in);
			
			// status of the request sent with the NTLM answer
			return	response.getStatusCode();	
	}
	
	private int basicAuthenticate(String authenticationStringResponse,
		String requestMethod,
		Request requestHeader,
		byte[] requestBody,
		TransferListener callback) throws IOException{
	
			BasicAuthScheme basicAuthScheme = new BasicAuthScheme(authenticationStringResponse, this.authentication);

			String authenticationHeaderValue = basicAuthScheme.authenticate(null, null);
			
			// Passing null on would make sendProxyRequest treat the retry as a first attempt and
			// authenticate again.
			if (null == authenticationHeaderValue){
				throw new IllegalStateException("Invalid auth string");
			}

			return this.sendProxyRequest(authenticationHeaderValue, requestMethod, requestHeader, requestBody, callback);
	}
	
	private int digestAuthenticate(String authenticationStringResponse,
		String requestMethod,
		Request requestHeader,
		byte[] requestBody,
		TransferListener callback) throws IOException{

			AuthScheme httpAuthScheme = new DigestAuthScheme(authenticationStringResponse, this.authentication);
			
			String method;
			String uri ;
			
			// For CONNECT the digest covers method CONNECT and uri host:port; for plain http, the
			// request's trimmed method and the full URL.
			if (ConnectionScheme.https == this.scheme){

				method = "CONNECT";
				uri = host + ":" + port;
			}
			else{
				// requestHeader is non-null here: only the http path sends a request header.
				method = requestHeader.getMethod().trim();
				uri = super.url.toString();
			}

			String authenticationString = httpAuthScheme.authenticate(method, uri);
			
			if (null == authenticationString){
				throw new IllegalStateException("Invalid auth string");
			}
			
			return this.sendProxyRequest(authenticationString, requestMethod, requestHeader, requestBody, callback);
	}
	
	private void writeRequest(final String proxyAuthInfo,
							String requestMethod,
							Request httpRequestHeader,
							byte[] httpRequestBody,
							TransferListener callback) throws IOException{

		// write the header with the proxy authentication info, then the body
		writeRequestHeader(httpRequestHeader, socket.getOutputStream(), true, proxyAuthInfo);
		
		if (null != httpRequestBody && httpRequestBody.length > 0){
			writeBody(requestMethod, httpRequestBody, socket.getOutputStream(), callback );
		}
	}
	
	/**
	 * Example: host "example.com", port 443 gives "CONNECT example.com:443 HTTP/1.0"; a blank line
	 * ends the headers. Proxy-Authorization is left out when the value is null or empty.
	 */
	private void writeConnectHeaders(String authenticationHeaderValue) throws IOException{
		
		// The writer uses the platform default charset.
		OutputStreamWriter out = new OutputStreamWriter(this.socket.getOutputStream());
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("CONNECT ");
		sb.append(host);
		sb.append(':');
		sb.append(port);
		sb.append(' ');
		sb.append("HTTP/1.0");
		sb.append("\r\n");
		sb.append("User-Agent: Qnext\r\n");
		sb.append("Host: " + host + "\r\n");
		sb.append("Content-Length: 0\r\n");
		sb.append("Proxy-Connection: Keep-Alive\r\n");
		 
		if (null != authenticationHeaderValue && authenticationHeaderValue.length() > 0){
			sb.append("Proxy-Authorization: " + authenticationHeaderValue + "\r\n");
		}
		
		sb.append("\r\n");
		
		out.write(sb.toString());
		// Flushed, not closed: closing the writer would close the socket's stream.
		out.flush();
	} 
	
	/**
	 *  While an http proxy has not authenticated us yet, a plain http request is sent as the proxy request
	 *  and authenticated on the way; the response body is then read from the socket.
	 *  Otherwise the request is sent the usual way.
	 */
	@Override
	public byte[] sendRequest(String requestMethod,
		Request httpRequestHeader,
		byte[] httpRequestBody,
		TransferListener callback,
		ReceiveListener receiveListener,
		boolean allowZip) throws IOException{
		// no proxy authentication pending
		if (false == tunneling){
			// An https connection that opened without exception has tunneling cleared, since open
			// either completes the CONNECT or throws.
			return super.sendRequest(requestMethod, httpRequestHeader, httpRequestBody, callback, receiveListener, allowZip);
		}

		if (null == socket){
			
			if (debug){
				System.err.println("socket must be opened before sending a request");
			}

			throw new IOException("socket not open");
		}
		
		if (true == isHttps()){
			throw new IllegalStateException("Proxy Authentication should be performed on connect");
		}
		
		if (debug){
			System.out.println("Request. The proxy has to authenticate first");
		}
		
		// The status is not checked: whatever the proxy answered, its body is read and returned.
		this.sendProxyRequest(null, requestMethod, httpRequestHeader, httpRequestBody, callback);
			
		// Fetched after sendProxyRequest, which may have replaced the socket.
		InputStream in = this.socket.getInputStream();
		
		// response holds the header of the last answer, so its content length applies to this
		// body.
		return this.readBody(requestMethod, in, receiveListener, response.getContentLength(), allowZip);
	}
}
