/*
 * Maps a ResourceQueryCriteriaTo onto a single RQCT element whose attributes hold the field name,
 * the value, the operator and the join. writeAttributes and readAttributes handle the same four
 * attributes in the same order: the first two as strings and the last two as integers. The
 * superclass calls them when it writes or parses the element.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.e.ResourceQueryCriteriaTo;

final class RequestHandler extends AbstractSimpleMessage
{
    /**
     * The long and short names are identical in every row, so the element and its attributes look
     * the same under either naming.
     */
    private static final String[][] tagNames =
    {
        {"RQCT","RQCT"},
        {"FD", "FD"},
        {"VAL", "VAL"},
        {"OP", "OP"},
        {"JN", "JN"}
    };
    
    
    private final static int RQCT_INDEX = 0;
    private final static int FD_INDEX = 1;
    private final static int VAL_INDEX = 2;
    private final static int OP_INDEX = 3;
    private final static int JN_INDEX = 4;
    
    public RequestHandler(int version)
    {
        this( new ResourceQueryCriteriaTo(), version );
    }
    
    
    public RequestHandler(ResourceQueryCriteriaTo resourceRequestTo, int version)
    {
        // RQCT serves as the main tag and is the only element; there is no nested collection.
        super( tagNames, version, RQCT_INDEX, resourceRequestTo);
    }


    @Override
    protected void writeAttributes(AttributesImpl attributes)
        throws XmlFormatException 
    {
        XmlHelper.addAttribute( attributes, getTagName(FD_INDEX), ((ResourceQueryCriteriaTo)getTransferBean()).getField() );
        XmlHelper.addAttribute( attributes, getTagName(VAL_INDEX), ((ResourceQueryCriteriaTo)getTransferBean()).getValue() );

        XmlHelper.addAttribute( attributes, getTagName(OP_INDEX), ((ResourceQueryCriteriaTo)getTransferBean()).getOperator() );
        XmlHelper.addAttribute( attributes, getTagName(JN_INDEX), ((ResourceQueryCriteriaTo)getTransferBean()).getJoin() );

    }

    @Override
    protected void readAttributes(Attributes attributes)
        throws XmlParseException
    {
        ((ResourceQueryCriteriaTo)getTransferBean()).setField( XmlHelper.getString( attributes, getTagName(FD_INDEX)) );
        ((ResourceQueryCriteriaTo)getTransferBean()).setValue( XmlHelper.getString( attributes, getTagName(VAL_INDEX)) );
        
        ((ResourceQueryCriteriaTo)getTransferBean()).setOperator( XmlHelper.getInteger( attributes, getTagName(OP_INDEX)) );
        ((ResourceQueryCriteriaTo)getTransferBean()).setJoin( XmlHelper.getInteger( attributes, getTagName(JN_INDEX)) );
        
    }

}
