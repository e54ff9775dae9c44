package qnext.client.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;

/**
 * The request a browser sent to the embedded HTTP server: headers (names kept in lower case),
 * parameters from the query string and the posted form, and the body.
 */
public final class Request {

	private static final String CONTENT_LENGTH = "content-length";
	private static final String CONTENT_TYPE = "content-type";
	private static final String HOST = "host";
	private static final String CHARSET = "charset=";
	private static final String MULTIPART = "multipart/form-data";
	private static final String BINARY = "application/octet-stream";

	private HTTPConnect connection = null;
	private Hashtable headers = new Hashtable();
	private Hashtable parameters = new Hashtable();
	private Hashtable parts = new Hashtable();
	private byte[] body = null;

	public Request(HTTPConnect connection){
		this.connection = connection;
	}

	/**
	 * Decode a URL-encoded string (%XX escapes, read as utf-8).
	 * @param value The encoded text
	 * @param path True for a path, where '+' stays a '+'; false for a parameter, where it is a space
	 * @return The decoded text; a malformed escape is kept as it stands
	 */
	public static String decode(String value, boolean path){
		if (value == null){
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
		StringBuffer result = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if ((c == '%') && (i + 2 < value.length()) && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))){
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			flush(bytes, result);
			result.append((c == '+' && !path) ? ' ' : c);
		}
		flush(bytes, result);
		return result.toString();
	}

	private static boolean isHex(char c){
		return Character.digit(c, 16) >= 0;
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuffer result){
		if (bytes.size() > 0){
			try{
				result.append(bytes.toString("utf-8"));
			}catch (UnsupportedEncodingException ex){
				ex.printStackTrace();
			}
			bytes.reset();
		}
	}

	/**
	 * Clear the request for the next one on a keep-alive connection.
	 */
	protected void reset(){
		headers.clear();
		parameters.clear();
		parts.clear();
		body = null;
	}

	public void putHeader(String name, String value){
		headers.put(name.toLowerCase(), value);
	}

	/**
	 * @param name Name of the header, in any case
	 * @return The value, or null if the request has no such header
	 */
	public String getHeader(String name){
		return (String) headers.get(name.toLowerCase());
	}

	public void addParameter(String name, String value){
		parameters.put(name, value);
	}

	/**
	 * @param name Name of a query or form parameter (query names are in lower case)
	 * @return The value, or null
	 */
	public String getParameter(String name){
		return (String) parameters.get(name);
	}

	/**
	 * Keep an uploaded file of a multipart form.
	 */
	protected void addPart(Part part){
		parts.put(part.getName(), part);
	}

	/**
	 * @param name Name of the form field
	 * @return The uploaded file of that field, or null
	 */
	public Part getPart(String name){
		return (Part) parts.get(name);
	}

	/**
	 * @return Value of Content-Length, or -1 when there is none
	 */
	public int getContentLength(){
		String length = getHeader(CONTENT_LENGTH);
		if (length == null){
			return -1;
		}
		try{
			return Integer.parseInt(length.trim());
		}catch (NumberFormatException ex){
			return -1;
		}
	}

	public String getContentType(){
		return getHeader(CONTENT_TYPE);
	}

	/**
	 * @return The charset named in Content-Type, or null
	 */
	public String getEncoding(){
		String type = getContentType();
		if (type == null){
			return null;
		}
		int index = type.toLowerCase().indexOf(CHARSET);
		if (index < 0){
			return null;
		}
		String charset = type.substring(index + CHARSET.length());
		int end = charset.indexOf(";");
		if (end >= 0){
			charset = charset.substring(0, end);
		}
		charset = charset.trim();
		if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1){
			charset = charset.substring(1, charset.length() - 1);
		}
		return charset;
	}

	public boolean isMultipart(){
		String type = getContentType();
		return (type != null) && type.toLowerCase().startsWith(MULTIPART);
	}

	/**
	 * @return true for a binary (QNQUERY) body, which is sent as application/octet-stream
	 */
	public boolean isBinaryQuery(){
		String type = getContentType();
		return (body != null) && (type != null) && type.toLowerCase().startsWith(BINARY);
	}

	/**
	 * @return The body of a binary query, or null
	 */
	public byte[] getBinaryQuery(){
		return isBinaryQuery() ? body : null;
	}

	public void setBody(byte[] body){
		this.body = body;
	}

	/**
	 * @return The port the request came in on (for a request proxied by a contact, the port it
	 * reached that contact on)
	 */
	public int getPort(){
		if (connection.handler.getPort() != 0){
			return connection.handler.getPort();
		}
		Socket socket = connection.handler.getPeer().getConnection().getSocket();
		return (socket == null) ? 0 : socket.getLocalPort();
	}

	/**
	 * @return "https" or "http", as the browser reached the server
	 */
	public String getURLProtocol(){
		// A request proxied by a contact comes with the protocol it reached that contact by.
		if (connection.handler.getHost() != null){
			return connection.handler.getHost();
		}
		Socket socket = connection.handler.getPeer().getConnection().getSocket();
		return (socket instanceof SSLSocket) ? "https" : "http";
	}

	/**
	 * @return The host (and port) the browser addressed, from the Host header
	 */
	public String getHost(){
		String host = getHeader(HOST);
		if (host != null){
			return host;
		}
		Socket socket = connection.handler.getPeer().getConnection().getSocket();
		return ((socket == null) ? "localhost" : socket.getLocalAddress().getHostAddress()) + ":" + getPort();
	}
}
