/*
 * Maps a ProxySetRequest to a DATA element and back. The element's attributes carry the request's
 * OEM, user, session and private ids, and its PROXIES child lists the proxies, each encoded by a
 * ProxyInfoCodec. The attribute and list hooks cast get() to ProxySetRequest, so the target must
 * be of that type.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.request.ProxySetRequest;
import qnext.a.a.b.e.ProxyTo;

final class ProxySessionMessage extends TransferableHandler {

	/**
	 * Each row holds two spellings of one tag. The index constants below select rows, so their
	 * order must match this table.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"PROXIES", "PXS"},
			{"OEM", "OEM"},
			{"UID", "UID"},
			{"SESSION_ID", "SID"},
			{"PRIVATE_ID", "PID"},

	};

	private static final int dataIndex = 0;
	private static final int proxiesIndex = 1;
	private static final int oemIndex = 2;
	private static final int uidIndex = 3;
	private static final int sessionIdIndex = 4;
	private static final int privateIdIndex = 5;

	/**
	 * Starts from an empty ProxySetRequest, which the read hooks then fill.
	 */
	public ProxySessionMessage(int codecVersion) {
		this(new ProxySetRequest(), codecVersion);
	}

	public ProxySessionMessage(ProxySetRequest values, int codecVersion) {
		// Passes the indices of the DATA and PROXIES rows along with the tag table.
		super(columnNames, codecVersion, dataIndex, proxiesIndex, values);
	}

	@Override
	protected void writeRecordAttributes(AttributesImpl attrs) throws XmlFormatException {
		XmlHelper.addAttribute(attrs, getTag(oemIndex), ((ProxySetRequest) get()).getOem());
		XmlHelper.addAttribute(attrs, getTag(uidIndex), ((ProxySetRequest) get()).getUid());
		XmlHelper.addAttribute(attrs, getTag(sessionIdIndex), ((ProxySetRequest) get()).getSessionId());
		XmlHelper.addAttribute(attrs, getTag(privateIdIndex), ((ProxySetRequest) get()).getPrivateId());
	}

	/**
	 * All four ids are read as integers, matching the four attributes that writeRecordAttributes
	 * emits.
	 */
	@Override
	protected void readRecordAttributes(Attributes attrs) throws XmlParseException {
		((ProxySetRequest) get()).setOem(XmlHelper.getInteger(attrs, getTag(oemIndex)));
		((ProxySetRequest) get()).setUid(XmlHelper.getInteger(attrs, getTag(uidIndex)));
		((ProxySetRequest) get()).setSessionId(XmlHelper.getInteger(attrs, getTag(sessionIdIndex)));
		((ProxySetRequest) get()).setPrivateId(XmlHelper.getInteger(attrs, getTag(privateIdIndex)));
	}

	@Override
	protected TransferableBase createItemHandler() {
		return new ProxyInfoCodec(getVersion());
	}

	protected TransferableBase createProxyHandler(ProxyTo e) {
		return new ProxyInfoCodec(e, getVersion());
	}

	/**
	 * The gathered collection is handed over as it is, with no conversion to a typed list.
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	protected void storeItems(Collection items) {
		((ProxySetRequest) get()).setProxyList(items);
	}

	@Override
	protected Collection getItems() {
		return ((ProxySetRequest) get()).getProxyList();
	}

	@Override
	protected TransferableBase createItemHandler(ProtocolElement toBeWritten) {
		// An item that is not a ProxyTo fails here with a ClassCastException.
		return createProxyHandler((ProxyTo) toBeWritten);
	}

}
