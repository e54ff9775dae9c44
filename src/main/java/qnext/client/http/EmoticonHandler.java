/*
 * Answers requests under /emoticons/ by parsing the rest of the path as a numeric ID. It looks the
 * emoticon up in the server's manager and sends its stored data, type and time.
 */
package qnext.client.http;

import qnext.client.server.QnextServer;
import qnext.services.emoticon.Emoticon;

/**
 * Called when an emoticon is requested....
 * 
 *
 */
public final class EmoticonHandler implements ResourceListener{

	private static String emoticonPrefix = "/emoticons/";
	
	/**
	 * @see qnext.client.http.ResourceListener#handleResource(qnext.client.server.QnextServer,qnext.client.http.HTTPConnect,java.lang.String)
	 */
	public boolean handleResource(QnextServer server, HTTPConnect connect, String request){
		try{
			// Unlike the suffix checks in the other handlers, this prefix test is case sensitive.
			if (!request.startsWith(emoticonPrefix)){
				return false;
			}
			
			String emoticonIDStr = request.substring(emoticonPrefix.length());
			// For /emoticons/12 the ID is 12; a non-numeric tail throws, and the catch returns
			// false.
			int emoticonID = Integer.parseInt(emoticonIDStr);
			Emoticon emoticon = server.getEmoticonManager().get(emoticonID);
			if (emoticon == null){
				return false;
			}
			if (server.hasDebugToken("http")){
	        	System.out.println("HTTP request to send: "+request);
	        }
            connect.response.send(emoticon.getData(),MimeTypes.getMimeType(emoticon.getFilename()),emoticon.getTime(),true);
			return true;
		}catch (Exception ex){
			return false;
		}
	}
}
