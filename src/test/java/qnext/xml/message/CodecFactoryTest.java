package qnext.xml.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import qnext.a.a.b.request.LoginAccountRequest;
import qnext.protocol.response.CrcBlockResponse;

/**
 * The codec's rules beyond the round trip: tag versions, binary values and bad input.
 */
public class CodecFactoryTest {

	/**
	 * Server side: a request decodes in whatever tag version (VER) it was written, and the codec
	 * that decoded it then writes its reply in that same version. Binary values go as Base64.
	 */
	@Test
	public void replyUsesTheVersionOfTheDecodedRequestAndKeepsBinaryValues() throws Exception {
		CodecListener longNames = CodecFactory.createCodec(CodecFactory.SAX_DEFAULT_TYPE);
		CodecListener server = CodecFactory.createDefaultCodec();
		assertEquals("XML_SAX_1", server.getContext().toString());

		LoginAccountRequest request = new LoginAccountRequest(Integer.valueOf(1), Integer.valueOf(7), "secret", Integer.valueOf(443),
			"CONNECT_IN_FULL", "CONNECT_OUT_FULL", "10.0.0.9", "10.0.0.5", "Linux", Arrays.asList("a", "b"));
		LoginAccountRequest decoded = (LoginAccountRequest) server.decode(longNames.serialize(request));
		assertEquals("secret", decoded.getPassword());
		assertEquals(Arrays.asList("a", "b"), decoded.getUserValueKeys());
		assertEquals("XML_SAX", server.getContext().toString());

		CrcBlockResponse reply = new CrcBlockResponse();
		reply.setCrcBlock(new byte[] { 1, 2, -3, 0 });
		String xml = new String(server.serialize(reply), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<QNEXT VER=\"0\">") && xml.contains("CRC_BLOCK=\"AQL9AA==\""));
		assertArrayEquals(reply.getCrcBlock(),
			((CrcBlockResponse) longNames.decode(xml.getBytes(StandardCharsets.UTF_8))).getCrcBlock());
	}

	/**
	 * Unknown message names, an unknown protocol version, DATA before MSG_NAME and broken XML are
	 * refused.
	 */
	@Test
	public void refusesUnknownMessagesVersionsAndBrokenXml() {
		String[] bad = {
			"<QNEXT VER=\"1\"><MSG_NAME>NO_SUCH_REQUEST</MSG_NAME><DATA/></QNEXT>",
			"<QNEXT VER=\"2\"><MSG_NAME>URL_LIST_REQUEST</MSG_NAME><DATA OEM=\"1\"/></QNEXT>",
			"<QNEXT VER=\"1\"><DATA OEM=\"1\"/><MSG_NAME>URL_LIST_REQUEST</MSG_NAME></QNEXT>",
			"<QNEXT VER=\"1\"><MSG_NAME>URL_LIST_REQUEST</MSG_NAME><DATA OEM=\"1\"></QNEXT>" };
		for (String xml : bad) {
			try {
				CodecFactory.createDefaultCodec().decode(xml.getBytes(StandardCharsets.UTF_8));
				fail("decoded " + xml);
			} catch (Exception expected) {
			}
		}
	}
}
