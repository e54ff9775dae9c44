package qnext.redirect.core.client.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.security.GeneralSecurityException;

import qnext.redirect.core.client.ClientException;
import qnext.redirect.core.client.RedirectException;
import qnext.redirect.core.client.RedirectHandler;
import qnext.xml.redirect.core.Request;
import qnext.xml.message.CodecListener;
import qnext.xml.message.XmlFormatException;
import qnext.xml.message.XmlParseException;

/**
 * A basic implementation interacting with a server
 * over the HTTP protocol, without any reliability guarantees,
 * implementing basic HTTP mechanisms for remote procedure call
 */

public class HttpConnector implements RedirectHandler {

	public static final String PROTOCOL_NAME  = "HTTP";
	public static final int DEFAULT_CONNECT_TIMEOUT = 12 * 1000;
	public static final int DEFAULT_READ_TIMEOUT = 12 * 1000;

	HttpClient client;
	String url;
	Proxy proxy;
	boolean debug = false;

	public HttpConnector(String url, Proxy proxy, boolean infiniteTimeouts ) {
		if(infiniteTimeouts)
		{
			System.out.println("creating web client connector with infinite timeouts");
			client = new HttpClient(9999999,9999999, proxy);
			debug = true;
		}
		else
		{
			client = new HttpClient( DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, proxy );
			debug = false;
		}
		this.url = url;
	}

	/**
	 * this service is always ready to send messages
	 */

	public boolean isReady() {
		return true;
	}

	/**
	 * there is no need to start or stop this kind of service
	 */

	public void start() throws ClientException {}
	public void stop() {}

	/**
	 * sends a HTTP POST request with a byte array argument to the
	 * service's URL. If the server's response code is not 200 (OK)
	 * then it's assumed to be a logical error in the application
	 * protocol, so we throw a {@link RedirectException} with
	 * the server's error message and response body. Otherwise the
	 * response bytes are returned as is.
	 * Because we use the binary content type, no encoding or decoding
	 * needs to be done and we return just as they came. If there
	 * is some network error, then we throw a {@link ClientException}
	 * with the corresponding message.
	 *
	 * @param bytes
	 * the bytes to send as request body
	 * @param contentType
	 * the format identifier to add as a query parameter of the
	 * URL, so the recipient knows what to do with the bytes
	 * @return
	 * an array of bytes that is the response body of the
	 * remote server
	 * @throws RedirectException
	 * when some HTTP level error occurred
	 * @throws ClientException
	 * when some network level error occurred
	 */

	private byte[] sendRequest( String contentType, byte[] bytes ) throws ClientException, RedirectException {
		try {
			String fullUrl = url + "?format=" + contentType;
			return client.postBytes( fullUrl, bytes );
		} catch( MalformedURLException e ) {
			throw new ClientException( "malformed url", e );			
		} catch( GeneralSecurityException e ) {
			throw new ClientException( "general security exception", e );
		} catch( IOException e ) {
			throw new ClientException( "io exception", e );			
		} catch( AbortedException e ) {
			throw new ClientException( "user aborted", e );
		} catch( ServerErrorException e ) {
			throw new RedirectException( e.getMessage(), e.getResponseBody() );
		} catch( Exception e ) {
			throw new ClientException( "unexpected exception", e );
		}
	}

	static String toHex( byte[] raw ) {
		if( raw == null || raw.length <= 0 ) return null;
		String[] HEX_CHAR_TABLE = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		StringBuffer hex = new StringBuffer( 2 * raw.length );
		for( int i = 0; i < raw.length; i++ ) {
			hex.append( HEX_CHAR_TABLE[ (byte)( (byte)( raw[i] & 0xF0 ) >>> 4 ) & 0X0F ] );
			hex.append( HEX_CHAR_TABLE[ (byte)( raw[i] & 0x0F ) ] );
		}
		return new String( hex );
	}

	String dumpBytes( byte[] data )
	{
		StringBuffer sb = new StringBuffer( 100 );
		for( int i = 0; i < data.length; i++ )
		{
			byte[] b = { data[ i ] };
			if( b[ 0 ] < 32 )
			{
				sb.append( "{" );
				sb.append( toHex( b ) );
				sb.append( "}" );
			}
			else
			{
				try
				{
					sb.append( new String( b, "utf8" ) );
				}
				catch( Exception e ){}
				;
			}
		}
		return sb.toString();
	}

	/**
	 * sends a message using the specified {@link CodecListener}
	 * to encode and decode the XML to and from a byte stream.
	 * For that it needs the content type identifier of the codec's wire
	 * format and uses that to attach to the posted URL. After the
	 * method returns normally, the parsed response is returned.
	 *
	 * @param message
	 * the redirection request message to send
	 * @param codec
	 * the codec used to encode and decode the bytes to XML
	 * @return
	 * the resulting redirection response object
	 * @throws RedirectException
	 * when some HTTP level error occurred
	 * @throws ClientException
	 * when some network level error occurred
	 * @throws XmlFormatException
	 * when some XML encoding error occurs with the request message
	 * @throws XmlParseException
	 * when some XML decoding error occurs with the response message
	 */

	public Request process( Request message, CodecListener codec ) throws ClientException, RedirectException, XmlFormatException, XmlParseException {
		byte[] rawRequest = codec.serialize( message );
		if( debug )
		{
			String js = dumpBytes( rawRequest );
			System.out.println( js );
		}

		byte[] rawResponse = sendRequest( codec.getContext().toString(), rawRequest );
		if( debug )
		{
			String js = dumpBytes( rawResponse );
			System.out.println( js );
		}
		return codec.decode( rawResponse );
	}
}
