/*
 * Maps a JarItem to and from one element whose attributes carry its id, name, path, version, file
 * size, last update date and update-only flag. writeAttributes copies the item's getters into an
 * attribute set for encoding, and readAttributes parses the same attributes back into its setters.
 * Both methods look names up through getAttributeName with the index constants, so the constants
 * and the ATTRIBUTE_NAMES rows must stay aligned.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.JarItem;

final class JarListHandler extends AbstractSimpleMessage
{
	/**
	 * Each row pairs a long and a short spelling of one name; row 0 names the element itself and
	 * is passed to the base class as index 0, and the other rows name attributes.
	 */
	private static final String[][] ATTRIBUTE_NAMES = {
		{ "JAR", "JAR" }, { "ID", "ID" }, { "NAME", "NAME" },
		{ "PATH", "PATH" }, { "VERSION", "VER" }, { "FILE_SIZE", "FS" },
		{ "LAST_UPDATE", "LU" }, { "UPDATE_ONLY", "UO" } };

	/**
	 * Each constant is the row position of its name in ATTRIBUTE_NAMES; for example VERSION_INDEX
	 * 4 selects the VERSION and VER row.
	 */
	private static final int JAR_INDEX = 0;
	private static final int ID_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int PATH_INDEX = 3;
	private static final int VERSION_INDEX = 4;
	private static final int FILE_SIZE_INDEX = 5;
	private static final int LAST_UPDATE_INDEX = 6;
	private static final int UPDATE_ONLY_INDEX = 7;

	public JarListHandler(int version)
	{
		this(new JarItem(), version);
	}

	/**
	 * The casts in both attribute methods assume getObject yields the JarItem passed here.
	 */
	public JarListHandler(JarItem jarItem, int version)
	{
		super(ATTRIBUTE_NAMES, version, 0, jarItem);
	}

	@Override
	protected void writeAttributes(AttributesImpl attributes)
		throws XmlFormatException
	{
		XmlHelper.addAttribute(attributes, getAttributeName(ID_INDEX),
			((JarItem) getObject()).getId());
		XmlHelper.addAttribute(attributes, getAttributeName(NAME_INDEX),
			((JarItem) getObject()).getName());
		XmlHelper.addAttribute(attributes, getAttributeName(PATH_INDEX),
			((JarItem) getObject()).getPath());
		XmlHelper.addAttribute(attributes, getAttributeName(VERSION_INDEX),
			((JarItem) getObject()).getVersion());
		XmlHelper.addAttribute(attributes, getAttributeName(FILE_SIZE_INDEX),
			((JarItem) getObject()).getFileSize());
		// Last update is the only attribute written through the date helper.
		XmlHelper.addDateAttribute(attributes,
			getAttributeName(LAST_UPDATE_INDEX),
			((JarItem) getObject()).getLastUpdate());
		XmlHelper.addAttribute(attributes,
			getAttributeName(UPDATE_ONLY_INDEX),
			((JarItem) getObject()).getUpdateOnly());
	}

	/**
	 * Mirrors writeAttributes: id and file size parse as numbers, last update as a date,
	 * update-only as a boolean, and name, path and version as strings.
	 */
	@Override
	protected void readAttributes(Attributes attributes)
		throws XmlParseException
	{
		((JarItem) getObject()).setId(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(ID_INDEX)));
		((JarItem) getObject()).setName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(NAME_INDEX)));
		((JarItem) getObject()).setPath(XmlHelper.getStringAttribute(
			attributes, getAttributeName(PATH_INDEX)));
		((JarItem) getObject()).setVersion(XmlHelper.getStringAttribute(
			attributes, getAttributeName(VERSION_INDEX)));
		((JarItem) getObject()).setFileSize(XmlHelper.getNumberAttribute(
			attributes, getAttributeName(FILE_SIZE_INDEX)));
		((JarItem) getObject()).setLastUpdate(XmlHelper.getDateAttribute(
			attributes, getAttributeName(LAST_UPDATE_INDEX)));

		((JarItem) getObject()).setUpdateOnly(XmlHelper
			.getBooleanAttribute(attributes,
				getAttributeName(UPDATE_ONLY_INDEX)));
	}
}
