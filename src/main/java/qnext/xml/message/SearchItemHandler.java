/*
 * Maps a SearchItemTo to and from one element whose attributes hold a name, a value, an operator
 * and an exact-match flag. Writing copies the item's getters into attributes and reading calls its
 * setters. Exact match is the only boolean; the others are strings.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.SearchItemTo;

final class SearchItemHandler extends AbstractSimpleMessage
{
	/**
	 * Row 0 is the element and is passed as the root index; each row gives a long and a short
	 * spelling of one name.
	 */
	private static final String[][] ATTRIBUTE_NAMES = {
		{ "SEARCH_ITEM", "SRH_ITM" }, { "NAME", "NAME" }, { "VALUE", "VAL" },
		{ "EXACT_MATCH", "EM" }, { "OPERATOR", "OP" } };

	private static final int SEARCH_ITEM_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int VALUE_INDEX = 2;
	private static final int EXACT_MATCH_INDEX = 3;
	private static final int OPERATOR_INDEX = 4;

	public SearchItemHandler(int version)
	{
		this(new SearchItemTo(), version);
	}

	/**
	 * The casts in both attribute methods assume getObject returns this item.
	 */
	public SearchItemHandler(SearchItemTo searchItem, int version)
	{
		super(ATTRIBUTE_NAMES, version, SEARCH_ITEM_INDEX, searchItem);
	}

	/**
	 * Operator is written before exact match, so the attribute order in the output differs from
	 * the index order.
	 */
	@Override
	protected void writeAttributes(AttributesImpl attributes)
		throws XmlFormatException
	{
		XmlHelper.addAttribute(attributes, getAttributeName(NAME_INDEX),
			((SearchItemTo) getObject()).getName());
		XmlHelper.addAttribute(attributes, getAttributeName(VALUE_INDEX),
			((SearchItemTo) getObject()).getValue());
		XmlHelper.addAttribute(attributes, getAttributeName(OPERATOR_INDEX),
			((SearchItemTo) getObject()).getOperator());
		XmlHelper.addAttribute(attributes,
			getAttributeName(EXACT_MATCH_INDEX),
			((SearchItemTo) getObject()).getExactMatch());
	}

	/**
	 * Reads the four attributes written above, with exact match parsed as a boolean.
	 */
	@Override
	protected void readAttributes(Attributes attributes)
		throws XmlParseException
	{
		((SearchItemTo) getObject()).setName(XmlHelper.getStringAttribute(
			attributes, getAttributeName(NAME_INDEX)));
		((SearchItemTo) getObject()).setValue(XmlHelper.getStringAttribute(
			attributes, getAttributeName(VALUE_INDEX)));
		((SearchItemTo) getObject()).setOperator(XmlHelper
			.getStringAttribute(attributes, getAttributeName(OPERATOR_INDEX)));
		((SearchItemTo) getObject()).setExactMatch(XmlHelper
			.getBooleanAttribute(attributes,
				getAttributeName(EXACT_MATCH_INDEX)));
	}
}
