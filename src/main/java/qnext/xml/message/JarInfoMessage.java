/*
 * Maps a CrcBlockRequest to and from one DATA element carrying attributes from the OEM, JAR_NAME
 * and JAR_VERSION rows.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.CrcBlockRequest;

/**
 * Handles OEM JAR attributes.
 */
final class JarInfoMessage extends BaseElement {

	/**
	 * Each row holds two names for one tag, and the index constants below select rows, so the row
	 * order must match them.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"OEM", "OEM"},
			{"JAR_NAME", "JN"},
			{"JAR_VERSION", "JV"}
	};

	private static final int dataIndex = 0;
	private static final int oemIndex = 1;
	private static final int jarNameIndex = 2;
	private static final int jarVersionIndex = 3;

	public JarInfoMessage(int codecVersion) {
		this(new CrcBlockRequest(), codecVersion);
	}

	public JarInfoMessage(CrcBlockRequest values, int codecVersion) {
		super(columnNames, codecVersion, dataIndex, values);
	}

	/**
	 * Writing and reading use the same three tags. OEM is read back through XmlHelper.getInteger,
	 * while the jar name and version stay strings.
	 */
	@Override
	public void writeAttributes(AttributesImpl attrs) throws XmlFormatException {
		XmlHelper.addAttribute(attrs, getTag(oemIndex), ((CrcBlockRequest) get()).getOem());
		XmlHelper.addAttribute(attrs, getTag(jarNameIndex), ((CrcBlockRequest) get()).getJarName());
		XmlHelper.addAttribute(attrs, getTag(jarVersionIndex), ((CrcBlockRequest) get()).getJarVersion());
	}

	@Override
	protected void readAttributes(Attributes attrs) throws XmlParseException {
		((CrcBlockRequest) get()).setOem(XmlHelper.getInteger(attrs, getTag(oemIndex)));
		((CrcBlockRequest) get()).setJarName(XmlHelper.getAttribute(attrs, getTag(jarNameIndex)));
		((CrcBlockRequest) get()).setJarVersion(XmlHelper.getAttribute(attrs, getTag(jarVersionIndex)));
	}

}
