package com.zalrelix.http.client;

/**
 * Int codes for the connection scheme; HttpClient.protocol holds one.
 */
public class ConnectionScheme 
{
	// the supported connection schemes
	public final static int http = 1;
	public final static int https = 2;	
}
