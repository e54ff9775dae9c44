package qnext.client.http;

import java.util.Hashtable;

/**
 * MIME types of the files the embedded HTTP server sends, by file extension.
 */
public final class MimeTypes {

	private static final String DEFAULT_TYPE = "application/octet-stream";

	private static final String[][] types = {
		{"html", "text/html"},
		{"htm", "text/html"},
		{"css", "text/css"},
		{"js", "text/javascript"},
		{"txt", "text/plain"},
		{"xml", "text/xml"},
		{"gif", "image/gif"},
		{"png", "image/png"},
		{"jpg", "image/jpeg"},
		{"jpeg", "image/jpeg"},
		{"bmp", "image/bmp"},
		{"ico", "image/x-icon"},
		{"swf", "application/x-shockwave-flash"},
		{"class", "application/java-vm"},
		{"jar", "application/java-archive"},
		{"zip", "application/zip"},
		{"pdf", "application/pdf"},
		{"mp3", "audio/mpeg"},
		{"wav", "audio/x-wav"},
		{"mpg", "video/mpeg"},
		{"mpeg", "video/mpeg"},
		{"avi", "video/x-msvideo"},
	};

	private static final Hashtable table = new Hashtable();
	static {
		for (int i = 0; i < types.length; i++){
			table.put(types[i][0], types[i][1]);
		}
	}

	private MimeTypes(){
	}

	/**
	 * @param fileName Name or path of the file
	 * @return The MIME type for its extension; application/octet-stream when it is unknown
	 */
	public static String getMimeType(String fileName){
		int slash = fileName.lastIndexOf('/');
		int dot = fileName.lastIndexOf('.');
		if (dot <= slash){
			return DEFAULT_TYPE;
		}
		String type = (String) table.get(fileName.substring(dot + 1).toLowerCase());
		return (type == null) ? DEFAULT_TYPE : type;
	}
}
