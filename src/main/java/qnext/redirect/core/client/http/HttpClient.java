/*
 * Performs blocking HTTP and HTTPS GET and POST requests through HttpURLConnection and returns the
 * response body as bytes or as a string. Every public fetch method first sets the Content-Type
 * entry in the shared header table and then calls request. request copies all stored headers onto
 * a new connection, writes an optional body, and rejects any status other than 200 with
 * ServerErrorException. Otherwise it reads the body whole or hands it chunk by chunk to a
 * ChunkListener. On success readCookies stores the response cookies as a Cookie header, so later
 * requests send them. An optional PKCS12 client key from loadKeyStore feeds an SSL socket factory
 * that is built once and reused.
 */
package qnext.redirect.core.client.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * a simple HTTP client that can perform HTTPS with X509 credentials
 * sent. It also keeps persistent cookies throughout its life
 */
/*TODO: cleanup and documentation*/

public class HttpClient
{
	/**
	 * Headers sent with every request; this holds the content type set by the fetch methods and
	 * the Cookie header written by readCookies, so state carries over from one request to the
	 * next.
	 */
	Hashtable headers = new Hashtable(); // http headers
	String text = "";
	KeyStore keyStore = null;
	KeyManagerFactory keyManagerFactory = null;
	Hashtable extraHeaders = null;
	private Proxy proxy = null;
	/**
	 * Timeouts are in milliseconds as handed to HttpURLConnection; the setters only affect
	 * requests started afterwards.
	 */
	private int readTimeout = 12000;
	private int connectTimeout = 12000;
	
	/**
	 * Built lazily on the first HTTPS request and kept, together with socketFactory, for all later
	 * ones; a key store loaded after that point is not picked up, so loadKeyStore must run before
	 * the first HTTPS request.
	 */
	SSLContext sslContext = null;
	SSLSocketFactory socketFactory = null;

