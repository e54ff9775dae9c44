package qnext.client.http;

import com.zalrelix.utility.FileTools;

import qnext.client.server.QnextServer;

/**
 * Called when an error page is requested ....
 * 
 *
 */
public final class ErrorPageHandler implements ResourceListener{

	private static String errorPrefix = "/error/";
	
	/**
	 * Path to resources
	 */
	private static final String errorResourceDir = "qnext/resources/web/error/";
	
	/**
	 * @see qnext.client.http.ResourceListener#handleResource(qnext.client.server.QnextServer,qnext.client.http.HTTPConnect,java.lang.String)
	 */
	public boolean handleResource(QnextServer server, HTTPConnect connect, String request){
		try{
			if (!request.startsWith(errorPrefix)){
				return false;
			}
			
			// The rest of the path after "/error/" becomes the jar entry name and also selects the
			// MIME type by its extension.
			String filename = request.substring(errorPrefix.length());
			String resource = errorResourceDir+filename;
			byte[] data = FileTools.extractFile(server.getJarPath(),resource);
			if (data == null){
				return false;
			}
			
			long time;
			try {
				time = FileTools.getFileTime(server.getJarPath(),resource);
			}catch (Exception ex){
				// A failure while reading reports the request as not handled.
				return false;	
			}
			try {
				connect.response.send(data,MimeTypes.getMimeType(filename),time,true);
			}catch (Exception ex){
				// The response may already be partly written, so the request counts as handled.
			}
			return true;
		}catch (Exception ex){
			return false;	
		}
	}

}
