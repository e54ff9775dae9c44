/*
 * Serves two script files from the jar, chosen by the suffix of the request path, and marks each
 * reply with a gzip content encoding. Each branch reads the file's bytes and timestamp from the
 * jar, then passes them to the connection's Response, which may answer not-modified instead of
 * sending the bytes.
 */
package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServer;

/**
 * Called when any of the dojo helper scripts are requested ....
 * 
 *
 */
public final class DojoScriptHandler implements ResourceListener{

	/**
	 * Path to the _dojo_base.js
	 */
	private static final String dojoBasePath = "/_dojo_base.js";

	/**
	 * Path to _dojo_base.js in the jar
	 */
	private static final String dojoBaseResource = "qnext/resources/web/content/_dojo_base.js";
		
	/**
	 * Path to the _dojo102.js
	 */
	private static final String dojo102Path = "/_dojo102.js";

	/**
	 * Path to _dojo102.js in the jar
	 */
	private static final String dojo102Resource = "qnext/resources/web/content/_dojo102.js";
	
	/**
	 * @see qnext.client.http.ResourceListener#handleResource(qnext.client.server.QnextServer,qnext.client.http.HTTPConnect,java.lang.String)
	 */
	public boolean handleResource(QnextServer server, HTTPConnect connect, String request){
		
		if (request.toLowerCase().endsWith(dojoBasePath)){
			byte[] data = FileTools.extractFile(server.getJarPath(),dojoBaseResource);
			if (data != null){
				try {
					long time = FileTools.getFileTime(server.getJarPath(),dojoBaseResource);
					// The header must be in place before send, because send writes the whole
					// header table at once.
					connect.response.addHeader(Response.CONTENT_ENCODING,"gzip");
					connect.response.send(data,MimeTypes.getMimeType(dojoBasePath),time,true);
					return true;
				}catch (Throwable ex){}
			}
		}
		
		// A failure in the first branch falls through to here. A path ending in _dojo_base.js
		// cannot also end in _dojo102.js, so it then reaches the final false.
		if (request.toLowerCase().endsWith(dojo102Path)){
			byte[] data = FileTools.extractFile(server.getJarPath(),dojo102Resource);
			if (data != null){
				try {
					long time = FileTools.getFileTime(server.getJarPath(),dojo102Resource);
					connect.response.addHeader(Response.CONTENT_ENCODING,"gzip");
					connect.response.send(data,MimeTypes.getMimeType(dojo102Path),time,true);
					return true;
				}catch (Throwable ex){
					return false;	
				}
			}
		}
		
		return false;
	}
}
