/*
 * Converts a UserValueTo to and from one XML element with no children whose attributes carry the
 * master user id, the user value id, a key and a value. The value is written with
 * addEncodedAttribute and read with getBinary, so binary data travels as encoded attribute text,
 * while the other fields are plain integers or strings. AbstractSimpleMessage gets only the main
 * tag row.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.UserValueTo;

/**
 * User value top-level request
 * 
 */
final class UserValueElement extends AbstractSimpleMessage
{
    /**
     * Row order must match the *_INDEX constants below.
     */
    private static final String[][] attributeMap =
    { 
        { "USER_VALUE", "UVAL" }, 
        { "MASTER_USER_ID", "MUID" }, 
        { "USER_VALUE_ID", "UVID" }, 
        { "KEY", "KEY" }, 
        { "VALUE", "VAL" }, 
    };
    /**
     * Each index is the previous one plus one, so inserting a row means shifting every constant
     * after it.
     */
    private static final int USER_VALUE_INDEX = 0;
    private static final int MASTER_USER_ID_INDEX = USER_VALUE_INDEX + 1;
    private static final int USER_VALUE_ID_INDEX = MASTER_USER_ID_INDEX + 1;
    private static final int KEY_INDEX = USER_VALUE_ID_INDEX + 1;
    private static final int VALUE_INDEX = KEY_INDEX + 1;

    /**
     * Empty request builder
     * 
     * @param oidx_
     *            Offset index
     */
    public UserValueElement(int oidx_) { this(new UserValueTo(), oidx_); }

    /**
     * User-value request builder
     * 
     * @param uvto_
     *            User value object
     * @param oidx_
     *            Offset index
     */
    public UserValueElement(UserValueTo uvto_, int oidx_)
    {
        // USER_VALUE is the element's only tag row.
        super(attributeMap, oidx_, USER_VALUE_INDEX, uvto_);
    }

    /*
     * Add user value attributes
     */
    @Override
    protected void writeAttributes(AttributesImpl attributes_) throws XmlFormatException
    {
        XmlHelper.addIntegerAttribute(attributes_, getTag(MASTER_USER_ID_INDEX), ((UserValueTo) get()).getMasterUserId());
        XmlHelper.addIntegerAttribute(attributes_, getTag(USER_VALUE_ID_INDEX), ((UserValueTo) get()).getUserValueId());
        XmlHelper.addStringAttribute(attributes_, getTag(KEY_INDEX), ((UserValueTo) get()).getDataKey());
        // Written in encoded form; readAttributes decodes the same attribute with getBinary.
        XmlHelper.addEncodedAttribute(attributes_, getTag(VALUE_INDEX), ((UserValueTo) get()).getDataValue());
    }

    /**
     * Parse user value attributes
     * 
     * @param atts_
     *            attributes
     * @throws XmlParseException
     *             parse error
     */
    @Override
    protected void readAttributes(Attributes atts_) throws XmlParseException
    {
        ((UserValueTo) get()).setMasterUserId(XmlHelper.getInteger(atts_, getTag(MASTER_USER_ID_INDEX)));
        ((UserValueTo) get()).setUserValueId(XmlHelper.getInteger(atts_, getTag(USER_VALUE_ID_INDEX)));
        ((UserValueTo) get()).setDataKey(XmlHelper.getAttribute(atts_, getTag(KEY_INDEX)));
        ((UserValueTo) get()).setDataValue(XmlHelper.getBinary(atts_, getTag(VALUE_INDEX)));
    }
}
