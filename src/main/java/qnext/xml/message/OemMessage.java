/*
 * Maps the OEM value of a UrlListRequest to and from a single attribute on a DATA element.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.UrlListRequest;

/**
 * Handles OEM attribute.
 */
final class OemMessage extends BaseElement {

	/**
	 * Row 0 names the element and row 1 its only attribute; dataIndex and oemIndex point at them.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"OEM", "OEM"}
	};

	private static final int dataIndex = 0;
	private static final int oemIndex = 1;

	/**
	 * Starts from a newly constructed UrlListRequest.
	 */
	public OemMessage(int codecVersion) {
		this(new UrlListRequest(), codecVersion);
	}

	public OemMessage(UrlListRequest values, int codecVersion) {
		super(columnNames, codecVersion, dataIndex, values);
	}

	@Override
	protected void writeAttributes(AttributesImpl attrs) throws XmlFormatException {
		XmlHelper.addAttribute(attrs, getTag(oemIndex), ((UrlListRequest) get()).getOem());
	}

	@Override
	protected void readAttributes(Attributes attrs) throws XmlParseException {
		((UrlListRequest) get()).setOem(XmlHelper.getInteger(attrs, getTag(oemIndex)));
	}

}
