/*
 * Performs HTTP and HTTPS requests like HttpClient, but reads the response through
 * TimeoutInputStream, so each wait for data is bounded by one timeout. request stores the body in
 * fields and clears lastError. It then creates a TimeoutInputStream whose reader thread opens the
 * connection and calls back configure on this object. configure copies the stored headers, builds
 * an SSL context with any loaded client key, writes the body and collects cookies. Because the
 * callback cannot throw, configure stores any failure in lastError, and request rethrows it once
 * reading ends. Response bytes are returned whole or handed chunk by chunk to a ChunkListener.
 */
package qnext.redirect.core.client.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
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

public class LegacyHttpClient implements TimeoutInputStream.ConnectionSetup {
	Hashtable headers = new Hashtable(); // http headers
	String text = "";
	KeyStore keyStore = null;
	KeyManagerFactory keyManagerFactory = null;
	Hashtable extraHeaders = null;
	/**
	 * Body of the call in progress, set by request and read by configure on the reader thread;
	 * stringBody wins when both are set.
	 */
	byte[] body = null;
	String stringBody = null;
	/**
	 * Failure caught inside configure; request clears it at start and rethrows it after reading.
	 */
	Exception lastError = null;
	boolean responded = false;
	/**
	 * Milliseconds TimeoutInputStream waits for the next byte while its buffer is empty; passed in
	 * when each request starts.
	 */
	int timeout = 5000;

	public void setTimeout(int t) {
		this.timeout = t;
	}

	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * this is called just before the connection starts to deliver data.
	 * This allows injecting a fully setup {@link HttpURLConnection}
	 * into the timeout enforcing logic provided by {@link TimeoutInputStream}
	 */

