/*
 * Serves the stylesheet packed in the application jar whenever a request path ends in /common.css.
 * It reads the file's bytes and timestamp from the jar and hands them to the connection's
 * Response, which may answer not-modified instead.
 */
package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServer;

/**
 * handler for common.css...
 * 
 *
 */
public final class CommonCssHandler implements ResourceListener{

	/**
	 * Path to common.css
	 */
	private static String cssPath = "/common.css";

	/**
	 * Path to common.css in the jar file
	 */
	private static final String cssResource = "qnext/resources"+cssPath;
	
	/**
	 * @see qnext.client.http.ResourceListener#handleResource(qnext.client.server.QnextServer,qnext.client.http.HTTPConnect,java.lang.String)
	 */
	public boolean handleResource(QnextServer server, HTTPConnect connect, String request){
		// Matching lowercases the request first, so /skin/Common.CSS qualifies too.
		if (request.toLowerCase().endsWith(cssPath)){
			byte[] data = FileTools.extractFile(server.getJarPath(),cssResource);
			if (data != null){
				try {
					long time = FileTools.getFileTime(server.getJarPath(),cssResource);
					connect.response.send(data,MimeTypes.getMimeType(cssPath),time,true);
					return true;
				}catch (Throwable ex){
					// Any failure while reading the time or writing the reply reports the request
					// as unhandled.
					return false;	
				}
			}
		}
		return false;
	}
}
