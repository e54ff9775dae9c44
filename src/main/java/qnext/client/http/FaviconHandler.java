package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServer;

/**
 * Called when a favicon is requested ....
 * 
 *
 */
public final class FaviconHandler implements ResourceListener{

	/**
	 * Path to the favicon.ico
	 */
	private static final String faviconPath = "/favicon.ico";

	/**
	 * Path to favicon.gif in the jar
	 */
	private static final String faviconResource = "qnext/resources/favicon.gif";
	
	/**
	 * @see qnext.client.http.ResourceListener#handleResource(qnext.client.server.QnextServer,qnext.client.http.HTTPConnect,java.lang.String)
	 */
	public boolean handleResource(QnextServer server, HTTPConnect connect, String request){
		// Matches any path ending in /favicon.ico, in any case, and serves the GIF. The MIME type
		// is looked up from the GIF file, not from the .ico path.
		if (request.toLowerCase().endsWith(faviconPath)){
			byte[] data = FileTools.extractFile(server.getJarPath(),faviconResource);
			if (data != null){
				try {
					long time = FileTools.getFileTime(server.getJarPath(),faviconResource);
					connect.response.send(data,MimeTypes.getMimeType(faviconResource),time,true);
					return true;
				}catch (Throwable ex){
					return false;	
				}
			}
		}
		return false;
	}
}
