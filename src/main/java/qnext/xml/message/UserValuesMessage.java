/*
 * Converts a LoginAccountRequest to and from a DATA element with nine login attributes and a
 * USER_VALUE_KEYS-row child listing keys under USER_VALUE_KEY-row tags. The superclass receives
 * the indexes of both of those rows. This class supplies the tag table, the attribute mapping and
 * access to the key collection.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.LoginAccountRequest;

/**
 * Converts request to and from an XML document {@link org.w3c.dom.Element}.
 */
final class UserValuesMessage extends AbstractContainerElement {

	/**
	 * Rows 0 to 2 name the element, the key list and each key, and rows 3 to 11 name attributes.
	 * Each index constant must equal its row; for example, osTextIndex 11 selects the OS_TEXT row.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"USER_VALUE_KEYS", "UVKS"},
			{"USER_VALUE_KEY", "UVK"},
			{"OEM", "OEM"},
			{"UID", "UID"},
			{"PASSWORD", "PWD"},
			{"PORT", "PORT"},
			{"CONNECT_LEVEL_IN", "CLIN"},
			{"CONNECT_LEVEL_OUT", "CLOUT"},
			{"DETECTED_IP", "DIP"},
			{"REPORTED_IP", "RIP"},
			{"OS_TEXT", "OS"}
	};

	private static final int dataIndex = 0;
	private static final int userValueKeysIndex = 1;
	private static final int userValueKeyIndex = 2;
	private static final int oemIndex = 3;
	private static final int uidIndex = 4;
	private static final int passwordIndex = 5;
	private static final int portIndex = 6;
	private static final int connectLevelInIndex = 7;
	private static final int connectLevelOutIndex = 8;
	private static final int detectedIpIndex = 9;
	private static final int reportedIpIndex = 10;
	private static final int osTextIndex = 11;

	public UserValuesMessage(int codecVersion) {
		this(new LoginAccountRequest(), codecVersion);
	}

	public UserValuesMessage(LoginAccountRequest values, int codecVersion) {
		super(columnNames, codecVersion, dataIndex, userValueKeysIndex, userValueKeyIndex, values);
	}

	/**
	 * Writes the nine attributes in table order; readAttributes reads the same nine names back.
	 */
	@Override
	protected void writeAttributes(AttributesImpl attrs) throws XmlFormatException {
		XmlHelper.addAttribute(attrs, getTag(oemIndex), ((LoginAccountRequest) get()).getOem());
		XmlHelper.addAttribute(attrs, getTag(uidIndex), ((LoginAccountRequest) get()).getUid());
		XmlHelper.addAttribute(attrs, getTag(passwordIndex), ((LoginAccountRequest) get()).getPassword());
		XmlHelper.addAttribute(attrs, getTag(portIndex), ((LoginAccountRequest) get()).getPort());
		XmlHelper.addAttribute(attrs, getTag(connectLevelInIndex), ((LoginAccountRequest) get()).getConnectLevelIn());
		XmlHelper.addAttribute(attrs, getTag(connectLevelOutIndex), ((LoginAccountRequest) get()).getConnectLevelOut());
		XmlHelper.addAttribute(attrs, getTag(detectedIpIndex), ((LoginAccountRequest) get()).getDetectedIp());
		XmlHelper.addAttribute(attrs, getTag(reportedIpIndex), ((LoginAccountRequest) get()).getReportedIp());
		XmlHelper.addAttribute(attrs, getTag(osTextIndex), ((LoginAccountRequest) get()).getOsText());
	}

	/**
	 * OEM, UID and PORT are parsed with XmlHelper.getInteger. The other six, including the
	 * password and both connect levels, stay strings.
	 */
	@Override
	protected void readAttributes(Attributes attrs) throws XmlParseException {
		((LoginAccountRequest) get()).setOem(XmlHelper.getInteger(attrs, getTag(oemIndex)));
		((LoginAccountRequest) get()).setUid(XmlHelper.getInteger(attrs, getTag(uidIndex)));
		((LoginAccountRequest) get()).setPassword(XmlHelper.getAttribute(attrs, getTag(passwordIndex)));
		((LoginAccountRequest) get()).setPort(XmlHelper.getInteger(attrs, getTag(portIndex)));
		((LoginAccountRequest) get()).setConnectLevelIn(XmlHelper.getAttribute(attrs, getTag(connectLevelInIndex)));
		((LoginAccountRequest) get()).setConnectLevelOut(XmlHelper.getAttribute(attrs, getTag(connectLevelOutIndex)));
		((LoginAccountRequest) get()).setDetectedIp(XmlHelper.getAttribute(attrs, getTag(detectedIpIndex)));
		((LoginAccountRequest) get()).setReportedIp(XmlHelper.getAttribute(attrs, getTag(reportedIpIndex)));
		((LoginAccountRequest) get()).setOsText(XmlHelper.getAttribute(attrs, getTag(osTextIndex)));
	}

	/**
	 * The key list is passed directly to setUserValueKeys, and the raw Collection makes the call
	 * unchecked.
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	protected void setItems(Collection list) {
		((LoginAccountRequest) get()).setUserValueKeys(list);
	}

	/**
	 * Reads from the same request field that setItems writes.
	 */
	@Override
	protected Collection getItems() {
		return ((LoginAccountRequest) get()).getUserValueKeys();
	}

}
