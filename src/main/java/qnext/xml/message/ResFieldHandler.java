/*
 * Converts one ResourceFieldTo to and from a RES_FIELD element whose field name and value travel
 * as two attributes. The protocol version picks the long or short names from fieldMappings.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.ResourceFieldTo;

final class ResFieldHandler
extends
    AbstractSimpleMessage
{
    private static final int RES_FIELD_TAG   = 0;
    private static final int FIELD_TAG       = 1;
    private static final int VALUE_TAG       = 2;
    
        
    /**
     * With version 1 the element is RF and the attributes are FLD and VAL; version 0 uses the long
     * names.
     */
    private final static String[][] fieldMappings= 
        new String[][] 
            {
                {"RES_FIELD", "RF"}, {"FIELD", "FLD"}, {"VALUE", "VAL"}
            };
        
    //
    // Constructors
    //
    
    public ResFieldHandler(int version)
    {
        this(new ResourceFieldTo(), version);
    }
    
    public ResFieldHandler(ResourceFieldTo resField, int version)
    {
        super(fieldMappings, version, RES_FIELD_TAG, resField);        
    }
    
    //
    // Struct <-> XML
    //
    
    @Override
    protected void writeAttributes(final AttributesImpl attributes) 
    throws XmlFormatException
    {
        XmlHelper.addStringAttribute(attributes, tagName(FIELD_TAG), ((ResourceFieldTo) getTarget()).getField());
        // The value is written with the general addAttribute helper but read back as text by
        // getAttribute, the same way as the field name.
        XmlHelper.addAttribute(attributes, tagName(VALUE_TAG), ((ResourceFieldTo) getTarget()).getValue());
    }
    
    @Override
    protected void readAttributes(final Attributes attributes) 
    throws XmlParseException
    {
        ((ResourceFieldTo) getTarget()).setField(XmlHelper.getAttribute(
            attributes, tagName(FIELD_TAG)));
        ((ResourceFieldTo) getTarget()).setValue(XmlHelper.getAttribute(
            attributes, tagName(VALUE_TAG)));
    }
}
