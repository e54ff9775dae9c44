package qnext.client.http;

import com.zalrelix.utility.DigestTool;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import qnext.client.server.QnextServer;
import qnext.services.api.ResourceAPI;

/**
 * This class represents an HTTP header response.
 */
public final class Response {

	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String CONNECTION = "Connection";
	public static final String LOCATION = "Location";
	public static final String SERVER = "Server";
	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String IF_NONE_MATCH = "If-None-Match";
	public static final String EXPIRES = "Expires";
	public static final String PRAGMA = "Pragma";
	public static final String NO_CACHE = "no-cache";
	public static final String TEXT_HTML = "text/html";
	public static final String KEEP_ALIVE = "Keep-Alive";
	public static final String CLOSE = "Close";
	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String SET_COOKIE = "Set-Cookie";
	public static final String ETAG = "ETag";
	
	protected static final String serverName = "Qnext HTTP Application Link";
	protected static final String okStatus = "HTTP/1.1 200 ";
	protected static final String notModifiedStatus = "HTTP/1.1 304 ";
	protected static final String notFoundStatus = "HTTP/1.1 404 ";
	protected static final String movedStatus = "HTTP/1.1 301 ";
	protected static final String gmtZone = "GMT";
	protected static final int bufferSize = 8192;

	/**
	 * Body text collected by out() and outln() and sent only by commit(); any send() method writes
	 * directly and ignores it.
	 */
	private StringBuffer buffer = new StringBuffer(bufferSize);
	/**
	 * One value per header name, so a second addHeader() replaces the first. Headers are written
	 * in Hashtable order, not in the order they were added.
	 */
	private Hashtable headers = new Hashtable();
	private HTTPConnect connection = null;
	
	/**
	 * Initialization constructor
	 * @param connection The HTTPConnect object associated with this Response
	 */
	public Response(HTTPConnect connection){
		this.connection = connection;
	}

	/**
	 * Get a reference to the server used for debug checks
	 * @return A reference to the server
	 */
	private QnextServer getLogger(){
		return connection.handler.getPeer().getApp();
	}
	
	/**
	 * Reset the response
	 * 
	 */
	protected void reset(){
		headers.clear();
		// Starts a fresh body with the initial capacity; headers already written to the connection
		// are not affected.
		buffer = new StringBuffer(bufferSize);
	}
	
	/**
	 * Get the string value of a HTTP header.
	 * 
	 * @param name Name of the header
	 * @return Returns null if header does not exist, otherwise it returns the header's value
	 */
	public String getHeader(String name){
		return (String)headers.get(name);
	}

	/**
	 * Add a header to the response.<br>
	 * An existing header with the same name is replaced.
	 * @param name Name of the header
	 * @param value Value of the header
	 */
	public void addHeader(String name,String value){
		headers.put(name,value);
	}
	
	/**
	 * Remove a header from the response.<br>
	 * Note that if you removing a header that doesn't exist nothing will happen
	 * @param name Name of the header
	 */
	public void removeHeader(String name){
		headers.remove(name);
	}
	
	/**
	 * Add any and all default headers
	 * 
	 */
	private void addDefaultHeaders(){
		
		// Server is always overwritten, but Connection is set only if the caller has not set it
		// already.
		addHeader(SERVER, serverName);
		if (getHeader(CONNECTION) == null){
			if (connection.handler.isKeepAlive()){
				addHeader(CONNECTION, KEEP_ALIVE);
			}else{
				addHeader(CONNECTION, CLOSE);
			}
		}
	}
	