	public HttpClient( int connectTimeout, int readTimeout, Proxy proxy )
	{
		// Default content type until a fetch method overwrites it before sending.
		headers.put( "Content-Type", "text/html" );
		this.proxy = proxy;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * destinated for PKCS12 file contents. This does not work for other formats
	 */

	public boolean loadKeyStore( byte[] raw, String password )
	{
		// Any failure, such as a wrong password, input that is not PKCS12 or a null password,
		// lands in the catch, clears the key manager factory and returns false, so HTTPS then goes
		// out without a client certificate.
		boolean ok = false;
		try
		{
			InputStream stream = new ByteArrayInputStream( raw );
			// set up SSL
			this.keyStore = KeyStore.getInstance( "PKCS12" );

			this.keyStore.load( stream, password.toCharArray() );
			this.keyManagerFactory = KeyManagerFactory.getInstance( "SunX509" );
			// The same password unlocks both the store and the private keys inside it.
			this.keyManagerFactory.init( keyStore, password.toCharArray() );
			// ready
			ok = true;
		}
		catch( Exception ex )
		{
			this.keyManagerFactory = null;
		}
		return ok;
	}

	/**
	 * sets the content type. Binary or form is usually used, binary can be used as
	 * a default
	 */

	public void setContentType( String type )
	{
		headers.put( "Content-Type", type );
	}

	public String getContentType()
	{
		return (String) headers.get( "Content-Type" );
	}

	public void useBinaryContentType()
	{
		setContentType( "application/octet-stream" );
	}

	public void useFormContentType()
	{
		setContentType( "application/x-www-form-urlencoded" );
	}

	/**
	 * Reads until the stream reports end with -1 and skips zero-length reads; a 20000 byte body
	 * arrives as reads of 8192, 8192 and 3616 bytes, then -1.
	 */
	protected byte[] readAll( InputStream in ) throws IOException
	{
		byte[] buffer = new byte[ 8192 ];
		int bytesRead = 0;
		int totalBytesRead = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		do
		{
			bytesRead = in.read( buffer );
			if( bytesRead > 0 )
			{
				baos.write( buffer, 0, bytesRead );
				totalBytesRead += bytesRead;
			}
		}
		while( bytesRead >= 0 );
		return baos.toByteArray();
	}

	/**
	 * Retries while the stream returns 0, so the caller gets either a positive count or -1 at end
	 * of stream.
	 */
	protected int readChunk( InputStream in, byte[] buffer ) throws IOException
	{
		int bytesRead = -1;
		do
		{
			bytesRead = in.read( buffer );
		}
		while( bytesRead == 0 );
		return bytesRead;
	}

	public void setHeader( String key, String value )
	{ headers.put( key, value ); }

	public String getHeader( String key )
	{ return (String) headers.get( key ); }

	public String getString( String url ) throws GeneralSecurityException, MalformedURLException, IOException, Exception
	{
		useFormContentType();
		byte[] rawResult = request( url, null, null );
		// Decoded with the platform default charset; getStringWithCharset takes an explicit one.
		return rawResult == null ? null : new String( rawResult );
	}

	public byte[] getBytes( String url ) throws GeneralSecurityException, MalformedURLException, IOException, Exception
	{
		useBinaryContentType();
		return request( url, null, null );
	}

	/**
	 * Goes through the listener path of request, so the returned array is null and the data
	 * reaches the caller only through onChunk.
	 */
	public byte[] getBytesWithListener( String url, ChunkListener listener ) throws GeneralSecurityException, MalformedURLException, IOException, Exception
	{
		useBinaryContentType();
		return request( url, null, null, listener );
	}

	public String getStringWithCharset( String url, String charset ) throws GeneralSecurityException, MalformedURLException, IOException, Exception
	{
		useFormContentType();
		byte[] rawResult = request( url, null, null );
		return rawResult == null ? null : new String( rawResult, charset );
	}

	public byte[] postBytes( String url, byte[] message ) throws GeneralSecurityException, MalformedURLException, IOException, AbortedException, ServerErrorException
	{
		useBinaryContentType();
		return request( url, message, null );
	}

	/**
	 * Index 0 of the header fields is the status line with a null key, so the loop walks from 0
	 * until getHeaderField returns null. Only the part before the first semicolon of each
	 * Set-Cookie is kept, so "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2". The key match is
	 * exact and case-sensitive.
	 */
	protected void readCookies( HttpURLConnection myConnection )
	{
		int i = 0;
		String cookies = null;
		while( myConnection.getHeaderField( i ) != null )
		{
			String headerParameter = myConnection.getHeaderField( i );
			String headerParameterName = myConnection.getHeaderFieldKey( i );
			if( headerParameterName != null && headerParameterName.compareTo( "Set-Cookie" ) == 0 )
			{
				String[] fields = headerParameter.split( ";" );
				headerParameter = fields[0];
				cookies = cookies == null ? headerParameter : cookies + "; " + headerParameter;
			}
			i++;
		}
		// Replaces any earlier Cookie header as a whole; a response without Set-Cookie leaves the
		// previous cookies in place.
		if( cookies != null )
			setHeader( "Cookie", cookies );
	}

	/**
	 * Synchronized because the shared header table and the cached SSL objects are read and written
	 * here.
	 */
	protected synchronized byte[] request( String currentURL, byte[] message, String stringBody, ChunkListener listener ) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, AbortedException, ServerErrorException
	{
		HttpURLConnection myConnection = null;
		DataOutputStream out = null;
		InputStream in = null;
		byte[] served = null;
		try
		{
			URL url = new URL( currentURL );
			HttpURLConnection innerConnection = (HttpURLConnection)(getProxy() != null ? url.openConnection( getProxy() ) : url.openConnection());
			myConnection = innerConnection;
			myConnection.setConnectTimeout( getConnectTimeout() );
			myConnection.setReadTimeout( getReadTimeout() );

			myConnection.setDoInput( true );
			myConnection.setConnectTimeout( getConnectTimeout() );

			myConnection.setUseCaches( false );
			// Output is enabled only when there is a body; getOutputStream then makes
			// HttpURLConnection send POST, and without a body the request stays a GET.
			if( message != null || stringBody != null )
				myConnection.setDoOutput( true );
			Enumeration enum0 = headers.keys();
			String k;
			while( enum0.hasMoreElements() )
			{
				k = (String) enum0.nextElement();
				myConnection.setRequestProperty( k, (String) headers.get( k ) );
			}
			if( myConnection instanceof HttpsURLConnection )
			{
				HttpsURLConnection httpsConnection = (HttpsURLConnection)myConnection;
				if( sslContext == null )
				{
					// Null trust managers make init fall back to the default trust store; key
					// managers come from loadKeyStore when one was loaded.
					sslContext = SSLContext.getInstance( "SSL" );
					if( keyManagerFactory != null )
						sslContext.init( keyManagerFactory.getKeyManagers(), null, new SecureRandom() );
					else
						sslContext.init( null, null, new SecureRandom() );
					socketFactory = sslContext.getSocketFactory();
				}
				httpsConnection.setSSLSocketFactory( socketFactory );
			}
			if( stringBody != null )
			{
				out = new DataOutputStream( myConnection.getOutputStream() );
				// writeBytes keeps only the low eight bits of each character, so the string body
				// must be single-byte text.
				out.writeBytes( stringBody );
				out.flush();
			}
			else if( message != null )
			{
				out = new DataOutputStream( myConnection.getOutputStream() );
				out.write( message );
				out.flush();
			}
			int rcode = 0;
			// getResponseCode sends the request if needed and reads the status line.
			rcode = myConnection.getResponseCode();
			// Any status other than 200, including other 2xx codes, is treated as failure; the
			// error stream body, if present, travels inside the exception.
			if( rcode != 200 )
			{
				InputStream error = myConnection.getErrorStream();
				if( error != null )
				{
					byte[] errorText = readAll( error );
					throw new ServerErrorException( "server error " + rcode + " response of " + errorText.length + " bytes", errorText );
				}
				else
					throw new ServerErrorException( "server error " + rcode + " response, without data", null );
			}
			else
			{
				// Cookies are collected only from successful responses.
				readCookies( myConnection );
				in = myConnection.getInputStream();
				int bytesRead = 0;
				if( listener == null )
				{
					served = readAll( in );
				}
				else
				{
					int totalBytesRead = 0;
					// here we serve chunk by chunk in order to minimize the buffer memory occupied
					byte[] buffer = new byte[8192];
					bytesRead = -1;
					do
					{
						bytesRead = readChunk( in, buffer );
						if( bytesRead >= 0 )
						{
							// give the chunk to the fragment for processing
							if( !listener.onChunk( buffer, bytesRead ) )
								throw new AbortedException( "abort requested" );
						}
					}
					while( bytesRead > 0 );
				}
			}
		}
		catch( UnknownHostException ex )
		{
			// Rethrown as a fresh exception that carries only the original message.
			throw new UnknownHostException( ex.getMessage() );
		}
		finally
		{
			// Streams are closed whether the request succeeded or threw.
			if( in != null )
				in.close();
			if( out != null )
				out.close();
		}
		// Null when a listener consumed the body.
		return served;
	}

	protected byte[] request( String currentURL, byte[] message, String stringBody ) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, AbortedException, ServerErrorException
	{
		return request( currentURL, message, stringBody, null );
	}

	public Proxy getProxy()
	{
		return proxy;
	}

	public void setProxy( Proxy proxy )
	{
		this.proxy = proxy;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout( int readTimeout )
	{
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout( int connectTimeout )
	{
		this.connectTimeout = connectTimeout;
	}
}
