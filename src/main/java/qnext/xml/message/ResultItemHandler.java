/*
 * Maps a ResourceItemTo to and from XML. Its local id is carried as a record attribute, and its
 * ResourceFieldTo array is carried as a collection of child items, each handled by a
 * ResFieldHandler built with this handler's version. The base class drives reading and writing and
 * calls back into the attribute, item-storage and item-handler hooks defined here.
 */
package qnext.xml.message;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.a.a.b.e.ResourceItemTo;

final class ResultItemHandler extends AbstractCollectionMessage
{
    
    /**
     * Each row holds two spellings of one tag. The index constants below pick the row, so the rows
     * must stay in this order.
     */
    private static final String[][] tagNames =
    {
        {"RES_ITEM","RIT"},
        {"FIELDS","FLDS"},
        {"LOCAL_ID","LID"}
    };
    
    private final static int RES_ITEM_INDEX = 0;
    private final static int FIELDS_INDEX = 1;
    private final static int LOCAL_ID_INDEX = 2;

    public ResultItemHandler(int version)
    {
        this( new ResourceItemTo(), version );
    }

    public ResultItemHandler(ResourceItemTo resourceItemTo, int version)
    {
        super( tagNames, version, RES_ITEM_INDEX, FIELDS_INDEX, resourceItemTo );
    }


    @Override
    protected void writeRecordAttributes(AttributesImpl attrs)
        throws XmlFormatException {
        XmlHelper.addAttribute( attrs, getTagName(LOCAL_ID_INDEX), ((ResourceItemTo)getTransferBean()).getLocalId() );
    }



    @Override
    protected void readRecordAttributes(Attributes attrs)
            throws XmlParseException {
        ((ResourceItemTo)getTransferBean()).setLocalId( XmlHelper.getInteger( attrs, getTagName(LOCAL_ID_INDEX)) );    
    }
    
    @Override
    protected void storeItems(Collection items)
    {
        ResourceFieldTo[] fields = null;
        if ( null != items )
        {
            // The presized array keeps the ResourceFieldTo element type, so any element of another
            // type makes toArray throw ArrayStoreException. A null collection leaves the fields
            // null.
            fields = (ResourceFieldTo[])items.toArray( new ResourceFieldTo[ items.size() ]);
        }
        ((ResourceItemTo)getTransferBean()).setFields( fields );
    }

    @Override
    protected Collection getItems()
    {
        ResourceFieldTo[] fields = ((ResourceItemTo)getTransferBean()).getFields();
        // Arrays.asList gives a fixed-size view over the bean's own array, so a set through the
        // list changes the bean. A null array stays null, which mirrors storeItems.
        return null != fields ? Arrays.asList( fields ) : null;
    }

    @Override
    protected TransferableBase createItemHandler()
    {
        return new ResFieldHandler( getVersion() );
    }
    
    protected TransferableBase createFieldHandler( ResourceFieldTo to )
    {
        return new ResFieldHandler( to, getVersion() );
    }


    @Override
    protected TransferableBase createItemHandler( ProtocolElement to )
    {
        // Items must be ResourceFieldTo; any other ProtocolElement throws ClassCastException.
        return createFieldHandler( (ResourceFieldTo)to ); 
    }
}
