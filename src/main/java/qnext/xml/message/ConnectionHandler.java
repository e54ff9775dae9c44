/*
 * Binds a SendFeedbackResponse, fresh or supplied, to the base data-element handling at a given
 * protocol version.
 */
package qnext.xml.message;

import qnext.protocol.response.SendFeedbackResponse;

final class ConnectionHandler extends AbstractDataElement
{
	public ConnectionHandler(int version)
	{
		this(new SendFeedbackResponse(), version);
	}

	public ConnectionHandler(SendFeedbackResponse connectionResponse,
		int version)
	{
		super(version, connectionResponse);
	}
}
