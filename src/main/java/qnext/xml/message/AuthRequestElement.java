/*
 * Maps a LocateResourceRequest to and from the attributes of one XML element. writeAttributes
 * copies the request's getters into SAX attributes, and readAttributes copies parsed values back
 * through the setters. Both go through the same index constants, so each field is read from the
 * attribute it is written to.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.LocateResourceRequest;

final class AuthRequestElement extends BaseElement {
	/**
	 * Row positions are what the index constants below refer to; moving or inserting a row without
	 * renumbering them sends fields to the wrong attributes.
	 */
	private static final String[][] attributeMap = {
		{"DATA", "DATA"},
		{"OEM", "OEM"},
		{"UID", "UID"},
		{"SESSION_ID", "SID"},
		{"PRIVATE_ID", "PID"},
		{"SERVICE_NAME", "SN"},
		{"RESOURCE_ID", "RID"},
		{"MAX_RESULTS", "MAXR"},

	};
	private static final int dataIndex = 0;
	private static final int oemIndex = 1;
	private static final int uidIndex = 2;
	private static final int sessionIdIndex = 3;
	private static final int privateIdIndex = 4;
	private static final int serviceNameIndex = 5;
	private static final int resourceIdIndex = 6;
	private static final int maxResultsIndex = 7;
	/**
	 * creates element with a new request
	 * @param paramIndex 
	 */
	public AuthRequestElement (int paramIndex) {
		this(new LocateResourceRequest(), paramIndex);
	}
	/**
	 * @param authRequest request to fill or write
	 * @param paramIndex passed on as data index
	 */
	public AuthRequestElement (LocateResourceRequest authRequest, int paramIndex) {
		// The request passed here is what both attribute methods later cast to
		// LocateResourceRequest; 0 goes in as the hash index.
		super(attributeMap, paramIndex, 0, authRequest);
	}
	@Override
	protected void writeAttributes(AttributesImpl attrs) throws XmlFormatException {
		// A null getter value adds no attribute, so unset fields are absent from the element
		// rather than written empty.
		XmlUtil.addIntegerAttribute(attrs, getTag(oemIndex), ((LocateResourceRequest)getRequest()).getOem());
		XmlUtil.addIntegerAttribute(attrs, getTag(uidIndex), ((LocateResourceRequest)getRequest()).getUid());
		XmlUtil.addIntegerAttribute(attrs, getTag(sessionIdIndex), ((LocateResourceRequest)getRequest()).getSessionId());
		XmlUtil.addIntegerAttribute(attrs, getTag(privateIdIndex), ((LocateResourceRequest)getRequest()).getPrivateId());
		XmlUtil.addStringAttribute(attrs, getTag(serviceNameIndex), ((LocateResourceRequest)getRequest()).getServiceName());
		XmlUtil.addIntegerAttribute(attrs, getTag(resourceIdIndex), ((LocateResourceRequest)getRequest()).getResourceId());
		XmlUtil.addIntegerAttribute(attrs, getTag(maxResultsIndex), ((LocateResourceRequest)getRequest()).getMaxResults());
	}
	/**
	 * An absent attribute comes back from XmlUtil as null and is handed to the setter as null,
	 * overwriting whatever the request held.
	 */
	@Override
	protected void readAttributes(Attributes attrs) throws XmlParseException {
		((LocateResourceRequest)getRequest()).setOem(XmlUtil.getInteger(attrs, getTag(oemIndex)));
		((LocateResourceRequest)getRequest()).setUid(XmlUtil.getInteger(attrs, getTag(uidIndex)));
		((LocateResourceRequest)getRequest()).setSessionId(XmlUtil.getInteger(attrs, getTag(sessionIdIndex)));
		((LocateResourceRequest)getRequest()).setPrivateId(XmlUtil.getInteger(attrs, getTag(privateIdIndex)));
		((LocateResourceRequest)getRequest()).setServiceName(XmlUtil.getAttribute(attrs, getTag(serviceNameIndex)));
		((LocateResourceRequest)getRequest()).setResourceId(XmlUtil.getInteger(attrs, getTag(resourceIdIndex)));
		((LocateResourceRequest)getRequest()).setMaxResults(XmlUtil.getInteger(attrs, getTag(maxResultsIndex)));
	}
}
