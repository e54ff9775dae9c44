package qnext.client.http;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Reads the parameters of a posted form (application/x-www-form-urlencoded) into the request.
 */
public final class BodyParser {

	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	private BodyParser(){
	}

	/**
	 * @param request The request the body belongs to
	 * @param data The body
	 * @return false if the body cannot be read in its character set
	 */
	public static boolean parse(Request request, byte[] data){
		String type = request.getContentType();
		// Other bodies stay in the request as they are for the service to read.
		if ((type != null) && !type.toLowerCase().startsWith(FORM_TYPE)){
			return true;
		}
		String text;
		try{
			// The escapes are decoded as utf-8; the rest of the form is plain ASCII.
			text = new String(data, "ISO-8859-1");
		}catch (UnsupportedEncodingException ex){
			ex.printStackTrace();
			return false;
		}
		StringTokenizer st = new StringTokenizer(text.trim(), "&");
		while (st.hasMoreTokens()){
			String pair = st.nextToken();
			int index = pair.indexOf('=');
			String key = (index < 0) ? pair : pair.substring(0, index);
			String value = (index < 0) ? "" : pair.substring(index + 1);
			if (key.length() > 0){
				request.addParameter(Request.decode(key.toLowerCase(), false), Request.decode(value, false));
			}
		}
		return true;
	}
}
