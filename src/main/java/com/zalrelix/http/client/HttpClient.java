/*
 * Sends single GET or POST exchanges and keeps cookies and custom headers between them. Each call
 * builds a request and adds the cookies stored for the URL's host and every custom header. It then
 * sets the protocol field from the URL and opens a ProxyConnection that reads that field. It sends
 * the request, reads the response and stores any cookies the response carries under that host. The
 * connection is closed in a finally block, and the request, response and body come back together
 * in an ExchangeResult.
 */
package com.zalrelix.http.client;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HttpClient {
	
	/**
	 * Passed as the receive listener of every sendRequest call.
	 */
	ReceiveListener receiveCallback;

	TransferListener sendCallback;
	
	private static final boolean verbose = true;	
	
	int connectTimeout, readTimeout;
	
	/**
	 * Holds a ConnectionScheme code; get and post set it through determineProtocol before
	 * createConnection reads it, so it matches the URL of the current call.
	 */
	int protocol;
	
	boolean debug;
	
	/**
	 * Maps an exact URL host name to an ArrayList of cookie strings from earlier responses, so
	 * cookies stored for one host are never sent to another.
	 */
	private HashMap cookies;
	
	/**
	 * Maps a header field name to its value; adding a name that is already present replaces its
	 * value, and every entry is set on each request built afterwards.
	 */
	private HashMap customHeaders;
	
	/**
	 * The request built by the most recent get or post, kept for getRequestHeader.
	 */
	private Request requestHeader;
	
	String ntlmDomain, ntlmHost;
	
	PasswordAuthentication authentication;
	
	Proxy proxy;
	
	public HttpClient(ReceiveListener receiveCallback,
					  TransferListener sendCallback,
					  int connectTimeout,
					  int readTimeout,
					  Proxy proxy,
					  PasswordAuthentication authentication,
					  String ntlmHost,
					  String ntlmDomain,
					  boolean debug) {
		
		if (debug) {
			System.out.println("creating web socket connector");
			System.out.println("=============================");
			System.out.println("receiveCallback : " + receiveCallback);
			System.out.println("sendCallback : " + sendCallback);
			System.out.println("connectTimeout : " + connectTimeout);
			System.out.println("readTimeout : " + readTimeout);
			System.out.println("proxy : " + proxy);
			System.out.println("authentication : " + authentication);
			System.out.println("ntlmHost : " + ntlmHost);
			System.out.println("ntlmDomain : " + ntlmDomain);
			System.out.println("=============================");
		}
		
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.debug = debug;
		this.receiveCallback = receiveCallback;
		this.sendCallback = sendCallback;
		this.proxy = proxy;
		this.authentication = authentication;
		this.ntlmDomain = ntlmDomain;
		this.ntlmHost = ntlmHost;

		cookies = new HashMap();
		customHeaders = new HashMap();
		
		if (debug) {
			System.out.println("done creating web socket connector");
		}
	}
	
	/**
	 * Lowercases the URL protocol before checking its prefix, so "HTTPS" gives https and any other
	 * protocol, such as "ftp", gives http.
	 */
	private int determineProtocol(URL url) {
		
		if (debug) {
			System.out.print("determining protocol");
		}
		
		String protocol = url.getProtocol().toLowerCase();
		if (true == protocol.startsWith("https")) {
			if (debug) {
				System.out.println("HTTPS");
			}
			return ConnectionScheme.https;
		}
		if (debug) {
			System.out.println("HTTP");
		}
		
		return ConnectionScheme.http;
	}
	
	/**
	 * Reads the protocol field, so determineProtocol must run first in each call.
	 */
	private HttpConnection createConnection(URL url) {
		
		return new ProxyConnection(
				url, 
				this.connectTimeout, 
				this.readTimeout, 
				this.protocol, 
				this.proxy, 
				this.authentication, 
				this.ntlmHost, 
				this.ntlmDomain, 
				this.debug);
	}
	
	public ExchangeResult post(URL url, byte[] body, int contentType, boolean zip) throws IOException {

		if (debug) {
			System.out.println("POST " + body.length + " bytes to " + url.toString());
		}
		
	    // The request's length argument comes from body.length, so body must not be null even when
	    // debug is off.
	    requestHeader = new PostRequest(url, contentType, body.length, debug);
		
	    injectCookies(url, requestHeader);
	    
	    injectCustomHeaders(requestHeader);
	    
	    protocol = determineProtocol(url);
	    
		HttpConnection conn = null;
		Response responseHeader = null;
		byte[] responseBody = null;
		
		try {
			conn = createConnection(url);
			
			// ProxyConnection.open connects the socket and, for https, tunnels through an http
			// proxy and switches to SSL before any request is written.
			conn.open();
			
			responseBody = conn.sendRequest(url.toString().toUpperCase(),
											requestHeader,
											body,
											sendCallback, 
											receiveCallback,
											zip);
			
			responseHeader = conn.getResponse();
			
			// Reached only after a successful exchange; if sendRequest throws, no cookies are
			// stored and the finally block still closes the connection.
			retainCookies(url, responseHeader);
		}
		finally {
			if (conn != null) {
				conn.close();
			}
		}
		
		return new ExchangeResult(
				requestHeader,
				responseHeader,
				responseBody);		
	}
	
	// use this method to add custom header field
	public int addCustomHeader(String headerField, String headerValue) {
		
		if (debug) {
			System.out.println("adding custom header field " + headerField + "; " + headerValue);
		}
		
		// Returns the number of distinct fields, so adding "X-A" twice leaves the count at 1.
		customHeaders.put(headerField, headerValue);
		
		return customHeaders.size();
	}
	
	public boolean removeCustomHeader(String headerField) {
		
		if (debug) {
			System.out.println("removing custom header field " + headerField);
		}
		
		// remove returns the previous value, so false means there was no mapping or the stored
		// value was null.
		Object obj = customHeaders.remove(headerField);
		
		if (obj != null) {
			return true;
		}
		
		return false;
	}
		
	@SuppressWarnings("unchecked")
	private void retainCookies(URL url, Response responseHeader) {
		
		if (debug) {
			System.out.println("retaining cookies");
		}
				
		ArrayList cks = responseHeader.getCookies();
		
		// A null or empty cookie list leaves the map unchanged, so no empty entry is created for
		// the host.
		if (cks != null && cks.size() > 0) {
			
			String host = url.getHost();
			
			ArrayList hisCookies = (ArrayList) cookies.get(host);
			
			if (hisCookies == null) {
				hisCookies = new ArrayList();
				cookies.put(host, hisCookies);
			}
			
			Iterator ct = cks.iterator();
			
			while(ct.hasNext()) {
			
				String ck = (String) ct.next();
				
				// Appends without checking for duplicates, so a cookie set by two responses is
				// stored twice and later injected twice.
				hisCookies.add(ck);
			}
		}
		
		if (debug) {
			System.out.println("done retaining cookies");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void injectCookies(URL url, Request requestHeader) {
	
		if (debug) {
			System.out.println("injecting cookies");
		}
		
		String host = url.getHost();
		
		ArrayList hisCookies = (ArrayList) cookies.get(host);
		
		// A host with no stored cookies adds no Cookie header.
		if (hisCookies == null) {
			return;
		}
		
		Iterator ct = hisCookies.iterator();
		
		while(ct.hasNext()) {
		
			String ck = (String) ct.next();
			
			// Makes one setHeader call for each stored cookie, in the order the cookies were
			// received.
			requestHeader.setHeader("Cookie", ck);
		}

		if (debug) {
			System.out.println("done injecting cookies");
		}
	}
	
	private void injectCustomHeaders(Request requestHeader) {

		if (debug) {
			System.out.println("injecting custom header fields");
		}

		// HashMap key order decides the order in which the headers are set, not the order in which
		// they were added.
		Set keys = customHeaders.keySet();
		
		Iterator it = keys.iterator();
		
		while(it.hasNext()) {
		
			String hf = (String) it.next();
			
			String hv = (String) customHeaders.get(hf);
			
			requestHeader.setHeader(hf, hv);
		}
		
		if (debug) {
			System.out.println("done injecting custom header fields");
		}		
	}
		
	public ExchangeResult get(URL url, boolean allowZip) throws IOException {

		if (debug) {
			System.out.println("GET " + url.toString());
		}
		
	    // GET has no body, so null is passed as the body to sendRequest below.
	    requestHeader = new GetRequest(url, debug);
		
	    injectCookies(url, requestHeader);
	    
	    injectCustomHeaders(requestHeader);
	    
	    // Must come before createConnection, which reads the protocol field.
	    protocol = determineProtocol(url);
	    
		HttpConnection conn = null;
		
		Response responseHeader = null;
		
		byte[] responseBody = null;
		
		try {
			conn = createConnection(url);
			
			conn.open();
			
			responseBody = conn.sendRequest(url.toString().toUpperCase(),
											requestHeader,
											null,
											sendCallback, 
											receiveCallback,
											allowZip);

			responseHeader = conn.getResponse();
			
			retainCookies(url, responseHeader);
	}
		finally {
			if (conn != null) {
				conn.close();
			}
		}
		
		return new ExchangeResult(
				requestHeader,
				responseHeader,
				responseBody);
	}
	
	public Request getRequestHeader() {
		
		if (debug) {
			System.out.println("getting request header");
		}
		
		// Null until the first get or post; it is assigned before the connection opens, so after a
		// failed call it still holds that call's request.
		return requestHeader;
	}
}
