/*
 * Binds a SearchUsersRequest to XML: the record carries the OEM value as an integer attribute, and
 * the SRH_ITMS collection holds the search items, each handled by a SearchItemHandler. storeItems
 * and getItems pass the collection straight to and from the request without conversion.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.request.SearchUsersRequest;
import qnext.a.a.b.e.SearchItemTo;

final class SearchItemsHandler extends TransferableHandler 
{
    /**
     * The values are row positions in fieldMappings and must stay aligned with it; DATA is row 0
     * and serves as the main tag.
     */
    private static final int DATA_TAG           = 0;
    private static final int SEARCH_ITEMS_TAG   = 1;
    private static final int OEM_TAG            = 2;    
    
    private final static String[][] fieldMappings= 
        new String [][] 
            {
                {"DATA", "DATA"}, 
                {"SEARCH_ITEMS", "SRH_ITMS"}, 
                {"OEM", "OEM"}              
            };        
    
    //
    // Constructors
    //
  
    public SearchItemsHandler(int version)
    {
        this(new SearchUsersRequest(), version);
    }
    
    public SearchItemsHandler(SearchUsersRequest request, int version)
    {
        super(fieldMappings, version, DATA_TAG, SEARCH_ITEMS_TAG, request);        
    }
    
    //
    // Children 
    //
    
    @Override
    protected void writeRecordAttributes(AttributesImpl attributes)
    throws XmlFormatException
    {
        XmlHelper.addIntegerAttribute(attributes, tagName(OEM_TAG), ((SearchUsersRequest) getTarget()).getOem());
    }
    
    @Override
    protected void readRecordAttributes(Attributes attributes)
    throws XmlParseException
    {
        ((SearchUsersRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, tagName(OEM_TAG)));
    }
    
    @Override
    protected TransferableBase createItemHandler()
    {
        // Starts from an empty item, whereas the typed overload wraps an existing SearchItemTo.
        return new SearchItemHandler(getProtocolVersion());
    }
    
    protected TransferableBase createItemHandler(SearchItemTo item)
    {
        return new SearchItemHandler(item, getProtocolVersion());        
    }
    
    @Override
    protected void storeItems(Collection items)
    {
        ((SearchUsersRequest) getTarget()).setSearchItems(items);
    }
    
    @Override
    protected Collection getItems()
    {
        return ((SearchUsersRequest) getTarget()).getSearchItems();
    }
    
    @Override
    protected TransferableBase createItemHandler(ProtocolElement item)
    {
        // Dispatches to the SearchItemTo overload by cast, so any other element type raises
        // ClassCastException.
        return createItemHandler((SearchItemTo)item);
    }
}
