/*
 * Maps a UserTo to and from XML: scalar fields travel as attributes of the user record, and the
 * proxies collection is written and read item by item through ProxyInfoCodec. The constructor
 * hands the UserTo and the name table to the base class, and every method casts getObject() back
 * to UserTo. The base class decides when the record attribute hooks and the item hooks run; this
 * class only supplies the field mapping and the ProxyTo handlers.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.ProxyTo;
import qnext.a.a.b.e.UserTo;

final class UserHandler extends AbstractCollectionMessage
{

	static final String[] USER_NAMES = { "USER", "USR" };
	/**
	 * Each row holds two spellings of one name and is addressed by the *_INDEX constants below, so
	 * rows and constants must stay in the same order. Row 0 is the root tag and row 1 the proxies
	 * collection tag, as the constructor passes them.
	 */
	private static final String[][] ATTRIBUTE_NAMES = {
		USER_NAMES,
		{ "PROXIES", "PXS" },
		{ "USER_ID", "UID" },
		{ "USER_NAME", "UN" },
		{ "SESSION_ID", "SID" },
		{ "CONNECT_LEVEL_IN", "CLIN" },
		{ "CONNECT_LEVEL_OUT", "CLOUT" },
		{ "DETECTED_IP", "DIP" },
		{ "REPORTED_IP", "RIP" },
		{ "PORT", "PORT" },
		{ "PASSWORD", "PWD" },
		{ "FIRST_NAME", "FN" },
		{ "LAST_NAME", "LN" },
		{ "MIDDLE_NAME", "MN" },
		{ "EMAIL", "EMAIL" },
		{ "COUNTRY", "CTRY" },
		{ "CITY", "CITY" },
		{ "PROVINCE", "PROV" },
		{ "ADDRESS", "ADDR" },
		{ "POSTAL_CODE", "PC" },
		{ "HOME_PHONE", "HP" },
		{ "CELL_PHONE", "CP" },
		{ "BUSINESS_PHONE", "BP" },
		{ "FAX_NUMBE", "FAX" },
		{ "EMAIL_SHARED", "ES" },
		{ "MALE", "MALE" },
		{ "BIRTHDATE", "BDATE" },
		{ "PROXY_TYPE", "PT" },
		{ "SUBSCRIBED_TO_EMAIL", "STM" }};

	/**
	 * Positions into ATTRIBUTE_NAMES; adding a field means adding a row and a constant with the
	 * matching position, e.g. a new last row would be index 29.
	 */
	private static final int USER_INDEX = 0;
	private static final int PROXIES_INDEX = 1;
	private static final int USER_ID_INDEX = 2;
	private static final int USER_NAME_INDEX = 3;
	private static final int SESSION_ID_INDEX = 4;
	private static final int CONNECT_LEVEL_IN_INDEX = 5;
	private static final int CONNECT_LEVEL_OUT_INDEX = 6;
	private static final int DETECTED_IP_INDEX = 7;
	private static final int REPORTED_IP_INDEX = 8;
	private static final int PORT_INDEX = 9;
	private static final int PASSWORD_INDEX = 10;
	private static final int FIRST_NAME_INDEX = 11;
	private static final int LAST_NAME_INDEX = 12;
	private static final int MIDDLE_NAME_INDEX = 13;
	private static final int EMAIL_INDEX = 14;
	private static final int COUNTRY_INDEX = 15;
	private static final int CITY_INDEX = 16;
	private static final int PROVINCE_INDEX = 17;
	private static final int ADDRESS_INDEX = 18;
	private static final int POSTAL_CODE_INDEX = 19;
	private static final int HOME_PHONE_INDEX = 20;
	private static final int CELL_PHONE_INDEX = 21;
	private static final int BUSINESS_PHONE_INDEX = 22;
	private static final int FAX_NUMBER_INDEX = 23;
	private static final int EMAIL_SHARED_INDEX = 24;
	private static final int MALE_INDEX = 25;
	private static final int BIRTHDATE_INDEX = 26;
	private static final int PROXY_TYPE_INDEX = 27;
	private static final int SUBSCRIBED_TO_EMAIL_INDEX = 28;

	/**
	 * Starts from an empty UserTo, which reading then fills.
	 */
	public UserHandler(int version)
	{
		this(new UserTo(), version);
	}

	public UserHandler(UserTo userTo, int version)
	{
		// USER_INDEX names the root element and PROXIES_INDEX the collection element that wraps
		// the proxy items.
		super(ATTRIBUTE_NAMES, version, USER_INDEX, PROXIES_INDEX, userTo);
	}

	/**
	 * Writes every scalar field in row order; each value's Java type picks the addAttribute
	 * overload, so its format must match the getter used in readRecordAttributes.
	 */
	@Override
	protected void writeRecordAttributes(AttributesImpl attributes)
		throws XmlFormatException
	{
		XmlHelper.addAttribute(attributes, getAttributeName(USER_ID_INDEX),
			((UserTo) getObject()).getUserId());
		XmlHelper.addAttribute(attributes, getAttributeName(USER_NAME_INDEX),
			((UserTo) getObject()).getUserName());
		XmlHelper.addAttribute(attributes,
			getAttributeName(SESSION_ID_INDEX),
			((UserTo) getObject()).getSessionId());
		XmlHelper.addAttribute(attributes,
			getAttributeName(CONNECT_LEVEL_IN_INDEX),
			((UserTo) getObject()).getConnectLevelIn());
		XmlHelper.addAttribute(attributes,
			getAttributeName(CONNECT_LEVEL_OUT_INDEX),
			((UserTo) getObject()).getConnectLevelOut());
		XmlHelper.addAttribute(attributes,
			getAttributeName(DETECTED_IP_INDEX),
			((UserTo) getObject()).getDetectedIp());
		XmlHelper.addAttribute(attributes,
			getAttributeName(REPORTED_IP_INDEX),
			((UserTo) getObject()).getReportedIp());
		XmlHelper.addAttribute(attributes, getAttributeName(PORT_INDEX),
			((UserTo) getObject()).getPort());
		XmlHelper.addAttribute(attributes, getAttributeName(PASSWORD_INDEX),
			((UserTo) getObject()).getPassword());
		XmlHelper.addAttribute(attributes,
			getAttributeName(FIRST_NAME_INDEX),
			((UserTo) getObject()).getFirstName());
		XmlHelper.addAttribute(attributes, getAttributeName(LAST_NAME_INDEX),
			((UserTo) getObject()).getLastName());
		XmlHelper.addAttribute(attributes,
			getAttributeName(MIDDLE_NAME_INDEX),
			((UserTo) getObject()).getMiddleName());
		XmlHelper.addAttribute(attributes, getAttributeName(EMAIL_INDEX),
			((UserTo) getObject()).getEmail());
		XmlHelper.addAttribute(attributes, getAttributeName(COUNTRY_INDEX),
			((UserTo) getObject()).getCountry());
		XmlHelper.addAttribute(attributes, getAttributeName(CITY_INDEX),
			((UserTo) getObject()).getCity());
		XmlHelper.addAttribute(attributes, getAttributeName(PROVINCE_INDEX),
			((UserTo) getObject()).getProvince());
		XmlHelper.addAttribute(attributes, getAttributeName(ADDRESS_INDEX),
			((UserTo) getObject()).getAddress());
		XmlHelper.addAttribute(attributes,
			getAttributeName(POSTAL_CODE_INDEX),
			((UserTo) getObject()).getPostalCode());
		XmlHelper.addAttribute(attributes,
			getAttributeName(HOME_PHONE_INDEX),
			((UserTo) getObject()).getHomePhone());
		XmlHelper.addAttribute(attributes,
			getAttributeName(CELL_PHONE_INDEX),
			((UserTo) getObject()).getCellPhone());
		XmlHelper.addAttribute(attributes,
			getAttributeName(BUSINESS_PHONE_INDEX),
			((UserTo) getObject()).getBusinessPhone());
		XmlHelper.addAttribute(attributes,
			getAttributeName(FAX_NUMBER_INDEX),
			((UserTo) getObject()).getFaxNumber());
		XmlHelper.addAttribute(attributes,
			getAttributeName(EMAIL_SHARED_INDEX),
			((UserTo) getObject()).getEmailShared());
		XmlHelper.addAttribute(attributes, getAttributeName(MALE_INDEX),
			((UserTo) getObject()).getMale());
		// Birthdate alone goes through the date-specific writer, matching getDateAttribute on the
		// read side.
		XmlHelper.addDateAttribute(attributes, getAttributeName(BIRTHDATE_INDEX),
			((UserTo) getObject()).getBirthdate());
		XmlHelper.addAttribute(attributes,
			getAttributeName(PROXY_TYPE_INDEX),
			((UserTo) getObject()).getProxyType());
		XmlHelper.addAttribute(attributes,
			getAttributeName(SUBSCRIBED_TO_EMAIL_INDEX),
			((UserTo) getObject()).getSubscribedToEmail());
	}

	/**
	 * Reads the same attributes by the same indexes, typed to match: user id, session id, port and
	 * proxy type as numbers; email shared, male and subscribed to email as booleans; birthdate as
	 * a date; all others as strings.
	 */
	@Override
	protected void readRecordAttributes(Attributes attributes)
		throws XmlParseException
	{
		((UserTo) getObject()).setUserId(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(USER_ID_INDEX)));
		((UserTo) getObject()).setUserName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(USER_NAME_INDEX)));
		((UserTo) getObject()).setSessionId(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(SESSION_ID_INDEX)));
		((UserTo) getObject()).setConnectLevelIn(XmlHelper
			.getStringAttribute(attributes,
				getAttributeName(CONNECT_LEVEL_IN_INDEX)));
		((UserTo) getObject()).setConnectLevelOut(XmlHelper
			.getStringAttribute(attributes,
				getAttributeName(CONNECT_LEVEL_OUT_INDEX)));
		((UserTo) getObject()).setDetectedIp(XmlHelper.getStringAttribute(
			attributes, getAttributeName(DETECTED_IP_INDEX)));
		((UserTo) getObject()).setReportedIp(XmlHelper.getStringAttribute(
			attributes, getAttributeName(REPORTED_IP_INDEX)));
		((UserTo) getObject()).setPort(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(PORT_INDEX)));
		((UserTo) getObject()).setPassword(XmlHelper.getStringAttribute(
			attributes, getAttributeName(PASSWORD_INDEX)));
		((UserTo) getObject()).setFirstName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(FIRST_NAME_INDEX)));
		((UserTo) getObject()).setLastName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(LAST_NAME_INDEX)));
		((UserTo) getObject()).setMiddleName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(MIDDLE_NAME_INDEX)));
		((UserTo) getObject()).setEmail(XmlHelper.getStringAttribute(
			attributes, getAttributeName(EMAIL_INDEX)));
		((UserTo) getObject()).setCountry(XmlHelper.getStringAttribute(
			attributes, getAttributeName(COUNTRY_INDEX)));
		((UserTo) getObject()).setCity(XmlHelper.getStringAttribute(
			attributes, getAttributeName(CITY_INDEX)));
		((UserTo) getObject()).setProvince(XmlHelper.getStringAttribute(
			attributes, getAttributeName(PROVINCE_INDEX)));
		((UserTo) getObject()).setAddress(XmlHelper.getStringAttribute(
			attributes, getAttributeName(ADDRESS_INDEX)));
		((UserTo) getObject()).setPostalCode(XmlHelper.getStringAttribute(
			attributes, getAttributeName(POSTAL_CODE_INDEX)));
		((UserTo) getObject()).setHomePhone(XmlHelper.getStringAttribute(
			attributes, getAttributeName(HOME_PHONE_INDEX)));
		((UserTo) getObject()).setCellPhone(XmlHelper.getStringAttribute(
			attributes, getAttributeName(CELL_PHONE_INDEX)));
		((UserTo) getObject()).setBusinessPhone(XmlHelper.getStringAttribute(
			attributes, getAttributeName(BUSINESS_PHONE_INDEX)));
		((UserTo) getObject()).setFaxNumber(XmlHelper.getStringAttribute(
			attributes, getAttributeName(FAX_NUMBER_INDEX)));
		((UserTo) getObject()).setEmailShared(XmlHelper.getBooleanAttribute(
			attributes, getAttributeName(EMAIL_SHARED_INDEX)));
		((UserTo) getObject()).setMale(XmlHelper.getBooleanAttribute(
			attributes, getAttributeName(MALE_INDEX)));
		((UserTo) getObject()).setBirthdate(XmlHelper.getDateAttribute(
			attributes, getAttributeName(BIRTHDATE_INDEX)));
		((UserTo) getObject()).setProxyType(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(PROXY_TYPE_INDEX)));
		((UserTo) getObject()).setSubscribedToEmail(XmlHelper
			.getBooleanAttribute(attributes,
				getAttributeName(SUBSCRIBED_TO_EMAIL_INDEX)));
	}

	/**
	 * Builds a ProxyInfoCodec with no ProxyTo passed in, using this handler's version so the item
	 * and its user share a format.
	 */
	@Override
	protected TransferableBase createItemHandler()
	{
		return new ProxyInfoCodec(getVersion());
	}

	/**
	 * Wraps an existing ProxyTo in a codec of the same version.
	 */
	protected TransferableBase createHandlerFor(ProxyTo proxyTo)
	{
		return new ProxyInfoCodec(proxyTo, getVersion());
	}

	/**
	 * Hands the built collection to the UserTo as its proxies, replacing whatever list it held.
	 */
	@Override
	protected void storeItems(Collection collection)
	{
		((UserTo) getObject()).setProxies(collection);
	}

	@Override
	protected Collection getItems()
	{
		// Returns the UserTo's proxies as they stand, null included.
		return ((UserTo) getObject()).getProxies();
	}

	/**
	 * Casts to ProxyTo, so an item of any other type throws ClassCastException.
	 */
	@Override
	protected TransferableBase createItemHandler(ProtocolElement item)
	{
		return createHandlerFor((ProxyTo) item);
	}
}
