package qnext.xml.message;

import qnext.protocol.response.LogoutAccountResponse;

final class DefaultDataElement extends AbstractDataElement {
		/**
	 * creates element with a new response
	 */
	public DefaultDataElement (int paramIndex)	{
		this (new LogoutAccountResponse(), paramIndex);
	}
	/**
	 * @param logoutRes response to fill or write
	 * @param paramIndex passed on as data index
	 */
	public DefaultDataElement (LogoutAccountResponse logoutRes, int paramIndex)	{
		// Adds no attributes of its own; only the DATA row from AbstractDataElement applies. The
		// response is passed on as the request to fill or write.
		super(paramIndex, logoutRes);
		}
	}
