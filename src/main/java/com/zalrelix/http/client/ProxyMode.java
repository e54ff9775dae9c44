/*
 * Two int constants that name the proxy modes direct and tunnel.
 */
package com.zalrelix.http.client;

public class ProxyMode 
{
	public final static int direct = 1;
	
	public final static int tunnel = 2;
}