	/**
	 * Write headers...
	 * @param status Status of the header
	 */
	protected void writeHeaders(String status){

		// Add any and all default headers ....
		addDefaultHeaders();
		
		if (CLOSE.equalsIgnoreCase(getHeader(CONNECTION))){
			connection.requestClose();
		}

		// Write the status ....
		if (getLogger().hasDebugToken("http")){
			System.out.println("<Writing HTTP Response> "+status);
		}
		connection.handler.sendString(status,true);
		
		// Write each header ....
		Enumeration names = headers.keys();
		// Both enumerations walk the same table, so names and values stay paired as long as no
		// header changes during the loop.
		Enumeration values = headers.elements();
		while (names.hasMoreElements()){
			String name = (String)names.nextElement();
			String value = (String)values.nextElement();
			connection.handler.sendString(name+": "+value,true);
			if (getLogger().hasDebugToken("http")){
				System.out.println("<Writing HTTP Header> "+name+": "+value);
			}
		}
		
		// Write the empty line that ends the headers ....
		connection.handler.sendString("",true);
		if (getLogger().hasDebugToken("http")){
			System.out.println("<Writing HTTP Header> ");
		}
	}

	/**
	 * Commit the data buffer
	 * @param status Status code
	 * @param useUTF16 If true use UTF-16 character encoding
	 */
	public void commit(String status, boolean useUTF16){

		// The trailing CRLF is added before measuring, so Content-Length counts it. For example,
		// outln("hi") then commit() sends "hi\r\n\r\n", which is 6 bytes in utf-8.
		buffer.append("\r\n");
		// If the encoding lookup fails, the body stays empty and Content-Length is 0.
		byte[] bytes = new byte[0];
		try{
			// Java's "utf-16" encoder writes a 2-byte byte-order mark first. For example, "hi\r\n"
			// becomes 2 + 8 = 10 bytes.
			bytes = buffer.toString().getBytes(useUTF16 ? "utf-16" : "utf-8");
		}catch (UnsupportedEncodingException ex){
			ex.printStackTrace();
		}

		// Set the content header ....
		addHeader(CONTENT_LENGTH,""+bytes.length);
		if (headers.get(CONTENT_TYPE) == null){
			addHeader(CONTENT_TYPE, "text/html; charset="+(useUTF16 ? "utf-16" : "utf-8"));
		}

		// Write the headers ....
		writeHeaders(status);

		// Write the data ....
		connection.handler.sendBytes(bytes);
	}

	/**
	 * Commit HTML response with utf-16 or utf-8 encoding
	 * @param useUTF16 If true use UTF-16 character encoding
	 */
	public void commit(boolean useUTF16){
		commit(okStatus,useUTF16);
	}

	/**
	 * Commit HTML response with utf-8 encoding
	 * 
	 */
	public void commit(){
		commit(okStatus,false);
	}

	/**
	 * Add to the HTML response
	 * @param data Data to send
	 */
	public void outln(String data){
		buffer.append(data+"\r\n");
	}

	/**
	 * Output a string without any cr/lf.
	 * @param data
	 */
	public void out(String data){
		buffer.append(data);
	}

	/**
	 * Output a string buffer
	 * @param data
	 */
	public void out(StringBuffer data){
		buffer.append(data);
	}
	
	/**
	 * Send streaming data
	 * @param data The data to send
	 * @return The result of the write
	 */
	public boolean send(byte[] data){
		// Writes raw bytes with no headers. The caller must already have written them, for example
		// via send(null, type, time, false).
		if (getLogger().hasDebugToken("http")){
        	System.out.println("HTTP content: writing streaming data: "+data.length+" bytes");
        }
		return connection.handler.sendBytes(data);
	}
	
	/**
	 * Check if an mime type is an image
	 * @param contentType
	 * @return True if it's an image
	 */
	private boolean isImage(String contentType){
		if (contentType == null){
			return false;
		}
		return contentType.toLowerCase().startsWith("image");
	}

