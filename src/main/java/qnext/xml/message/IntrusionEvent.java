/*
 * Carries a ProxyTestRequest in the attributes of one XML element: writeAttributes turns its
 * getters into SAX attributes and readAttributes sets them back from parsed values, both through
 * the same index constants.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.ProxyTestRequest;

final class IntrusionEvent extends BaseElement {
	/**
	 * Assigned in the static block below; its row positions must stay in step with the index
	 * constants passed to getTag.
	 */
	private static final String[][] attributeMap;
		// auxiliary: 
	private static final int dataIndex = 0;
	private static final int oemIndex = 1;
	private static final int uidIndex = 2;
	private static final int detectedIpIndex = 3;
	private static final int portIndex = 4;
	private static final int messageIndex = 5;
	
	static {
		attributeMap = new String[][] {
				{"DATA", "DATA"}, 
				{"OEM", "OEM"},
				{"UID", "UID"},
				{"DETECTED_IP", "DIP"},
				{"PORT", "PORT"},
				{"MESSAGE", "MSG"},
		};
	}
	/**
	 * creates element with a new request
	 */
	public IntrusionEvent (int paramIndex)	{
		// Starts from a new empty request for parsing to fill.
		this (new ProxyTestRequest(), paramIndex);
	}
	/**
	 * @param testRequest request to fill or write
	 * @param paramIndex passed on as data index
	 */
	public IntrusionEvent (ProxyTestRequest testRequest, int paramIndex)	{
		super(attributeMap, paramIndex, 0, testRequest);
		}
	@Override
	protected void writeAttributes(AttributesImpl attrs)
			throws XmlFormatException {
		// Null getter values add no attribute; OEM, UID and port are written as integers, detected
		// IP and message as plain strings.
		XmlUtil.addIntegerAttribute (attrs, getTag(oemIndex), ((ProxyTestRequest)getRequest()).getOem());
		XmlUtil.addIntegerAttribute (attrs, getTag(uidIndex), ((ProxyTestRequest)getRequest()).getUid());
		XmlUtil.addStringAttribute (attrs, getTag(detectedIpIndex), ((ProxyTestRequest)getRequest()).getDetectedIp());
		XmlUtil.addIntegerAttribute (attrs, getTag(portIndex), ((ProxyTestRequest)getRequest()).getPort());
		XmlUtil.addStringAttribute(attrs, getTag(messageIndex), ((ProxyTestRequest)getRequest()).getMessage());
	}
	/**
	 * Any missing attribute reaches its setter as null, so the request keeps no earlier value for
	 * that field.
	 */
	@Override
	protected void readAttributes(Attributes attrs) throws XmlParseException {
		((ProxyTestRequest)getRequest()).setOem(XmlUtil.getInteger(attrs, getTag(oemIndex)));
		((ProxyTestRequest)getRequest()).setUid(XmlUtil.getInteger(attrs, getTag(uidIndex)));
		((ProxyTestRequest)getRequest()).setDetectedIp(XmlUtil.getAttribute(attrs, getTag(detectedIpIndex)));
		((ProxyTestRequest)getRequest()).setPort(XmlUtil.getInteger(attrs, getTag(portIndex)));
		((ProxyTestRequest)getRequest()).setMessage(XmlUtil.getAttribute(attrs, getTag(messageIndex)));
	}
}
