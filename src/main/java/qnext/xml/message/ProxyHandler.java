/*
 * Maps a GetProxiesRequest to and from a DATA element with attributes for OEM, user id, session
 * id, private id and the number of proxies. writeAttributes emits all five from the request's
 * getters, and readAttributes parses each one back as a number through the same index lookups.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.GetProxiesRequest;

final class ProxyHandler extends BaseElement
{
	/**
	 * Row 0 is the element and the root index; the remaining rows are attributes given as long and
	 * short spellings, selected by the index constants below.
	 */
	private static final String[][] ATTRIBUTE_NAMES = {
		{ "DATA", "DATA" }, { "OEM", "OEM" }, { "UID", "UID" },
		{ "SESSION_ID", "SID" }, { "PRIVATE_ID", "PID" },
		{ "NUM_PROXIES", "NP" } };

	/**
	 * Constants must equal their row positions; for example NUM_PROXIES_INDEX 5 selects the
	 * NUM_PROXIES and NP row.
	 */
	private static final int DATA_INDEX = 0;
	private static final int OEM_INDEX = 1;
	private static final int UID_INDEX = 2;
	private static final int SESSION_ID_INDEX = 3;
	private static final int PRIVATE_ID_INDEX = 4;
	private static final int NUM_PROXIES_INDEX = 5;

	public ProxyHandler(int version)
	{
		this(new GetProxiesRequest(), version);
	}

	/**
	 * The casts in both attribute methods assume getObject returns this request.
	 */
	public ProxyHandler(GetProxiesRequest getProxiesRequest, int version)
	{
		super(ATTRIBUTE_NAMES, version, DATA_INDEX, getProxiesRequest);
	}

	/**
	 * Public here, unlike the protected override in the sibling handlers; it writes the five
	 * attributes in index order.
	 */
	@Override
	public void writeAttributes(AttributesImpl attributes)
		throws XmlFormatException
	{
		XmlHelper.addAttribute(attributes, getAttributeName(OEM_INDEX),
			((GetProxiesRequest) getObject()).getOem());
		XmlHelper.addAttribute(attributes, getAttributeName(UID_INDEX),
			((GetProxiesRequest) getObject()).getUid());
		XmlHelper.addAttribute(attributes,
			getAttributeName(SESSION_ID_INDEX),
			((GetProxiesRequest) getObject()).getSessionId());
		XmlHelper.addAttribute(attributes,
			getAttributeName(PRIVATE_ID_INDEX),
			((GetProxiesRequest) getObject()).getPrivateId());
		XmlHelper.addAttribute(attributes,
			getAttributeName(NUM_PROXIES_INDEX),
			((GetProxiesRequest) getObject()).getNumProxies());
	}

	/**
	 * Every attribute, the proxy count included, is parsed with the number helper.
	 */
	@Override
	protected void readAttributes(Attributes attributes)
		throws XmlParseException
	{
		((GetProxiesRequest) getObject()).setOem(XmlHelper
			.getNumberAttribute(attributes, getAttributeName(OEM_INDEX)));
		((GetProxiesRequest) getObject()).setUid(XmlHelper
			.getNumberAttribute(attributes, getAttributeName(UID_INDEX)));
		((GetProxiesRequest) getObject()).setSessionId(XmlHelper
			.getNumberAttribute(attributes,
				getAttributeName(SESSION_ID_INDEX)));
		((GetProxiesRequest) getObject()).setPrivateId(XmlHelper
			.getNumberAttribute(attributes,
				getAttributeName(PRIVATE_ID_INDEX)));
		((GetProxiesRequest) getObject()).setNumProxies(XmlHelper
			.getNumberAttribute(attributes,
				getAttributeName(NUM_PROXIES_INDEX)));
	}
}
