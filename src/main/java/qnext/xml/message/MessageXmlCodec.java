/*
 * Converts between Request objects and a UTF-8 XML envelope. Decoding runs the bytes through a
 * fresh SAX handler, then switches the codec to the protocol version that handler read. Encoding
 * writes a QNEXT root that carries the context's version as VER, an MSG_NAME element with the
 * outbound name, and then whatever body the marker writes.
 */
package qnext.xml.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.Request;
import qnext.logging.ProtocolLogger;

class MessageXmlCodec extends XmlMessageCodec
{
	public MessageXmlCodec(CodecType context)
	{
		super(context);
	}

	@Override
	protected Request decodeMessage(byte[] message) throws XmlParseException
	{
		// A new handler for each call means each message is parsed with empty parse state.
		final SaxMessageHandler msgHandler = new SaxMessageHandler(this);
		XmlHelper.parseBytes(message, msgHandler);
		Request request = msgHandler.getDecodedMessage();
		// The version is known only after parsing, so the switch comes after the decoded request
		// has been taken.
		switchCodec(msgHandler.getProtocolVersion());

		return request;
	}

	@Override
	protected byte[] encodeMessage(Request request, String outboundMsgName,
		CodecMarker marker) throws XmlFormatException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			XmlWriter xw = new XmlWriter(writer);
			xw.startDocument();

			final AttributesImpl attr = new AttributesImpl();
			XmlHelper.addAttribute(attr, "VER", Integer.valueOf(this
				.getContext().getVersion()));
			xw.startTag("QNEXT", (Attributes) attr);
			xw.writeElement("MSG_NAME", outboundMsgName);

			marker.writeTo(xw);
			xw.endTag("QNEXT");
			xw.endDocument();

			// The bytes are copied before the writer is closed; a failure in close is only logged
			// and does not discard the encoded message.
			byte[] buf = out.toByteArray();

			try
			{
				writer.close();
			}
			catch (IOException ioe)
			{
				if (XML_LOGGING_ENABLED)
				{
					ProtocolLogger.getInstance().error(
						ProtocolLogger.LogCategory.CODEC_XML, ioe);
				}
			}

			return buf;
		}
		catch (UnsupportedEncodingException uee)
		{
			if (XML_LOGGING_ENABLED)
			{
				ProtocolLogger.getInstance().error(
					ProtocolLogger.LogCategory.CODEC_XML, uee);
			}
			// The encoding failure is logged and wrapped in XmlFormatException instead of leaving
			// encodeMessage with an IO-level exception.
			throw new XmlFormatException(uee);
		}
		catch (SAXException se)
		{
			throw new XmlFormatException(se);
		}
	}
}