	public void configure( URLConnection connection ) {
		// Runs on the TimeoutInputStream reader thread, after openConnection and before
		// getInputStream is called on the connection.
		HttpURLConnection myConnection = (HttpURLConnection)connection;
		try {
			myConnection.setDoInput( true );
			myConnection.setUseCaches( false );
			if( body != null || stringBody != null )
				myConnection.setDoOutput( true );
			Enumeration enum0 = headers.keys();
			String k;
			while( enum0.hasMoreElements() ) {
				k = (String)enum0.nextElement();
				myConnection.setRequestProperty( k, (String) headers.get(k) );
			}
			if( myConnection instanceof HttpsURLConnection ) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)myConnection;
				// A new SSL context is built for every HTTPS request, so a key store loaded at any
				// time applies to the next request; null trust managers keep the default trust
				// store.
				SSLContext sslContext = SSLContext.getInstance( "SSL" );
				if( keyManagerFactory != null )
					sslContext.init( keyManagerFactory.getKeyManagers(), null, new SecureRandom() );
				else {
					sslContext.init( null, null, new SecureRandom() );
				}
				SSLSocketFactory factory = sslContext.getSocketFactory();
				httpsConnection.setSSLSocketFactory( factory );
			}
			DataOutputStream out = null;
			if( stringBody != null ) {
				out = new DataOutputStream( myConnection.getOutputStream() );
				out.writeBytes( stringBody );
				out.flush();
			} else if( body != null ) {
				out = new DataOutputStream( myConnection.getOutputStream() );
				out.write( body );
				out.flush();
			}
			// Reading header fields makes HttpURLConnection send the request and receive the
			// response headers, so cookies are stored here before the reader thread asks for the
			// body.
			readCookies( myConnection );
			// Set only when configuration finished without throwing.
			this.responded = true;
		} catch( Exception e ) {
			// The ConnectionSetup signature throws nothing, so the error is parked here for
			// request to raise.
			lastError = e;
 		}
	}

	public LegacyHttpClient() {
		headers.put( "Content-Type", "text/html" );
	}

	/**
	 * Same loading as in HttpClient: returns false and leaves no client key on any failure.
	 */
	public boolean loadKeyStore( byte[] raw, String password ) {
		boolean ok = false;
		try {
			InputStream stream = new ByteArrayInputStream( raw );
			// set up SSL
			this.keyStore = KeyStore.getInstance( "PKCS12" );
			
        	this.keyStore.load( stream, password.toCharArray() );
			this.keyManagerFactory = KeyManagerFactory.getInstance( "SunX509" );
			this.keyManagerFactory.init( keyStore, password.toCharArray() );
			// ready
			ok = true;
		} catch( Exception ex ) {
			this.keyManagerFactory = null;
		}
		return ok;
	}

	public void setContentType( String type ) {
		headers.put( "Content-Type", type );
	}

	public String getContentType() {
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
	 * Ends when the stream yields -1 after the reader pushes end of stream; if no byte arrives
	 * within the timeout, read throws InterruptedIOException or the reader's recorded IOException
	 * instead.
	 */
	protected byte[] readAll( TimeoutInputStream in ) throws Exception {
		byte[] buffer = new byte[ 8192 ];
		int bytesRead = 0;
		int totalBytesRead = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		do {
			bytesRead = in.read( buffer );
			if( bytesRead > 0 ) {
				baos.write( buffer, 0, bytesRead );
				totalBytesRead += bytesRead;
			}
		} while( bytesRead >= 0 );
		return baos.toByteArray();
	}

	/**
	 * Retries while 0 comes back, so the result is a positive count or -1.
	 */
	protected int readChunk( TimeoutInputStream in, byte[] buffer ) throws Exception {
		int bytesRead = -1;
		do {
			bytesRead = in.read( buffer );
		} while( bytesRead == 0 );
		return bytesRead;
	}

	public void setHeader( String key, String value ) {
		headers.put( key, value );
	}

	public String getHeader( String key ) {
		return (String) headers.get( key ); 
	}

	public String getString( String url ) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
		useFormContentType();
		byte[] rawResult = request( url, null, null );
		return rawResult == null? null : new String( rawResult );
	}
	
	public byte[] getBytes( String url ) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
		useBinaryContentType();
		return request( url, null, null );
	}
	
	public byte[] getBytesWithListener( String url, ChunkListener listener ) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
		useBinaryContentType();
		return request( url, null, null, listener );
	}
	

	public String getStringWithCharset( String url, String charset ) throws GeneralSecurityException, MalformedURLException, IOException, Exception
	{
		useFormContentType();
		byte[] rawResult = request( url, null, null );
		return rawResult == null? null : new String( rawResult, charset );
	}

	public byte [] postBytes( String url, byte [] message ) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
		useBinaryContentType();
		return request( url, message, null );
	}

	/**
	 * Index 0 is the status line with a null key; each Set-Cookie contributes its part before the
	 * first semicolon, joined with "; ", and the result replaces the stored Cookie header.
	 */
	protected void readCookies( HttpURLConnection myConnection ) {
		int i = 0;
		String cookies = null;
		while( myConnection.getHeaderField( i ) != null ) {
			String headerParameter = myConnection.getHeaderField( i );
			String headerParameterName = myConnection.getHeaderFieldKey( i );
			if( headerParameterName != null && headerParameterName.compareTo( "Set-Cookie" ) == 0 ) {
				String[] fields = headerParameter.split( ";" );
				headerParameter = fields[ 0 ];
				cookies = cookies == null ? headerParameter : cookies + "; " + headerParameter;
			}
			i++;
		}
		if( cookies != null )
			setHeader( "Cookie", cookies );
	}

	/**
	 * Synchronized because body, stringBody and lastError reach the reader thread through fields,
	 * and a concurrent call would overwrite them mid-request.
	 */
	protected synchronized byte [] request( String currentURL, byte [] message, String stringBody, ChunkListener listener ) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, SocketException, Exception {
		HttpsURLConnection httpsConnection = null;
		DataOutputStream out = null;
		TimeoutInputStream input = null;
		byte[] served = null;
		this.body = message;
		this.stringBody = stringBody;
		this.lastError = null;
		try {
			URL url = new URL( currentURL );
			// Constructing the stream starts its reader thread, which calls configure on this
			// object.
			input = new TimeoutInputStream( url, this.timeout, this );
			int bytesRead = 0;
			if( listener == null ) {
				served = readAll( input );
			} else {
				int totalBytesRead = 0; 
				// here we serve chunk by chunk in order to minimize the buffer memory occupied
				byte[] buffer = new byte[ 8192 ];
				bytesRead = -1;
				// The chunk buffer is reused on every round; a false return from the listener
				// aborts with an exception, and -1 is never passed on.
				do {
					bytesRead = readChunk( input, buffer );
					if( bytesRead >= 0 ) {
						// give the chunk to the fragment for processing
						if( !listener.onChunk( buffer, bytesRead ) )
							throw new Exception( "abort requested" );
					}
				} while( bytesRead > 0 );
			}
			// Checked only after the body has been read, so a configure failure surfaces here
			// unless reading threw first.
			if( lastError != null )
				throw lastError;
		} catch( UnknownHostException ex ) {
			throw new UnknownHostException( ex.getMessage() );
		} catch( InterruptedIOException ex ) {
			throw ex;
		} catch( IOException ex ) {
			throw ex;
		} catch( Exception ex ) {
			// Everything else, including the listener abort and a rethrown lastError that is not
			// an IOException, is wrapped in a plain Exception that keeps the message and the
			// cause.
			throw new Exception( ex.getMessage(), ex );
		} finally {
			// Closing asks the reader thread to close the connection stream and the ring buffer.
			if( input != null )
				input.close();
			if( out != null )
				out.close();
		}
		// Null when a listener consumed the body.
		return served;
	}

	protected byte [] request( String currentURL, byte [] message, String stringBody ) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, Exception {
		return request( currentURL, message, stringBody, null );
	}
}
