/*
 * Maps a GetWebmailContactsRequest to and from a DATA element that carries seven attributes: OEM,
 * user id, session id, private id, login name, password and webmail service. The handler writes
 * these from the request's getters and reads them back into its setters. Both methods look names
 * up by index into ATTRIBUTE_NAMES, so the index constants must match the row order.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.GetWebmailContactsRequest;

final class LoginHandler extends BaseElement
{
	/**
	 * Row 0 is the element name and is passed to the base class as the root index; rows 1 to 7 are
	 * attributes, each given as a long and a short spelling.
	 */
	private static final String[][] ATTRIBUTE_NAMES = {
		{ "DATA", "DATA" }, { "OEM", "OEM" }, { "UID", "UID" },
		{ "SESSION_ID", "SID" }, { "PRIVATE_ID", "PID" },
		{ "LOGIN_NAME", "LN" }, { "PASSWORD", "PWD" },
		{ "WEBMAIL_SERVICE", "WS" } };

	/**
	 * Each index is a row position in ATTRIBUTE_NAMES; reordering the table without renumbering
	 * would write one attribute's value under another's name.
	 */
	private static final int DATA_INDEX = 0;
	private static final int OEM_INDEX = 1;
	private static final int UID_INDEX = 2;
	private static final int SESSION_ID_INDEX = 3;
	private static final int PRIVATE_ID_INDEX = 4;
	private static final int LOGIN_NAME_INDEX = 5;
	private static final int PASSWORD_INDEX = 6;
	private static final int WEBMAIL_SERVICE_INDEX = 7;

	public LoginHandler(int version)
	{
		this(new GetWebmailContactsRequest(), version);
	}

	/**
	 * The casts in both attribute methods assume getObject returns this request.
	 */
	public LoginHandler(GetWebmailContactsRequest getWebmailContactsRequest,
		int version)
	{
		super(ATTRIBUTE_NAMES, version, DATA_INDEX,
			getWebmailContactsRequest);
	}

	/**
	 * Attribute order in the output follows the call order here, from OEM first to webmail service
	 * last.
	 */
	@Override
	protected void writeAttributes(AttributesImpl attributes)
		throws XmlFormatException
	{
		XmlHelper.addAttribute(attributes, getAttributeName(OEM_INDEX),
			((GetWebmailContactsRequest) getObject()).getOem());
		XmlHelper.addAttribute(attributes, getAttributeName(UID_INDEX),
			((GetWebmailContactsRequest) getObject()).getUid());
		XmlHelper.addAttribute(attributes,
			getAttributeName(SESSION_ID_INDEX),
			((GetWebmailContactsRequest) getObject()).getSessionId());
		XmlHelper.addAttribute(attributes,
			getAttributeName(PRIVATE_ID_INDEX),
			((GetWebmailContactsRequest) getObject()).getPrivateId());
		XmlHelper.addAttribute(attributes,
			getAttributeName(LOGIN_NAME_INDEX),
			((GetWebmailContactsRequest) getObject()).getLoginName());
		XmlHelper.addAttribute(attributes, getAttributeName(PASSWORD_INDEX),
			((GetWebmailContactsRequest) getObject()).getPassword());
		XmlHelper.addAttribute(attributes,
			getAttributeName(WEBMAIL_SERVICE_INDEX),
			((GetWebmailContactsRequest) getObject()).getWebmailService());
	}

	/**
	 * Reads back what writeAttributes emits: the four identifiers as numbers, and login name,
	 * password and webmail service as strings.
	 */
	@Override
	protected void readAttributes(Attributes attributes)
		throws XmlParseException
	{
		((GetWebmailContactsRequest) getObject()).setOem(XmlHelper
			.getNumberAttribute(attributes, getAttributeName(OEM_INDEX)));
		((GetWebmailContactsRequest) getObject()).setUid(XmlHelper
			.getNumberAttribute(attributes, getAttributeName(UID_INDEX)));
		((GetWebmailContactsRequest) getObject()).setSessionId(XmlHelper
			.getNumberAttribute(attributes,
				getAttributeName(SESSION_ID_INDEX)));
		((GetWebmailContactsRequest) getObject()).setPrivateId(XmlHelper
			.getNumberAttribute(attributes,
				getAttributeName(PRIVATE_ID_INDEX)));
		((GetWebmailContactsRequest) getObject()).setLoginName(XmlHelper
			.getStringAttribute(attributes,
				getAttributeName(LOGIN_NAME_INDEX)));
		((GetWebmailContactsRequest) getObject()).setPassword(XmlHelper
			.getStringAttribute(attributes, getAttributeName(PASSWORD_INDEX)));
		((GetWebmailContactsRequest) getObject()).setWebmailService(XmlHelper
			.getStringAttribute(attributes,
				getAttributeName(WEBMAIL_SERVICE_INDEX)));
	}
}
