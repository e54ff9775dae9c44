/*
 * Decodes raw message bytes into a Request and exposes the codec context in use.
 */
package qnext.xml.message;

import qnext.xml.redirect.core.Request;

public interface MessageCodec
{
	public Request decode(byte[] msg) throws XmlParseException;

	public CodecType getContext();
}