	/**
	 * Get a list of etags from the request
	 * @return A list of etags
	 */
	private String[] getRequestETags(){
		// Returns null only when If-None-Match is absent. An empty header gives a zero-length
		// array, which still counts as present and so disables the If-Modified-Since check.
		String etags = connection.request.getHeader(IF_NONE_MATCH);
		if (etags == null){
			return null;
		}
		try{
			StringTokenizer st = new StringTokenizer(etags,",");
			String[] eTagArray = new String[st.countTokens()];
			int index = 0;
			while(st.hasMoreTokens()){
				eTagArray[index++] = st.nextToken().trim();
			}
			return eTagArray;
		}catch (Throwable ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Check if any of the etags matches the data
	 * @param etags The etags to check
	 * @param data The data to hash and compare with the etags
	 * @return True if the etag matches the data
	 */
	private boolean matchesETag(String[] etags, byte[] data){
		if (etags == null){
			return false;
		}
		// Compared by exact string equality with the value this class sends as ETag, so a match
		// needs the client to echo it verbatim. A "*" entry matches any data.
		String etag = DigestTool.getHashValue("MD5",data);
		for (int loop=0; loop<etags.length; loop++){
			if (etag.equals(etags[loop])){
				return true;
			}
			if (etags[loop].equals("*")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends a media resource
	 * @param data The media data to send (can be null in which case you must do an output stream)
	 * @param contentType The content type
	 * @param time The time when the file was last modified
	 * @param streaming Set to true to allow a not-modified response when the request's cache headers match
	 * @return Returns true if the content has not changed (caching can be used)
	 */
	public boolean send(byte[] data,String contentType,long time,boolean streaming){
		
		// A Content-Type set earlier by the caller takes precedence over the argument.
		if ((contentType != null) && (getHeader(CONTENT_TYPE) == null)){
			addHeader(CONTENT_TYPE, contentType);
			if (getLogger().hasDebugToken("http")){
				System.out.println("Adding HTTP content header: "+CONTENT_TYPE+" = "+contentType);
			}
		}
		if (data != null){
			String[] etags = getRequestETags();
			boolean matchesETag = matchesETag(etags,data);
			if (allowsCaching() && matchesETag && streaming){
				if (getLogger().hasDebugToken("http")){
					System.out.println("HTTP content: Responding with cached=true (etag match)");
				}
				// A 304 sends headers only and no body. Returning true tells the caller nothing
				// else was written.
				writeHeaders(notModifiedStatus);
				return true;
			}else if (allowsCaching() && modifiedSince(time) && streaming && (etags == null)){
				if (getLogger().hasDebugToken("http")){
					System.out.println("HTTP content: Responding with cached=true (if-modified-since)");
				}
				writeHeaders(notModifiedStatus);
				return true;
			}
			// With null data no length is set here; the caller streams the body and may set its
			// own length.
			if (getHeader(CONTENT_LENGTH) == null){
				addHeader(CONTENT_LENGTH, ""+data.length);
			}
		}
		// A negative time means unknown, so no Last-Modified header is sent.
		if ((time >= 0) && (getHeader(LAST_MODIFIED) == null)){
			addHeader(LAST_MODIFIED, formatDate(time));
			if (getLogger().hasDebugToken("http")){
				System.out.println("Adding HTTP content header: "+LAST_MODIFIED+" = "+formatDate(time));
			}
		}
		if ((getHeader(ETAG) == null) && (data != null)){
			String etag = DigestTool.getHashValue("MD5",data);
			if (etag != null){
				addHeader(ETAG, etag);
			}
		}
		if (isImage(contentType) && (getHeader(EXPIRES) == null)){
			// Images expire one day from now: 1000*60*60*24 = 86,400,000 ms, which fits in an int.
			addHeader(Response.EXPIRES, formatDate(System.currentTimeMillis()+(1000*60*60*24)));
		}
		
		if (getLogger().hasDebugToken("http")){
        	System.out.println("HTTP content: writing headers");
        }
        writeHeaders(okStatus);
        if (getLogger().hasDebugToken("http")){
        	if (data != null){
        		System.out.println("HTTP content: writing data: "+data.length+" bytes");
        	}else{
        		System.out.println("HTTP content: binary data = null, streaming data assumed");
        	}
        }
        if (data != null){
    		connection.handler.sendBytes(data);
        }
        // False means a 200 was sent, with the body only when data was not null.
        return false;
	}
	
	/**
	 * Send a resource using the MIME type if a MIME type can be found
	 * @param clazz Class to use for the resource basepath
	 * @param resource The resource to send if found
	 * @return True if resource was found in the jar
	 */
	public boolean send(Class clazz, String resource){
        if (getLogger().hasDebugToken("http")){
        	System.out.println("HTTP request to send: "+resource);
        }
        // Leading slashes are stripped so the name is relative to the resource base.
        while (resource.startsWith("/")){
        	resource = resource.substring(1);
        }
        // Any "..", even inside a name like "a..b", is answered with 404.
        if (resource.indexOf("..") >= 0){
        	if (getLogger().hasDebugToken("http")){
            	System.out.println("HTTP resource uses illegal relative path: "+resource);
            }
            writeHeaders(notFoundStatus);
            return false;
        }
        String basePath = clazz.getName().replace('.','/');
        // For a class a.b.C this gives "a/b/wwwroot/".
        basePath = basePath.substring(0,basePath.lastIndexOf("/"))+"/wwwroot/";
        // A .class request that carries the full package path is reduced to a path relative to
        // wwwroot.
        if (resource.toLowerCase().endsWith(".class") && resource.toLowerCase().startsWith(basePath)){
        	resource = resource.substring(basePath.length());
        }
        byte[] data = ResourceAPI.getServiceResource(clazz,resource,"/wwwroot");
        long time = ResourceAPI.getServiceResourceTime(clazz,resource,"/wwwroot");
        if (getLogger().hasDebugToken("http") && (data != null)){
        	System.out.println("HTTP resource found: "+data.length+" bytes");
        }
        
        // The listener can veto a found resource, and a vetoed resource is answered as 404.
        if ((data != null) && !connection.handler.getService().sendingResource(connection,resource)){
        	data = null;
        }
        
        if (data != null){
        	send(data,MimeTypes.getMimeType(resource),time,true);
            return true;
        }
        if (getLogger().hasDebugToken("http")){
        	System.out.println("HTTP resource not found: Responding with file not found (404)");
        }
        writeHeaders(notFoundStatus);
        return false;
	}

	/**
	 * Format a date to HTTP format
	 * @param date The time to format
	 * @return The string representation of the time
	 */
	private String formatDate(long date){
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state.
		// Locale.US keeps day and month names in English.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone(gmtZone));
		return formatter.format(new Date(date));
	}

	/**
	 * Remove junk from HTTP dates such as ; for caching
	 * 
	 * @param value String date representation from HTTP
	 * @return Normalized string date representation
	 */
	private String normalizeDate(String value){

		try{
			// Drops anything after ';' and the weekday before ',', leaving "dd MMM yyyy HH:mm:ss
			// GMT" to compare. If parsing throws, for example on an empty value, the input is
			// returned unchanged.
			StringTokenizer st = new StringTokenizer(value,";");
			String date = st.nextToken();
			date = date.substring(date.indexOf(",")+1).trim();
			return date;
			
		}catch (Exception ex){}
		return value;
	}
	
	/**
	 * Check if the request's If-Modified-Since date matches the given
	 * modification time.
	 * 
	 * @param lastMod Date for last modified (Java format)
	 * @return true if both dates are the same
	 */
	public boolean modifiedSince(long lastMod){
		// True only when both dates match as text (ignoring case) to the second. An earlier or
		// later date gives false.
		String ifmod = connection.request.getHeader(IF_MODIFIED_SINCE);
		if (ifmod != null){
			ifmod = normalizeDate(ifmod);
			String lmod = normalizeDate(formatDate(lastMod));
			if (lmod.equalsIgnoreCase(ifmod)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the request allows caching
	 * @return true if pragma isn't set to no-cache
	 */
	protected boolean allowsCaching(){
		String noCache = connection.request.getHeader(PRAGMA);
		if ((noCache != null) && noCache.equalsIgnoreCase(NO_CACHE)){
			return false;
		}
		return true;
	}
}
